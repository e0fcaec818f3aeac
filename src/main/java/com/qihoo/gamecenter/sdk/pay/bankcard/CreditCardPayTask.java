/*
 * Builds and parses the bank-card quick-pay order request. getUrl and getPostParams test the same
 * condition, internalPay or an order_source extra of "1", to pick the endpoint and to decide
 * whether coupon and balance fields are sent. getPostParams reads card and amount data from the
 * positional params and order data from the Intent held since construction, and collects them in a
 * sorted TreeMap that is returned for a POST. parseResponse turns the JSON reply into a
 * CreditCardPayResult whose order and SMS fields are filled only when error_code is 0.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.SdkConfig;
import com.qihoo.gamecenter.sdk.pay.order.PayUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.pay.order.TimingReporter;
import com.qihoo.gamecenter.sdk.pay.info.PayInfoProvider;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class CreditCardPayTask extends TaskCallbacks {

    /**
     * Supplied at construction. Every order field not passed in params (product, user, tokens,
     * order_source) is read from its extras, so it must carry them before getPostParams runs.
     */
    private Intent intent;
    /**
     * When true, the order goes to the create_order endpoint and coupon fields are never sent.
     */
    private boolean internalPay = false;

    public CreditCardPayTask(Context context, boolean isInternalPay, ResultCallback callback, Intent intent) {
        super(context, callback, true);
        this.intent = intent;
        this.internalPay = isInternalPay;
    }

    @Override
    protected String getUrl() {
        // This is the same test as the coupon guard and the debug URL in getPostParams, so change
        // all three together. An order_source extra of "1" routes like an internal pay even when
        // internalPay is false.
        if (internalPay || "1".equals(intent.getStringExtra("order_source"))) {
            return "https://mgame.example/recharge/create_order.json";
        }
        return "https://mgame.example/internal/mobile_pay.json";

    }

    @Override
    protected String getGetParams(Context context, String... params) {
        return null;
    }

    @Override
    protected Object parseResult(JSONObject json) {
        return parseResponse(json);
    }


    @Override
    protected Map getPostParams(Context context, String... params) {

        DebugLog.debug("OACreditCardPayTask", "getPostParams");
        // The 17-argument check runs only when SdkConfig.DEBUG is set; other builds go on and
        // leave any missing index to getParam.
        if (SdkConfig.DEBUG && (params == null || params.length < 17)) {
            throw new IllegalArgumentException(
                    "@BankCardPay: Length of params is illegal!");
        }

        // Positional layout, read out of index order: 0 card number, 1 name, 2 ID code, 3 expiry,
        // 4 card check code, 5 amount, 6 card phone, 7 bank code, 8 sub-bank, 9 province, 10 city,
        // 11 stat, 12 verify code, 13 to 16 coupon code, coupon amount, balance amount and
        // password token.
        String cardNo = getParam(0, params);
        String bankCode = getParam(7, params);
        String subBankCode = getParam(8, params);
        String provinceCode = getParam(9, params);
        String cityCode = getParam(10, params);
        String name = getParam(1, params);
        String idCode = getParam(2, params);
        String limitYear = getParam(3, params);
        String bankValidCode = getParam(4, params);
        String money = getParam(5, params);
        String cardPhone = getParam(6, params);
        String statParam = getParam(11, params);
        String errorVerifyCode = getParam(12, params);
        
        String couponCode = getParam(13, params);
        String couponAmount = getParam(14, params);
        String qcoinAmount = getParam(15, params);
        String yaphonePwdToken = getParam(16, params);
        
        // TreeMap keeps keys sorted, so the query string built for signing lists parameters in a
        // stable order whatever order they were put in.
        TreeMap<String, String> map = new TreeMap<String, String>();

        map.put("app_key", AppInfoUtil.getAppKey(context));
        map.put("pay_mode", "21");
        map.put("platform_id", "2");
        map.put("notify_uri", intent.getStringExtra("notify_uri"));
        map.put("product_id", intent.getStringExtra("product_id"));
        map.put("product_name", intent.getStringExtra("product_name"));
        map.put("amount", money);
        map.put("app_uname", intent.getStringExtra("app_user_name"));
        map.put("app_uid", intent.getStringExtra("app_user_id"));
        map.put("app_ext1", intent.getStringExtra("app_ext_1"));
        map.put("app_ext2", intent.getStringExtra("app_ext_2"));
        map.put("user_id", intent.getStringExtra("qihoo_user_id"));
        map.put("sign_type", "md5");
        map.put("sign_attr", "1");
        map.put("bank_code", "BANK_QUICKPAY");
        map.put("app_order_id", intent.getStringExtra("app_order_id"));
        map.put("crypt_type", "rsa");
        map.put("access_token", intent.getStringExtra("access_token"));
        map.put("src", AppInfoUtil.getSrc(context));

        map.put("ret_orderid", "1");
        map.put("is_qiku", CurrentUser.isSecureFlag() ? "1" : "0");
        map.put("channel", AppInfoUtil.getChannel(context));

        // token_id and order_token are optional: each is added only when non-empty, so an absent
        // extra leaves no empty key in the map.
        String tokenId = intent.getStringExtra("token_id");
        String orderToken = intent.getStringExtra("order_token");
        if (!TextUtils.isEmpty(tokenId)) {
            map.put("token_id", tokenId);
        }

        if (!TextUtils.isEmpty(orderToken)) {
            map.put("order_token", orderToken);
        }

        // The order_source sent to the server comes from order_source_real, not from the
        // order_source extra that drives routing and the coupon guard.
        map.put("order_source", intent.getStringExtra("order_source_real"));

        //内部支付，不享受优惠
        if (!internalPay && !"1".equals(intent.getStringExtra("order_source")) && !PayUtils.isCouponExempt(Long.parseLong(money))) {
            // Reached only for an external pay whose amount is not coupon exempt. Before this,
            // money must parse as a long, or Long.parseLong throws NumberFormatException.
            map.put("coupon_code", couponCode);
            map.put("coupon_amount", couponAmount);
            // The use_qihoobi extra defaults to false, so both balance fields are omitted unless
            // the caller set it.
            boolean useQihooBiFlag = intent.getBooleanExtra("use_qihoobi", false);
            if (useQihooBiFlag) {
                map.put("qcoin_amount", qcoinAmount);
                map.put("yaphonepwd_token", yaphonePwdToken);
            }
        }
        

        String extData = AppInfoUtil.getDeviceInfo(context);
        if (!TextUtils.isEmpty(extData)) {
            map.put("device_info", extData);
        }

        // Card details go into PayInfoProvider as separate arguments, and only the combined
        // quick_info string is sent; nothing is added if it comes back empty.
        String quickInfo = PayInfoProvider.buildPayQuickInfo(context, cardNo, name, idCode, limitYear, bankValidCode, cardPhone, bankCode, subBankCode, provinceCode, cityCode, errorVerifyCode);
        if (!TextUtils.isEmpty(quickInfo)) {
            map.put("quick_info", quickInfo);
        }

        String riskControl = PayInfoProvider.getRiskControl(context);
        if (!TextUtils.isEmpty(riskControl)) {
            map.put("risk_control", riskControl);
        }

        if (SdkConfig.STAT_ENABLED) {
            map.put("st", TimingReporter.buildStatParams(statParam));
        }

        // Signing sees the map as it stands here. m2 is put afterwards, so it was not in the map
        // when the query string was built. The signed string is used only in the debug log below.
        String psign = AppInfoUtil.getAppSecret(context);
        String sign = AppInfoUtil.buildSignedQuery(map, psign);
        map.put("m2", AppInfoUtil.getM2(context));
        DebugLog.debug(
                "OACreditCardPayTask",
                (internalPay || "1".equals(intent.getStringExtra("order_source")))
                        ? "https://mgame.example/recharge/create_order.json"
                        : "https://mgame.example/internal/mobile_pay.json", "?",
                sign);
        DebugLog.debug("OACreditCardPayTask", "" + map);
        return map;
    }

    /**
     * Returns null for a null reply. A missing error_code reads as -1, so isSuccess is false and
     * only the error fields are set. With error_code 0 every other field is copied, and missing
     * ints read as 0.
     */
    protected CreditCardPayResult parseResponse(JSONObject result) {
        if (result == null) {
            return null;
        }

        int errorCode = result.optInt("error_code", -1);
        String errorMsg = result.optString("error");
        String orderId = result.optString("order_id");
        String cpParam = result.optString("cp_param");
        int status = result.optInt("status", -1);
        String payRet = result.optString("pay_ret");

        CreditCardPayResult creditCardPayResult = new CreditCardPayResult();
        creditCardPayResult.setErrorCode(errorCode);
        creditCardPayResult.setErrorMsg(errorMsg);

        if (creditCardPayResult.isSuccess()) {
            creditCardPayResult.setOrderId(orderId);
            creditCardPayResult.setCpParam(cpParam);
            creditCardPayResult.setStatus(status);
            creditCardPayResult.setPayRet(payRet);
            creditCardPayResult.needConfirmPay = result.optInt("need_confirm_pay");
            creditCardPayResult.needSendSms = result.optInt("need_send_sms");
            creditCardPayResult.hasSendSms = result.optInt("has_send_sms");
            creditCardPayResult.channelType = result.optString("channel_type");
            creditCardPayResult.smsCodeLen = result.optInt("smscodelen");
            creditCardPayResult.needCardPwd = result.optInt("need_card_pwd");
            // retryInterval is read only when has_send_sms is non-zero; otherwise it keeps its
            // initial 0.
            if (creditCardPayResult.isHasSendSms()) {
                creditCardPayResult.retryInterval = result.optInt("interval", 0);
            }
        }

        return creditCardPayResult;
    }

    @Override
    protected boolean isPostRequest() {
        return true;
    }

    /**
     * Holds the parsed reply. Flag fields are raw ints from the JSON, and the is... getters treat
     * any non-zero value as true.
     */
    public static class CreditCardPayResult {
        private int errorCode;
        private String errorMsg;
        private String orderId;
        private String cpParam;
        private int retryInterval = 0;
        private int status;
        private String payRet;
        private int needConfirmPay;
        
        private int needSendSms;
        private int hasSendSms;
        private int needCardPwd;
        private String channelType;
        private int smsCodeLen;

        public int getRetryInterval() {
            return retryInterval;
        }

        public void setErrorCode(int paramInt) {
            errorCode = paramInt;
        }

        public void setErrorMsg(String paramString) {
            errorMsg = paramString;
        }

        public void setStatus(int paramInt) {
            status = paramInt;
        }

        /**
         * Success means error_code exactly 0; the -1 default for a missing code counts as failure.
         */
        public boolean isSuccess() {
            return errorCode == 0;
        }

        public void setOrderId(String paramString) {
            orderId = paramString;
        }

        public boolean isNeedCardPwd() {
            return needCardPwd != 0;
        }

        public void setCpParam(String paramString) {
            cpParam = paramString;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setPayRet(String paramString) {
            payRet = paramString;
        }

        public String getOrderId() {
            return orderId;
        }

        public boolean isNeedConfirmPay() {
            return needConfirmPay != 0;
        }

        
        public boolean isNeedSendSms() {
            return needSendSms != 0;
        }

        public boolean isHasSendSms() {
            return hasSendSms != 0;
        }

        public String getChannelType() {
            return channelType;
        }

        public int getSmsCodeLen() {
            return smsCodeLen;
        }
    }
}
