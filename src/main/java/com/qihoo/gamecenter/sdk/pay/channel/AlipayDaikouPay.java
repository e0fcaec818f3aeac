package com.qihoo.gamecenter.sdk.pay.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.res.StringRes;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.qihoo.gamecenter.sdk.pay.bankcard.DaikouOrderRequest;
import com.qihoo.gamecenter.sdk.pay.component.LoadingHelper;
import com.qihoo.gamecenter.sdk.pay.order.PayHelper;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝代扣支付
 */
public class AlipayDaikouPay {
    /**
     * May be null; in that case startAlipaySign returns before it checks whether the Alipay app is
     * installed.
     */
    private Activity activity;
    private PayFlow.PayCallback callback;
    /**
     * Supplies the order parameters for DaikouOrderRequest and the user-id extra that forms the
     * sign-flag preference key.
     */
    private Intent intent;
    private String sessionToken;
    private boolean signFlag;
    /**
     * Set from order_id on every reply that has a JSON body, even a failed one; whether it is
     * empty later decides between FAILURE and ORDER_FAILURE.
     */
    private String orderId;
    /**
     * Optional; when present it is put into signing state before the Alipay hand-off is tried.
     */
    private APayContainer payContainer;

    public AlipayDaikouPay(APayContainer payContainer, Activity activity, Intent intent, PayFlow.PayCallback callback, boolean signFlag, String sessionToken) {
        this.intent = intent;
        this.activity = activity;
        this.callback = callback;
        this.signFlag = signFlag;
        this.sessionToken = sessionToken;
        this.payContainer = payContainer;
    }

