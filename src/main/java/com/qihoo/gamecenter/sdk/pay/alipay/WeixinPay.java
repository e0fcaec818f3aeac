/*
 * Places a payment order over HTTP, reads the reply and hands the returned pay data to one of
 * several payment channels, then reports each outcome through a PayCallback. requestOrder must run
 * first: it stores the Activity and callback, and the order reply sets orderId, which invokePay
 * and the result callbacks read later. invokePay picks the channel from the channel_type field.
 * IAppPay results come back through payResultCallback, and NOW_WEIXIN_SDK results through an
 * inline receiver. The Heepay and WAP channels return without reporting a result here. Instead
 * they leave orderId in static fields of APayContainer, and the WAP channels also set a stored
 * preference flag.
 */
package com.qihoo.gamecenter.sdk.pay.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.heepay.plugin.api.HPlugin;
import com.iapppay.alpha.interfaces.callback.IPayResultCallback;
import com.iapppay.alpha.sdk.main.IAppPay;
import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;
import com.ipaynow.wechatpay.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.wechatpay.plugin.manager.route.impl.ReceivePayResult;
import com.qihoo.gamecenter.sdk.common.res.StringRes;
import com.qihoo.gamecenter.sdk.common.res.StringRes.StringKey;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.qihoo.gamecenter.sdk.pay.PayFlow.PayCallback;
import com.qihoo.gamecenter.sdk.pay.PayFlow.PayStatus;
import com.qihoo.gamecenter.sdk.pay.component.LoadingHelper;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description : 微信支付
 */
public class WeixinPay {
    /**
     * Set by requestOrder. Every order outcome and every SDK payment outcome is reported through
     * it. Only the SDK result callbacks null-check it.
     */
    private PayCallback payCallback;
    private Activity activity;
    boolean isPaying = false;
    /**
     * Filled from the order reply's order_id even when the order fails. Success callbacks report
     * it, and the Heepay and WAP branches copy it into APayContainer.
     */
    String orderId = null;
    String payData;
    /**
     * Passed to IAppPay.startPay. A requestCode of 0 reports SUCCESS with the stored orderId, and
     * any other code goes to handleFailure. The raw values are logged after either branch.
     */
    IPayResultCallback payResultCallback = new IPayResultCallback() {

        @Override
        public void onPayResult(int requestCode, String signvalue, String resultInfo) {
            if (requestCode == 0) {
                if (payCallback != null) {
                    payCallback.onResult(PayStatus.SUCCESS, orderId, "");
                }
                EventReporter.recordStat(activity, true, "pay_weixin_end_succ", true, true, null);
            } else {
                EventReporter.recordStat(activity, true, "pay_weixin_end_fail", true, false, resultInfo);
                // The fail stat is recorded before the callback runs, so the stat is written even
                // if the callback throws.
                handleFailure(requestCode, resultInfo);
            }
            DebugLog.logInfo("QiHooPayWeixin",
                    "requestCode:" + requestCode +
                            ",signvalue:" + signvalue +
                            ",resultInfo:" + resultInfo);
        }

        // Reports FAILURE with an empty order id and the SDK's resultInfo as the message. It also
        // sends a failure event that wraps the same text.
        private void handleFailure(int requestCode, String resultInfo) {
            DebugLog.logInfo("QiHooPayWeixin", "failure pay, callback cp errorinfo : " +
                    requestCode + "," + resultInfo);
            EventReporter.reportEvent(activity, "360sdk_pay_wxpay_fail", EventReporter.wrapErrorMessage(resultInfo));
            if (payCallback != null) {
                payCallback.onResult(PayStatus.FAILURE, "", resultInfo);
            }
        }
    };

