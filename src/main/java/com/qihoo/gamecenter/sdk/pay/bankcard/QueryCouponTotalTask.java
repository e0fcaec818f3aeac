/*
 * Fetches a user's coupon counts by status through an encrypted request and returns them as
 * strings. It gives TaskCallbacks the endpoint, the k/d parameter map from buildParams and
 * parseResponse as the reply parser. CouponTotalResult exposes the error code, the valid_coupons
 * value and the per-status totals.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class QueryCouponTotalTask extends TaskCallbacks {

    public QueryCouponTotalTask(Context context, TaskCallbacks.ResultCallback listener) {
        super(context, listener, true);
    }

    @Override
    protected String getUrl() {
        return "https://mgame.sdk.example/coupon/query_total.json";
    }

    /**
     * Needs params[0] as the user id and params[1] as the access token; an empty value at either
     * position makes it log an error and return null. The signed map holds user_id, app_key,
     * access_token and a timestamp in whole seconds.
     */
    private Map buildParams(Context context, String... params) {
        String user_id = getParam(0, params);
        if (TextUtils.isEmpty(user_id)) {
            DebugLog.error("QueryCouponTotalTask", "QueryCouponTask: qihooId is null!");
            return null;
        }
        String access_token = getParam(1, params);
        if (TextUtils.isEmpty(access_token)) {
            DebugLog.error("QueryCouponTotalTask", "QueryCouponTask: access token is null!");
            return null;
        }

        final Map originalParams = new TreeMap();
        originalParams.put("user_id", user_id);
        originalParams.put("app_key", AppInfoUtil.getAppKey(context));
        originalParams.put("access_token", access_token);
        long ts = System.currentTimeMillis()/1000;
        originalParams.put("ts", String.valueOf(ts));
        String sign = AppInfoUtil.signParams(originalParams, AppInfoUtil.getSignSecret(context));
        DebugLog.debug("QueryCouponTotalTask", "params=", sign);

        if (isEncrypted()) {
            // "k" holds the RSA-wrapped key and "d" the encrypted signed string. cryptKey is
            // replaced on every call.
            cryptKey = AppInfoUtil.generateKey();
            String d = CryptoUtils.encrypt(sign, cryptKey);
            String k = KeyManager.getInstance().encrypt(cryptKey);
            final Map encryptionParams = new TreeMap();
            encryptionParams.put("k", k);
            encryptionParams.put("d", d);
            DebugLog.debug("QueryCouponTotalTask", getUrl(), "?k=", k, "&d=", d);
            return encryptionParams;
        }
        return originalParams;
    }

    /**
     * Not used to build this request: it returns null, and the parameters come from createParams.
     */
    @Override
    protected String buildPlainParams(Context context, String... params) {
        return null;
    }

    @Override
    protected Object handleResponse(JSONObject jsonObject) {
        return parseResponse(jsonObject);
    }

    @Override
    protected Map createParams(Context context, String... params) {
        return buildParams(context, params);
    }

    /**
     * Always true here, which makes buildParams return the encrypted k/d map instead of the plain
     * one.
     */
    @Override
    protected boolean isEncrypted() {
        return true;
    }

    /**
     * Returns null for a null reply. On a non-zero or missing error_code (default -1), only
     * errorCode and error are filled and all totals stay null.
     */
    protected CouponTotalResult parseResponse(JSONObject jsonObject) {
        CouponTotalResult couponTotalResult = null;
        if (jsonObject != null) {
            String remoteContent = jsonObject.toString();
            DebugLog.debug("QueryCouponTotalTask", "getHttpResp remoteContent=" + remoteContent);

            couponTotalResult = new CouponTotalResult();
            couponTotalResult.errorCode = jsonObject.optInt("error_code", -1);
            couponTotalResult.error = jsonObject.optString("error");
            if (couponTotalResult.isSuccess()) {
                couponTotalResult.validCoupons = jsonObject.optString("valid_coupons");
                // total_coupon is keyed by status code: 1 is read into usingTotal, 2 into
                // usedTotal and 3 into invalidTotal. These are the same codes QueryCouponTask maps
                // to using, used and invalid. A missing key yields an empty string.
                JSONObject couponTotal = (JSONObject)jsonObject.opt("total_coupon");
                if (couponTotal != null) {
                    DebugLog.debug("QueryCouponTotalTask", "getHttpResp data=" + couponTotal.toString());
                    couponTotalResult.usingTotal = couponTotal.optString("1");
                    couponTotalResult.usedTotal = couponTotal.optString("2");
                    couponTotalResult.invalidTotal = couponTotal.optString("3");
                }
                else {
                    couponTotalResult.usingTotal = "0";
                    couponTotalResult.usedTotal = "0";
                    couponTotalResult.invalidTotal = "0";
                }
            }
        }
        return couponTotalResult;
    }

    /**
     * Values are kept as the strings from the reply and are not parsed as numbers. The fields are
     * set only by parseResponse.
     */
    public static class CouponTotalResult {
        private int errorCode;
        private String error;
        private String validCoupons;
        private String usedTotal;
        private String invalidTotal;
        private String usingTotal;

        public boolean isSuccess() {
            return this.errorCode == 0;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public String getValidCoupons() {
            return this.validCoupons;
        }

        public String getUsedTotal() {
            return this.usedTotal;
        }

        public String getInvalidTotal() {
            return this.invalidTotal;
        }

        public String getUsingTotal() {
            return this.usingTotal;
        }
    }
}