    /**
     * Opens the Alipay app on the signing page given by signInfo. The start event and the
     * container's signing flag are set first, so both happen even when there is no activity, or
     * when the app is missing and the method returns early with only a toast.
     */
    private void startAlipaySign(String signInfo) {
        EventReporter.report(this.activity, true, "pay_daikou_start", false, false, null);
        if (payContainer != null) {
            payContainer.setSigning(true);
        }
        if (activity == null) {
            return;
        }
        if (!PayHelper.isPackageInstalled(activity, "com.eg.android.AlipayGphone")) {
            ToastUtil.show(activity, "您需要先安装支付宝钱包才能授权", Toast.LENGTH_SHORT, Gravity.BOTTOM);
            return;
        }

        LoadingHelper.INSTANCE.show(activity, "正在跳转去支付宝签约...");

        try {
            String url = URLEncoder.encode(signInfo, "GBK");
            String productUrl = "alipays://platformapi/startapp?appId=20000067&url=" + url;
            Intent intent = new Intent();
            intent.setData(Uri.parse(productUrl));
            activity.startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the order request with the session token. The reply is checked in this order:
     * transport stat, then error_code, then paydata and order_id.
     */
    public void placeOrder() {
        EventReporter.report(this.activity, true, "order_daikou_start", false, false, null);
        new DaikouOrderRequest(this.activity, this.intent, this.signFlag, this.sessionToken).request(new HttpCallback() {
            @Override
            public void onResult(int stat, String responseString, JSONObject jsonObj) {
                String paydata;
                String tips = "";
                // Sentinel: with no JSON body, errCode stays MAX_VALUE, so the success branch is
                // skipped and the error chain falls to its generic case, the only case that does
                // not read jsonObj.
                int errCode = Integer.MAX_VALUE;
                //支付宝代扣授权
                boolean isSignHttpResult = PrefsUtil.getBoolean(activity, "IsSignAliPayDaiKou" + intent.getStringExtra("qihoo_user_id"), false);
                DebugLog.log("ALiPayQuick", "\nOrder Info: \n", jsonObj);
                // Called on every reply, including transport errors, before any status is decided.
                callback.onResult(true, null);

                // A non-zero stat means the request itself failed, and the raw response text is
                // passed on as the message.
                if (stat != 0) {
                    callback.onResult(PayFlow.PayStatus.LOCERROR, "", responseString);
                    EventReporter.report(activity, true, "order_daikou_fail", true, false, responseString);
                    return;
                }
                if (jsonObj != null) {
                    errCode = jsonObj.optInt("error_code");
                    tips = jsonObj.optString("error");
                    DebugLog.log("ALiPayQuick", "下单请求结果：" + jsonObj.toString());
                    orderId = jsonObj.optString("order_id");
                }
                // error_code 0 is the only success route, and every branch inside it returns, so
                // the mapping below handles only non-zero codes.
                if (errCode == 0) {
                    paydata = jsonObj.optString("paydata");

                    // An empty or non-JSON paydata throws here, which leaves jsonData null, so the
                    // check below treats it as missing data.
                    JSONObject jsonData = null;
                    try {
                        jsonData = new JSONObject(paydata);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Success needs a non-empty paydata that parses as JSON and a non-empty order_id.
                    if (!TextUtils.isEmpty(paydata) && !TextUtils.isEmpty(orderId) && jsonData != null) {
                        DebugLog.log("ALiPayQuick", "下单成功");
                        String signInfo = jsonData.optString("sign_url");
                        DebugLog.log("ALiPayQuick", "下单成功,sign_url=" + signInfo);

                        // Example: a paydata whose sign_url is empty, with order_id present, gives
                        // SUCCESS at once; a non-empty sign_url instead launches signing and
                        // reports only the order id.
                        if (TextUtils.isEmpty(signInfo)) {
                            callback.onResult(PayFlow.PayStatus.SUCCESS, orderId, "");
                            EventReporter.report(activity, "360sdk_pay_alipay_daikou_sign_success");
                        } else {
                            startAlipaySign(signInfo);
                            // Reported through the order-id overload rather than a PayStatus,
                            // after the signing hand-off has started.
                            callback.onResult(orderId, true, "");
                        }
                        EventReporter.report(activity, true, "order_daikou_succ", true, true, null);
                    } else {
                        DebugLog.log("ALiPayQuick", "下单失败：errCode=0，但其他数据异常");
                        callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", StringRes.get(StringRes.StringKey.order_num_achieve_fail));
                        // The sign_failed event is sent only when the stored sign flag for this
                        // user is true.
                        if (isSignHttpResult) {
                            EventReporter.report(activity, "360sdk_pay_alipay_daikou_sign_failed", EventReporter.buildParam("PayFailedReason", "订单相关数据为空"));
                        }
                        EventReporter.report(activity, true, "order_daikou_fail", true, false, "订单相关数据为空");
                    }
                    return;
                }

                DebugLog.log("ALiPayQuick", "下单失败");
                if (isSignHttpResult) {
                    EventReporter.report(activity, "360sdk_pay_alipay_daikou_sign_failed", EventReporter.buildParam("PayFailedReason", errCode + "：" + tips));
                }
                // Non-zero codes map as follows: 400 and 4009909 pass the server's error text as
                // ORDER_FAILURE; 4010201 and 4010202 give TOKEN_INVALID; 4009911 to 4009914 give
                // QT_INVALID; anything else, including the MAX_VALUE sentinel, goes to the generic
                // case.
                if (errCode == 400 || errCode == 4009909) {
                    callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", jsonObj.optString("error"));
                } else if (errCode == 4010201 || errCode == 4010202) {
                    callback.onResult(PayFlow.PayStatus.TOKEN_INVALID, "", "登录已失效,请重新登录");
                } else if (errCode == 4009911 || errCode == 4009912 || errCode == 4009914 || errCode == 4009913) {
                    callback.onResult(PayFlow.PayStatus.QT_INVALID, "", "登录已失效,请重新登录");
                } else {
                    // If the failed reply still carried an order_id, the result is FAILURE; with
                    // none it is ORDER_FAILURE. This case returns early, so it logs only its own
                    // reason.
                    if (!TextUtils.isEmpty(orderId)) {
                        callback.onResult(PayFlow.PayStatus.FAILURE, "", tips);
                    } else {
                        callback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", tips);
                    }
                    EventReporter.report(activity, true, "order_daikou_fail", true, false, "未知错误");
                    return;
                }
                // Reached after any of the three named error cases, so each of them, including 400
                // and 4009909, logs this same reason text.
                EventReporter.report(activity, true, "order_daikou_fail", true, false, "登录失效");
            }
        }, this.sessionToken);
    }
}
