/*
 * Queries a user's coupons and turns the JSON reply into a list of CouponInfo objects, each with a
 * display state. It supplies TaskCallbacks with the endpoint, an encrypted parameter map built by
 * buildParams and a parser. parseResponse reads the error code and server time, then walks the
 * coupons array, mapping each numeric status to a label and using isWithinTwoDays to flag usable
 * coupons that end soon. CouponQueryResult carries the error fields and the collected coupons back
 * to the caller.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.pay.CouponInfo;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCouponTask extends TaskCallbacks {

    public QueryCouponTask(Context context, TaskCallbacks.ResultCallback listener) {
        super(context, listener, true);
    }

    @Override
    protected String getUrl() {
        return "https://mgame.sdk.example/coupon/query.json";
    }

    /**
     * Expects five positional params: user id, access token, type, status and the value sent as
     * stpos. The first one that is empty makes the method log an error and return null. The
     * timestamp is in whole seconds, so 1234567890 ms becomes ts "1234567".
     */
    private Map buildParams(Context context, String... params) {
        String user_id = getParam(0, params);
        if (TextUtils.isEmpty(user_id)) {
            DebugLog.error("QueryCouponTask", "QueryCouponTask: qihooId is null!");
            return null;
        }
        String access_token = getParam(1, params);
        if (TextUtils.isEmpty(access_token)) {
            DebugLog.error("QueryCouponTask", "QueryCouponTask: access token is null!");
            return null;
        }

        String type = getParam(2, params);
        if (TextUtils.isEmpty(type)) {
            DebugLog.error("QueryCouponTask", "QueryCouponTask: type is null!");
            return null;
        }

        String status = getParam(3, params);
        if (TextUtils.isEmpty(status)) {
            DebugLog.error("QueryCouponTask", "QueryCouponTask: status is null!");
            return null;
        }
        String stops = getParam(4, params);
        if (TextUtils.isEmpty(stops)) {
            DebugLog.error("QueryCouponTask", "QueryCouponTask: stops is null!");
            return null;
        }

        final Map originalParams = new TreeMap();
        originalParams.put("user_id", user_id);
        originalParams.put("app_key", AppInfoUtil.getAppKey(context));
        originalParams.put("access_token", access_token);
        originalParams.put("type", type);
        originalParams.put("status", status);
        originalParams.put("stpos", stops);
        long ts = System.currentTimeMillis()/1000;
        originalParams.put("ts", String.valueOf(ts));
        String sign = AppInfoUtil.signParams(originalParams, AppInfoUtil.getSignSecret(context));
        DebugLog.debug("QueryCouponTask", "params=", sign);

        // A fresh key is generated on every call and left in the inherited cryptKey field. The
        // signed string is encrypted with it and the key itself is RSA-encrypted.
        if (isEncrypted()) {
            cryptKey = AppInfoUtil.generateKey();
            String d = CryptoUtils.encrypt(sign, cryptKey);
            String k = KeyManager.getInstance().encrypt(cryptKey);
            final Map encryptionParams = new TreeMap();
            encryptionParams.put("k", k);
            encryptionParams.put("d", d);
            DebugLog.debug("QueryCouponTask", getUrl(), "?k=", k, "&d=", d);
            return encryptionParams;
        }
        return originalParams;
    }

    /**
     * No plain-string form is built; the request parameters come from createParams.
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
     * Returning true sends buildParams down its encrypted branch, so the request holds only the k
     * and d entries.
     */
    @Override
    protected boolean isEncrypted() {
        return true;
    }

    /**
     * Returns null for a null reply. A missing error_code defaults to -1, so isSuccess is false
     * and no coupons are read. A JSONException stops the loop but keeps the coupons added so far
     * and still returns the result.
     */
    protected CouponQueryResult parseResponse(JSONObject jsonObject) {
        CouponQueryResult couponQueryResult = null;
        if (jsonObject != null) {
            String remoteContent = jsonObject.toString();
            DebugLog.debug("QueryCouponTask", "getHttpResp remoteContent=" + remoteContent);

            couponQueryResult = new CouponQueryResult();
            couponQueryResult.errorCode = jsonObject.optInt("error_code", -1);
            couponQueryResult.error = jsonObject.optString("error");
            couponQueryResult.time = jsonObject.optString("time");
            if (couponQueryResult.isSuccess()) {
                try {
                    // getJSONArray throws when "coupons" is missing or not an array. A coupon
                    // without a "valid_apps" array is kept without valid apps.
                    JSONArray iCoupons = jsonObject.getJSONArray("coupons");
                    if (iCoupons != null && iCoupons.length() > 0) {
                        for (int i = 0; i < iCoupons.length(); i++) {
                            CouponInfo couponInfo = new CouponInfo();
                            couponInfo.setSource(((JSONObject)iCoupons.get(i)).optString("coupon_source"));
                            couponInfo.setCode(((JSONObject)iCoupons.get(i)).optString("code"));
                            couponInfo.setBalance(((JSONObject)iCoupons.get(i)).optString("balance"));
                            couponInfo.setLimit(((JSONObject)iCoupons.get(i)).optString("coupon_limit"));
                            couponInfo.setValidBegin(((JSONObject)iCoupons.get(i)).optString("valid_begin"));
                            couponInfo.setValidEnd(((JSONObject)iCoupons.get(i)).optString("valid_end"));

                            // optString yields an empty string for a missing status, so the equals
                            // chain never sees null. Values other than 1 to 5 are stored
                            // unchanged.
                            String state = ((JSONObject)iCoupons.get(i)).optString("coupon_status");
                            DebugLog.debug("QueryCouponTask", "state=" + state);
                            // Status 1 becomes "using", upgraded to "soon" when the coupon's
                            // valid_end falls zero to two days after the reply's time field.
                            if (state.equals("1")) {
                                state = "using";
                                if (isWithinTwoDays(couponQueryResult.time, couponInfo.getValidEnd())) {
                                    state = "soon";
                                }
                            }
                            else if (state.equals("2")) {
                                state = "used";
                            }
                            else if (state.equals("3")) {
                                state = "invalid";
                            }
                            else if (state.equals("4")) {
                                state = "future";
                            }
                            else if (state.equals("5")) {
                                state = "discard";
                            }
                            couponInfo.setState(state);

                            // Each valid_apps element is stored through toString, so a number
                            // becomes its decimal text. An empty array leaves the coupon's valid
                            // apps unset, the same as a missing one.
                            JSONArray validApps = ((JSONObject)iCoupons.get(i)).optJSONArray("valid_apps");
                            if (validApps != null && validApps.length() > 0) {
                                String[] apps = new String[validApps.length()];
                                for (int j = 0; j < validApps.length(); j++) {
                                    apps[j] = validApps.get(j).toString();
                                }
                                couponInfo.setValidApps(apps);
                            }
                            couponQueryResult.coupons.add(couponInfo);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return couponQueryResult;
    }

    /**
     * Parses both strings with the yyyy-MM-dd pattern and returns true only when the truncated day
     * difference is 0, 1 or 2. The millisecond gap is divided by 86,400,000 and truncated toward
     * zero. An end three days after the server day gives 3 and false; an end on the same day gives
     * 0 and true; an end one day before gives -1 and false. If either string fails to parse, a
     * date stays null and the result is false.
     */
    private boolean isWithinTwoDays(String timeStr, String validEnd) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date serverDate = null;
        Date endDate = null;
        try {
            serverDate = sdf.parse(timeStr);
            endDate = sdf.parse(validEnd);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        if (endDate != null && serverDate != null) {
            long diff = (endDate.getTime() - serverDate.getTime()) / (24 * 60 * 60 * 1000);
            if (diff > 2) {
                return false;
            }
            if (diff <= 2 && diff >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built by parseResponse, which writes its private fields directly. errorCode 0 means success,
     * and coupons holds CouponInfo objects in reply order.
     */
    public static class CouponQueryResult {
        private int errorCode;
        private String error;
        private String time;
        private ArrayList coupons = new ArrayList();
        public boolean isSuccess() {
            return this.errorCode == 0;
        }

        public ArrayList getCoupons() {
            return coupons;
        }
    }
}
