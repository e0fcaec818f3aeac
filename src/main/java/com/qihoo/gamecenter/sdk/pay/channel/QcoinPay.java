/*
 * Places an order with QiHooCoinOrderTask and reports the result to a PayFlow callback, reading
 * the reply in one of two ways chosen by two stored switches. When pay_pwd_switch is not 0 or
 * qcoin_pwd_switch is not 1, the reply is read as a plain order, and its order_id decides between
 * SUCCESS and ORDER_FAILURE. Otherwise the reply's record object supplies a token and seckey, the
 * callback gets ONGOING, and startQcoinActivity launches QcoinActivity for a result. The
 * constructor gives QcoinUtil its resource path before any order is placed, and each successful
 * reply overwrites the shared orderId field.
 */
package com.qihoo.gamecenter.sdk.pay.channel;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.PathUtil;
import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.res.StringRes;
import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.qihoo.gamecenter.sdk.pay.bankcard.QiHooCoinOrderTask;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.zentero.qcoinpay.QcoinActivity;
import com.zentero.qcoinpay.QcoinUtil;

import org.json.JSONObject;

/**
 * 360币支付
 */

public class QcoinPay {
    private Activity activity;
    /**
     * Holds the order parameters; startQcoinActivity clones it, so the extras added there do not
     * change this instance.
     */
    private Intent intent;
    private PayFlow.PayCallback callback;
    /**
     * Overwritten from order_id on the success paths of each reply.
     */
    private String orderId;

    public QcoinPay(Activity activity, Intent intent, PayFlow.PayCallback callback) {
        this.intent = intent;
        this.activity = activity;
        this.callback = callback;

        // 360币
        final String res_path = "360sdk_res/res_" + SDKVersion.SDK_NEW_VERSION_CODE + "_7.dat";
        // The path is built from the SDK version code and registered with QcoinUtil in the
        // constructor, so it is set before any order or QcoinActivity launch from this instance.
        DebugLog.log("QihooCoinPay", "360bi res_path:" + res_path);
        QcoinUtil.setResFullPath(res_path);
    }

    /**
     * Launches QcoinActivity with the order extras plus the token and seckey taken from the
     * reply's record. Request code 2 lets the host activity's onActivityResult tell this result
     * apart from others.
     */
    private void startQcoinActivity(String token, String sec_key) {
        Intent qcoinIntent = (Intent) this.intent.clone();
        qcoinIntent.setClass(activity, QcoinActivity.class);
        qcoinIntent.putExtra("basefolder_load", PathUtil.getBasePath(this.activity) + "698");
        qcoinIntent.putExtra("token", token);
        qcoinIntent.putExtra("seckey", sec_key);

        this.activity.startActivityForResult(qcoinIntent, 2);
    }


