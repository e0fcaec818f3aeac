/*
 * Entry points of the Q-coin module. Server calls go through post, which sends a form on a new
 * thread and hands the answer to a QcoinBaseResponseHandler on the main looper. createOrderProcess
 * and the set-password flow report back by a broadcast limited to this package, whose action is
 * the package name followed by the caller's request code, with a bundle begun by errorExtras.
 * setMobilePwd only starts QcoinActivity; its outcome arrives later by that broadcast.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.ResultDispatcher;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry of the Q-coin module. Calls go to the Q-coin server; the flows that end in a screen or a
 * background answer report back by the broadcast "package name + request code".
 */
public class QcoinUtil {
    private static final String TAG = "QcoinUtil";
    private static final String SERVER = "https://mgame.sdk.example/qcoin/";

    // The module's packed resource file is not read here.
    public static void setResFullPath(String path) {
    }

    /**
     * Asks the server to check a mobile pay password for qid, answering the handler on the main
     * thread.
     */
    public static void verifyQCoinMobilePwdAsync(Context context, QcoinBaseResponseHandler handler, String payPwd,
                                                 String qid, String qCookie, String tCookie) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("qid", qid);
        params.put("pay_pwd", payPwd);
        post("verify_mobile_pwd.json", params, qCookie, tCookie, handler);
    }

    // Opens the set-password screen; mobilePwdOn sets the mobile pay PIN (after binding a mobile).
    public static void setMobilePwd(Activity activity, String qid, String qCookie, String tCookie, boolean mobilePwdOn,
                                    String requestCode, String extra) {
        // These extras are what PayConfig reads in set mode: the action selects set mode, the
        // cookies replace the current user's, mobile_pwd_on picks the bind-mobile start and
        // request_code names the broadcast.
        Intent intent = new Intent(activity, QcoinActivity.class);
        intent.putExtra(QcoinActivity.EXTRA_ACTION, QcoinActivity.ACTION_SET_PWD);
        intent.putExtra("qihoo_user_id", qid);
        intent.putExtra("q_cookie", qCookie);
        intent.putExtra("t_cookie", tCookie);
        intent.putExtra("mobile_pwd_on", mobilePwdOn);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    /**
     * Creates a Q-coin recharge order. create_order_state: 1100 paid, 1101 created but unpaid,
     * 1102 failed.
     */
    public static void createOrderProcess(final Activity activity, String amountYuan, String waresId, String ext1,
                                          String ext2, String qid, String qCookie, String tCookie,
                                          final String requestCode, String loadingText) {
        // Indeterminate and not cancelable; finish dismisses it on every answer path.
        final ProgressDialog dialog = ProgressDialog.show(activity, null, loadingText, true, false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "recharge");
        params.put("qid", qid);
        params.put("amount", amountYuan);
        params.put("wares_id", waresId);
        params.put("ext1", ext1);
        params.put("ext2", ext2);
        post("create_order.json", params, qCookie, tCookie, new QcoinBaseResponseHandler() {
            @Override
            public void onFailed(String errorCode, String errorCodeEx, String msg) {
                Bundle extras = errorExtras(errorCode, errorCodeEx, msg);
                extras.putInt("create_order_state", 1102);
                finish(extras);
            }

            @Override
            public void onNetWorkError(int errorCode, String msg) {
                // A network error becomes a failure with an empty pc_error_code and the code as
                // uc_error_code, e.g. an exception gives "-1"; both paths end with state 1102.
                onFailed("", String.valueOf(errorCode), msg);
            }

            @Override
            public void onSuccessed(JSONObject data) {
                Bundle extras = errorExtras("", "", "");
                // Any pay_status but PAID, even a missing one, counts as created but unpaid
                // (1101).
                extras.putInt("create_order_state", "PAID".equals(data.optString("pay_status")) ? 1100 : 1101);
                extras.putString("qcoin_trade_id", data.optString("trade_id"));
                finish(extras);
            }

            private void finish(Bundle extras) {
                dialog.dismiss();
                sendResult(activity, requestCode, extras);
            }
        });
    }

    /**
     * Every result bundle in this module starts here, so receivers always find the three error
     * keys, empty on success.
     */
    public static Bundle errorExtras(String pcErrorCode, String ucErrorCode, String msg) {
        Bundle extras = new Bundle();
        extras.putString("pc_error_code", pcErrorCode);
        extras.putString("uc_error_code", ucErrorCode);
        extras.putString("error_msg", msg);
        return extras;
    }

    public static void sendResult(Context context, String requestCode, Bundle extras) {
        // Package com.example.game with request code 7 sends action com.example.game7; setPackage
        // keeps the broadcast inside this app.
        Intent intent = new Intent(context.getPackageName() + requestCode);
        intent.setPackage(context.getPackageName());
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Posts the form through OkHttpExecuter in the background, the Q and T login cookies as a cookie
     * header, and answers the handler on the main thread.
     */
    public static void post(final String path, final Map<String, String> params, String qCookie, String tCookie,
                            final QcoinBaseResponseHandler handler) {
        // Cookies a and b give "Q=a; T=b"; only a Q cookie leaves a trailing "; ", and neither
        // gives an empty header.
        final StringBuilder cookie = new StringBuilder();
        if (!TextUtils.isEmpty(qCookie)) {
            cookie.append("Q=").append(qCookie).append("; ");
        }
        if (!TextUtils.isEmpty(tCookie)) {
            cookie.append("T=").append(tCookie);
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A new thread per call, since postSyncWithParams blocks until the answer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", cookie.toString());
                try {
                    JSONObject result = new JSONObject(new OkHttpExecuter(ResultDispatcher.getContext())
                            .postSyncWithParams(SERVER + path, null, headers, params, null));
                    // error_code and error_msg come from the executer's reply, a missing code
                    // reading as -1; only code 0 has its content string parsed as the server body.
                    final int code = result.optInt("error_code", -1);
                    final String msg = result.optString("error_msg");
                    DebugLog.log(TAG, path + " answered " + code);
                    // Content that isn't JSON throws here and is reported by the catch as a
                    // network error with code -1.
                    final JSONObject json = code == 0 ? new JSONObject(result.optString("content")) : null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A nonzero code goes to onNetWorkError; a parsed body goes to
                            // onSuccess, which splits success from server errors by errno.
                            if (json == null) {
                                handler.onNetWorkError(code, msg);
                            } else {
                                handler.onSuccess(new Header[0], json);
                            }
                        }
                    });
                } catch (final Exception e) {
                    DebugLog.log(TAG, path + " failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf passes a null message on as the text "null".
                            handler.onNetWorkError(-1, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }
}
