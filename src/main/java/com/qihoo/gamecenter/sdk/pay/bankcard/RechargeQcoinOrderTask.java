/*
 * Starts a Q-coin recharge order through QcoinUtil and waits for its outcome as a broadcast.
 * createRechargeOrder takes the login cookies and order details from the Intent. It registers a
 * PayResultReceiver for an action made of the package name plus a request code, then hands the
 * same request code to QcoinUtil.createOrderProcess. When the broadcast arrives, the receiver
 * either opens a container activity or reports a key code to the PayCallback, and then unregisters
 * itself. At most one receiver is registered at a time.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.pay.order.PayCallback;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.zentero.qcoinpay.QcoinUtil;

public class RechargeQcoinOrderTask {
    private String qCookie;
    private String tCookie;
    private Intent intent;
    private PayCallback callback;
    private PayResultReceiver resultReceiver;
    private Activity activity;

    public RechargeQcoinOrderTask(Context context, Intent intent) {
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = ((Activity)context);
        this.intent = intent;

        // The resource path includes the SDK version code, so the resource file name changes with
        // that value.
        QcoinUtil.setResFullPath("360sdk_res/res_" + SDKVersion.SDK_NEW_VERSION_CODE + "_7.dat");
    }

    /**
     * Converts a value in fen to yuan by rounding the parsed number and dividing by 100.0. For
     * example, "1999" gives "19.99" and "100" gives "1.0".
     */
    private String convertFenToYuan(String fen) {
        return String.valueOf(Math.round(AppInfoUtil.parseNumber(fen)) / 100.0D);
    }

    /**
     * The field is cleared only if unregistering succeeds, so a failed attempt leaves it set.
     */
    private void unregisterResultReceiver() {
        if (resultReceiver != null)
            try {
                this.activity.unregisterReceiver(resultReceiver);
                resultReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void registerResultReceiver(String requestCode) {
        // Does nothing when a receiver already exists, so repeated orders share one registration.
        if (resultReceiver == null)
            try {
                // The action string is the package name followed by the request code, and the
                // request code is also passed to createOrderProcess.
                IntentFilter filter = new IntentFilter(this.activity.getPackageName() + requestCode);
                resultReceiver = new PayResultReceiver();
                this.activity.registerReceiver(resultReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
                resultReceiver = null;
            }
    }

    public void createRechargeOrder() {
        String[] cookies = CurrentUser.getCookieArray();
        if (cookies == null) {
            DebugLog.debug("GetRechargeQcoinOrderTask", "qtCookies is null");
            ToastUtil.show(this.activity, "信息获取失败");
            return;
        }
        // An empty cookie leaves its field unchanged, which is null on the first call.
        if (!TextUtils.isEmpty(cookies[0])) {
            qCookie = cookies[0].substring(2);
        }
        if (!TextUtils.isEmpty(cookies[1])) {
            tCookie = cookies[1].substring(2);
        }

        String qihooId = intent.getStringExtra("qihoo_user_id");
        String prodAmount = intent.getStringExtra("amount");
        String waresId = intent.getStringExtra("app_ext_2");

        String requestCode = "mg_is_caller";
        // The receiver is registered before the order process starts, so it exists by the time the
        // result is broadcast.
        registerResultReceiver(requestCode);

        // The amount extra is in fen and is converted to a yuan string here; the two empty strings
        // fill unused arguments.
        QcoinUtil.createOrderProcess(activity,
                convertFenToYuan(prodAmount),
                waresId,
                "", "", qihooId,
                qCookie, tCookie, requestCode, "正在提交支付信息，请不要退出...");
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    private class PayResultReceiver extends BroadcastReceiver {
        private PayResultReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            Bundle localBundle = intent.getExtras();

            String mPCErrorCode = localBundle.getString("pc_error_code");
            String mUCErrorCode = localBundle.getString("uc_error_code");
            String mErrorMsg = localBundle.getString("error_msg");

            DebugLog.error("GetRechargeQcoinOrderTask", "SetResultReceiver mPCErrorCode " + mPCErrorCode);
            DebugLog.error("GetRechargeQcoinOrderTask", "SetResultReceiver mUCErrorCode " + mUCErrorCode);
            DebugLog.error("GetRechargeQcoinOrderTask", "SetResultReceiver mErrorMsg " + mErrorMsg);

            // For this one error code, the container activity is opened with
            // FLAG_ACTIVITY_SINGLE_TOP instead of calling the PayCallback.
            if ("1008".equals(mPCErrorCode)) {
                Intent qiOrderService = new Intent();
                qiOrderService.putExtra("action_code", 4009911);
                qiOrderService.setFlags(536870912);
                qiOrderService.setClassName(activity, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
                activity.startActivity(qiOrderService);
            } else {
                int createorderState = localBundle.getInt("create_order_state");
                String tradeID = localBundle.getString("qcoin_trade_id");
                DebugLog.debug("GetRechargeQcoinOrderTask",  "createorderState:" +createorderState);
                // A state of 0 reports nothing; 1100 maps to key code 65313, and any other
                // non-zero state maps to 65314.
                if (createorderState != 0) {
                    int keyCode = 65314;
                    if (createorderState == 1100) keyCode = 65313;
                    DebugLog.debug("GetRechargeQcoinOrderTask", "tradeID:" + tradeID);
                    DebugLog.debug("GetRechargeQcoinOrderTask", "keyCode:" + keyCode);
                    if (callback != null)
                        callback.onPayResult(keyCode, null, tradeID);
                }
            }

            // Runs after every broadcast, so each registration handles exactly one result.
            unregisterResultReceiver();
        }
    }
}