    /**
     * Sends the order request; the reply handler below decides every result reported to callback.
     */
    public void placeOrder() {
        new QiHooCoinOrderTask(this.activity, this.intent).request(new HttpCallback() {
            @Override
            public void onResult(int stat, String responseString, JSONObject jsonString) {
                DebugLog.log("QihooCoinPay", "\nOrder Info: \n", jsonString);
                // Called on every reply, before either path or any status check runs.
                callback.onResult(true, null);
                // Example: pay_pwd_switch 0 with qcoin_pwd_switch 1 skips this block and takes the
                // record-based path below; any other pair, such as 0 and 2 or 1 and 1, takes this
                // plain-order path.
                if (PrefsUtil.getInt(activity, "pay_pwd_switch") != 0
                        || PrefsUtil.getInt(activity, "qcoin_pwd_switch") != 1) {
                    if (stat != 0) {
                        callback.onResult(PayFlow.PayStatus.LOCERROR, "", responseString);
                        return;
                    }
                    // With no JSON body, errCode stays MAX_VALUE and falls to the final else,
                    // which uses only tips; so the branches that call jsonString run only when a
                    // body is present.
                    int errCode = Integer.MAX_VALUE;
                    String tips = "";
                    if (jsonString != null) {
                        errCode = jsonString.optInt("error_code");
                        tips = jsonString.optString("error");
                        DebugLog.log("QihooCoinPay", "下单请求结果：" + jsonString.toString());
                    }
                    if (errCode != 0) {
                        DebugLog.log("QihooCoinPay", "下单失败");
                        if (errCode == 400 || errCode == 4009909) {
                            callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", jsonString.optString("error"));
                            return;
                        } else if (errCode == 4010201 || errCode == 4010202) {
                            callback.onResult(PayFlow.PayStatus.TOKEN_INVALID, "", "登录已失效,请重新登录");
                            return;
                        } else if (errCode == 4009911 || errCode == 4009912 || errCode == 4009914 || errCode == 4009913) {
                            callback.onResult(PayFlow.PayStatus.QT_INVALID, "", "登录已失效,请重新登录");
                            return;
                        } else {
                            callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", tips);
                            return;
                        }
                    }

                    // Reached only with error_code 0, so jsonString is non-null here.
                    String code = jsonString.optString("code");
                    String paydata = jsonString.optString("paydata");
                    orderId = jsonString.optString("order_id");

                    // Only an empty order_id fails here; a non-empty order_id reaches SUCCESS
                    // below even when code is not "success" or paydata is empty.
                    if ("success".equals(code) && !TextUtils.isEmpty(paydata) && !TextUtils.isEmpty(orderId)) {
                        DebugLog.log("QihooCoinPay", "下单成功");
                    } else if (TextUtils.isEmpty(orderId)) {
                        // 预下单失败
                        DebugLog.log("QihooCoinPay", "下单失败：errCode=0，但其他数据异常");
                        callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", StringRes.get(StringRes.StringKey.order_num_achieve_fail));
                        return;
                    }
                    callback.onResult(PayFlow.PayStatus.SUCCESS, orderId, "");
                    return;
                }
                // pay_pwd_switch 为 0 且 qcoin_pwd_switch 为 1 时，走360币sdk
                if (stat != 0 || jsonString == null) {
                    callback.onResult(PayFlow.PayStatus.LOCERROR, "", responseString);
                    return;
                }
                // Here a missing body has already become LOCERROR. 400 and 4009909 have no case of
                // their own, so they fall into ORDER_FAILURE with the server's error text.
                int errCode = jsonString.optInt("error_code");
                if (errCode != 0) {
                    if (errCode == 4010201
                            || errCode == 4010202) {
                        callback.onResult(PayFlow.PayStatus.TOKEN_INVALID, "", "登录已失效，请重新登录");
                    } else if (errCode == 4009911
                            || errCode == 4009912
                            || errCode == 4009913
                            || errCode == 4009914) {
                        callback.onResult(PayFlow.PayStatus.QT_INVALID, "", "登录已失效,请重新登录");
                    } else {
                        callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", jsonString.optString("error"));
                    }
                    return;
                }
                // Read from the top level of the reply, so both the ONGOING and the SUCCESS result
                // report this same id.
                orderId = jsonString.optString("order_id");
                JSONObject record = jsonString.optJSONObject("record");
                if (record != null) {
                    // 下单成功
                    String token = record.optString("token");
                    String sec_key = record.optString("seckey");
                    // Both token and seckey must be non-empty; a record missing either one ends as
                    // ORDER_FAILURE without launching QcoinActivity.
                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sec_key)) {
                        // ONGOING is sent before QcoinActivity starts, and this handler reports
                        // nothing further for the order.
                        callback.onResult(PayFlow.PayStatus.ONGOING, orderId, "调用360币sdk");
                        startQcoinActivity(token, sec_key);
                        return;
                    }
                    callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", StringRes.get(StringRes.StringKey.order_num_achieve_fail));
                    return;
                }
                // With no record, the reply is read as a plain order: an empty order_id gives
                // FAILURE here, and a non-empty one gives SUCCESS.
                if (TextUtils.isEmpty(orderId)) {
                    // 为下单不成功
                    callback.onResult(PayFlow.PayStatus.FAILURE, "", StringRes.get(StringRes.StringKey.order_num_achieve_fail));
                    return;
                }
                // 预下单成功
                callback.onResult(PayFlow.PayStatus.SUCCESS, orderId, "");
            }
        });
    }
}