    /**
     * Joins the values in the order transid, merchantId, token, followed by the fixed "30". For
     * example, "T1", "M5" and "K9" give "T1,M5,K9,30". The caller passes inner_trade_code as the
     * token.
     */
    private void payWithHeepay(String transid, String token, String merchantId) {
        String parameters = transid + "," + merchantId + "," + token + "," + "30";
        HPlugin.pay(activity, parameters);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, so catching it is the
     * "not installed" case.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled;

        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Entry point of the flow. It checks that the client app is installed, shows a loading dialog
     * and fetches orderUrl asynchronously. The reply is then classified into a status, or handed
     * to invokePay when it carries pay data.
     */
    public void requestOrder(final Activity activity, String orderUrl, PayCallback callback) {
        this.activity = activity;
        this.payCallback = callback;
        // Checked before any loading UI or network call. A missing app therefore fails at once,
        // with no dialog to hide.
        if (!isPackageInstalled(this.activity, "com.tencent.mm")) {
            payCallback.onResult(PayStatus.FAILURE, "", "未安装微信客户端");
            return;
        }
        DebugLog.log("jw", "orderurl:" + orderUrl);
        EventReporter.recordStat(this.activity, true, "order_weixin_start", false, false, null);
        LoadingHelper.INSTANCE.show(activity, StringRes.getString(StringKey.pay_on_going));
        new ValueLoadTask(activity, new HttpCallback() {
            @Override
            public void onResult(int errCode, String errMsg, JSONObject json) {
                // Hidden before any branching, so every reply path, including errors, clears the
                // dialog.
                LoadingHelper.INSTANCE.hide();
                DebugLog.log("jw", "json:" + json);
                if (errCode != 0) {
                    payCallback.onResult(PayStatus.LOCERROR, "", errMsg);
                    EventReporter.reportEvent(WeixinPay.this.activity, "360sdk_pay_wxpay_fail", EventReporter.wrapErrorMessage(errMsg));
                    EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, errMsg);
                    return;
                }
                if (json == null) {
                    DebugLog.logInfo("QiHooPayWeixin", "下单失败");
                    EventReporter.reportEvent(WeixinPay.this.activity, "360sdk_pay_wxpay_fail", EventReporter.wrapErrorMessage(""));
                    payCallback.onResult(PayStatus.ORDER_FAILURE, "", "");
                    EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, "未知错误");
                    return;
                }
                DebugLog.logInfo("QiHooPayWeixin", "下单请求结果：" + json.toString());
                // The presence test scans the serialized JSON text, so a match in any key or value
                // counts. For example, {"error_code":1} contains "code" inside "error_code" but
                // not "paydata", so it goes to the else branch.
                String result = json.toString();
                int index = result.indexOf("paydata");
                int index2 = result.indexOf("code");
                if (index >= 0 && index2 >= 0) {
                    String code = json.optString("code");
                    String paydata = json.optString("paydata");
                    // Stored before the success check, so the failure branch below can tell
                    // whether the server created an order.
                    orderId = json.optString("order_id");
                    if ("S".equals(code) && !TextUtils.isEmpty(paydata)) {
                        DebugLog.logInfo("QiHooPayWeixin", "下单成功：准备调用微信支付");
                        payData = paydata;
                        invokePay(payData);
                        EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_succ", true, true, null);
                    } else {
                        DebugLog.logInfo("QiHooPayWeixin", "下单失败：orderId=" + orderId + "，paydata=" + paydata);
                        EventReporter.reportEvent(WeixinPay.this.activity, "360sdk_pay_wxpay_fail", EventReporter.wrapErrorMessage(paydata));
                        // With no order id, the status is ORDER_FAILURE with the fixed "order
                        // number" message. With an order id, it is FAILURE with the paydata text
                        // as the message.
                        payCallback.onResult(TextUtils.isEmpty(orderId) ? PayStatus.ORDER_FAILURE : PayStatus.FAILURE, "", TextUtils.isEmpty(orderId) ? StringRes.getString(StringKey.order_num_achieve_fail) : paydata);
                        EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, "订单格式有错");
                        return;
                    }
                } else {
                    // A reply that has neither the paydata/code shape nor error_code is reported
                    // as ORDER_FAILURE with an empty message.
                    if (result.indexOf("error_code") < 0) {
                        payCallback.onResult(PayStatus.ORDER_FAILURE, "", "");
                        return;
                    }
                    // A missing or non-integer error_code becomes Integer.MAX_VALUE. That value
                    // matches none of the codes below, so it ends in the final ORDER_FAILURE
                    // branch.
                    int errorCode = json.optInt("error_code", Integer.MAX_VALUE);
                    String errorMsg = json.optString("error");
                    // error_code 0 with an order id is reported as SUCCESS directly, without
                    // calling invokePay.
                    if (errorCode == 0) {
                        orderId = json.optString("order_id");
                        if (!TextUtils.isEmpty(orderId)) {
                            DebugLog.logInfo("QiHooPayWeixin", "下单成功：不必调用");
                            payCallback.onResult(PayStatus.SUCCESS, orderId, "");
                            EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_succ", true, true, "登录失效");
                        } else {
                            // This branch runs only when orderId is empty, so the ternaries below
                            // always pick ORDER_FAILURE and the fixed message.
                            DebugLog.logInfo("QiHooPayWeixin", "下单失败：errCode=0，orderId=" + orderId + "errMsg：" + errorMsg);
                            EventReporter.reportEvent(WeixinPay.this.activity, "360sdk_pay_wxpay_fail", EventReporter.wrapErrorMessage(errorCode + ":" + errorMsg));
                            payCallback.onResult(TextUtils.isEmpty(orderId) ? PayStatus.ORDER_FAILURE : PayStatus.FAILURE, "", TextUtils.isEmpty(orderId) ? StringRes.getString(StringKey.order_num_achieve_fail) : errorMsg);
                            EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, errorMsg);
                        }
                    } else {
                        DebugLog.logInfo("QiHooPayWeixin", "下单失败");
                        EventReporter.reportEvent(WeixinPay.this.activity, "360sdk_pay_wxpay_fail", EventReporter.wrapErrorMessage(errorCode + ":" + errorMsg));
                        // Known codes map to statuses: 400 and 4009909 give ORDER_FAILURE with the
                        // server's error text. 4010201 and 4010202 give TOKEN_INVALID. 4009911 to
                        // 4009914 give QT_INVALID. Any other code gives ORDER_FAILURE with
                        // errorMsg.
                        if (errorCode == 400 || errorCode == 4009909) {
                            payCallback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", json.optString("error"));
                            EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, json.optString("error"));
                        } else if (errorCode == 4010201 || errorCode == 4010202) {
                            payCallback.onResult(PayFlow.PayStatus.TOKEN_INVALID, "", "登录已失效,请重新登录");
                            EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, "登录失效");
                        } else if (errorCode == 4009911 || errorCode == 4009912 || errorCode == 4009914 || errorCode == 4009913) {
                            payCallback.onResult(PayFlow.PayStatus.QT_INVALID, "", "登录已失效,请重新登录");
                            EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, "登录失效");
                        } else {
                            payCallback.onResult(PayFlow.PayStatus.ORDER_FAILURE, "", errorMsg);
                            EventReporter.recordStat(WeixinPay.this.activity, true, "order_weixin_end_fail", true, false, errorMsg);
                        }
                    }
                }
            }
        }).execute(orderUrl);
    }

    /**
     * Parses the pay data JSON and routes it by channel_type. IAppPay, Heepay and the NOW plugin
     * are started inside the app, while the four WAP types open a web page. Only the IPAY_WEIXIN
     * and empty-type paths reach startPay at the end.
     */
    public void invokePay(String orderInfo) {
        DebugLog.logInfo("QiHooPayWeixin", "调用微信支付接口+orderInfo:" + orderInfo);
        EventReporter.recordStat(activity, true, "pay_weixin_start", false, false, null);
        JSONObject object;
        String bank_trade_code = "";
        String inner_trade_code = "";
        String paytype = "";
        String url = "";
        String angent_id = "";
        String params = "";
        // If parsing fails, every field keeps its empty default. An empty channel_type then falls
        // to the final else branch and starts IAppPay with an empty transid.
        try {
            object = new JSONObject(orderInfo);
            bank_trade_code = object.optString("bank_trade_code");
            inner_trade_code = object.optString("inner_trade_code");
            paytype = object.optString("channel_type");
            url = object.optString("url");
            angent_id = object.optString("angent_id");
            params = object.optString("now_params");
        } catch (JSONException e) {
            DebugLog.logError("QiHooPayWeixin", e.toString());
        }
        String trada_token = "";
        if (!TextUtils.isEmpty(paytype)) {
            if (paytype.equals("IPAY_WEIXIN")) {
                if (TextUtils.isEmpty(angent_id)) {
                    // Used whenever the reply carries no angent_id.
                    angent_id = "YOUR_IAPPPAY_APP_ID";
                }
                // For example, bank_trade_code "B1" and angent_id "A9" give "transid=B1&appid=A9".
                trada_token = "transid=" + bank_trade_code + "&appid=" + angent_id;

                // This branch hides the dialog that requestOrder showed and initializes IAppPay
                // with the app id. Only then does the shared startPay call below run.
                LoadingHelper.INSTANCE.hide();
                IAppPay.init(activity, angent_id, "");
            } else if (paytype.equals("HEEPAY_WEIXIN")) {
                // Heepay takes inner_trade_code as its token and falls back to its own default
                // merchant id. It returns before startPay, with the order id left in
                // APayContainer.heepayOrderId.
                payWithHeepay(bank_trade_code, inner_trade_code, TextUtils.isEmpty(angent_id) ? "YOUR_HEEPAY_AGENT_ID" : angent_id);
                APayContainer.heepayOrderId = orderId;
                return;
            } else if (paytype.equals("HEEPAY_WEIXIN_WAP")) {
                // The flag and APayContainer.wapOrderId are set before the page opens. They stay set even
                // when url is empty and nothing is launched.
                PrefsUtil.putBoolean(activity, "weixin_wap_pay", true);
                APayContainer.wapOrderId = orderId;
                if (!TextUtils.isEmpty(url)) {
                    // The landscape flag comes from the Activity's current configuration, so the
                    // web page opens in the orientation in use when this runs.
                    launchWebPay(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
                }
                return;
            } else if (paytype.equals("IPAY_WEIXIN_WAP")) {
                // Same handling as HEEPAY_WEIXIN_WAP: it sets the flag and order id, then opens
                // url only when url is non-empty.
                PrefsUtil.putBoolean(activity, "weixin_wap_pay", true);
                APayContainer.wapOrderId = orderId;
                if (!TextUtils.isEmpty(url)) {
                    launchWebPay(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
                }
                return;
            } else if (paytype.equals("CIB_WEIXIN_WAP")) {
                // Same handling as HEEPAY_WEIXIN_WAP.
                PrefsUtil.putBoolean(activity, "weixin_wap_pay", true);
                APayContainer.wapOrderId = orderId;
                if (!TextUtils.isEmpty(url)) {
                    launchWebPay(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
                }
                return;
            } else if (paytype.equals("FAC_WEIXIN_WAP")) {
                // Same handling as HEEPAY_WEIXIN_WAP.
                PrefsUtil.putBoolean(activity, "weixin_wap_pay", true);
                APayContainer.wapOrderId = orderId;
                if (!TextUtils.isEmpty(url)) {
                    launchWebPay(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
                }
                return;
            } else if (paytype.equals("NOW_WEIXIN_SDK")) {
                DebugLog.log("jw", "new params:" + params);
                // Initializes the plugin with the Activity and registers the result receiver. It
                // then pays with now_params, so the result arrives later in onIpaynowTransResult.
                WechatPayPlugin.getInstance().init(activity).setCallResultReceiver(new ReceivePayResult() {
                    @Override
                    public void onIpaynowTransResult(ResponseParams response) {
                        if (response == null) {
                            if (payCallback != null) {
                                payCallback.onResult(PayStatus.FAILURE, "", "支付失败");
                            }
                            return;
                        }
                        // 响应码
                        String respCode = response.respCode;
                        // 异常信息
                        String errCode = response.errorCode;
                        // 响应信息
                        String respMsg = response.respMsg;
                        DebugLog.log("jw", "now pay result:" + respCode + "," + errCode + "," + respMsg);
                        // respCode "00" reports SUCCESS with orderId. "02" reports FAILURE with a
                        // cancel message. "01", "03" and any other code report FAILURE with a
                        // generic failure message.
                        if (respCode.equals("00")) {
                            if (payCallback != null) {
                                payCallback.onResult(PayStatus.SUCCESS, orderId, "");
                            }
                        } else if (respCode.equals("01")) {
                            if (payCallback != null) {
                                payCallback.onResult(PayStatus.FAILURE, "", "支付失败");
                            }
                        } else if (respCode.equals("02")) {
                            if (payCallback != null) {
                                payCallback.onResult(PayStatus.FAILURE, "", "支付取消");
                            }
                        } else if (respCode.equals("03")) {
                            if (payCallback != null) {
                                payCallback.onResult(PayStatus.FAILURE, "", "支付失败");
                            }
                        } else {
                            if (payCallback != null) {
                                payCallback.onResult(PayStatus.FAILURE, "", "支付失败");
                            }
                        }
                    }
                }).pay(params);
                return;
            } else {
                // An unrecognized channel_type fails at once, without starting any SDK. Unlike the
                // SDK callbacks, this call does not null-check payCallback.
                payCallback.onResult(PayStatus.FAILURE, "", "支付失败");
                return;
            }
        } else {
            // An empty channel_type is handled like IPAY_WEIXIN, except that the loading dialog is
            // not hidden and IAppPay.init is not called before startPay.
            if (TextUtils.isEmpty(angent_id)) {
                angent_id = "YOUR_IAPPPAY_APP_ID";
            }
            trada_token = "transid=" + bank_trade_code + "&appid=" + angent_id;
        }
        // The constant 403 is passed to IAppPay as is. IAppPay's result is delivered to
        // payResultCallback.
        IAppPay.startPay(activity, trada_token, 403, payResultCallback);
    }

    /**
     * Opens url in the host's ContainerActivity, labeled as a WeChat payment page. Without a
     * network connection it only shows a toast and returns.
     */
    public static void launchWebPay(Activity activity, boolean isLandscape, String url) {
        LoginModuleUtils.hideKeyboard(activity);
        if (!LoginModuleUtils.isNetworkAvailable(activity)) {
            String text = StringRes.getString(StringKey.network_not_connected);
            ToastUtil.show(activity, text);
            return;
        }
        try {
            // The Activity class is looked up at runtime. If it is absent, ClassNotFoundException
            // is caught below and nothing is launched.
            Class<?> clz = Class.forName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
            if (clz != null) {
                Intent intent = new Intent();
                // These extras are read by the target Activity. The function code 263 and the
                // flags are passed through as given.
                intent.putExtra("function_code", 263);
                intent.putExtra("WEBVIEW_LAYER_EXTRA_TITLE", "微信支付");
                intent.putExtra("WEBVIEW_LAYER_EXTRA_URL", url);
                intent.putExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", false);
                intent.putExtra("screen_orientation", isLandscape);
                intent.putExtra("is_in_sdk_call", true);

                String pkg = activity.getPackageName();
                // The explicit component uses the calling Activity's own package name, so the page
                // opens inside the host app.
                intent.setClassName(pkg, clz.getName());
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any launch error is only logged, and the caller gets no callback or return value to
            // detect it.
            DebugLog.logError("QiHooPayWeixin", "", e);
            return;
        }
    }


}
