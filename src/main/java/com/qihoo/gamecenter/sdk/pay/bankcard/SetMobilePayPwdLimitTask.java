/*
 * Sends a signed, encrypted request that sets the pin_amount and limit_switch values for a user.
 * buildParams checks five positional params, adds the session cookies, signs the map and wraps it
 * into k and d. parseResponse reduces the reply to an error code and message in
 * SetRiskLimitResult.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SetMobilePayPwdLimitTask extends TaskCallbacks {

    public SetMobilePayPwdLimitTask(Context context, TaskCallbacks.ResultCallback listener) {
        super(context, listener, true);
    }

    @Override
    protected String getUrl() {
        return "https://mgame.sdk.example/bankpay/set_limit_v2.json";
    }

    /**
     * Positions are 0 user id, 1 access token, 2 pin amount, 3 switch and 4 token. The first empty
     * one logs an error and returns null, so no request map is produced.
     */
    private Map buildParams(Context context, String... params) {
        String qihooId = getParam(0, params);
        if (TextUtils.isEmpty(qihooId)) {
            DebugLog.error("SetMobilePayPwdLimitTask", "SetRiskLimitTask: qihooId is null!");
            return null;
        }

        String accessToken = getParam(1, params);
        if (TextUtils.isEmpty(accessToken)) {
            DebugLog.error("SetMobilePayPwdLimitTask", "SetRiskLimitTask: access token is null!");
            return null;
        }

        // pinAmount is the value sent as pin_amount, and switchStr goes out as limit_switch.
        String pinAmount = getParam(2, params);
        if (TextUtils.isEmpty(pinAmount)) {
            DebugLog.error("SetMobilePayPwdLimitTask", "SetRiskLimitTask: pin amount is null!");
            return null;
        }

        String switchStr = getParam(3, params);
        if (TextUtils.isEmpty(switchStr)) {
            DebugLog.error("SetMobilePayPwdLimitTask", "SetRiskLimitTask: isopen is null!");
            return null;
        }

        String token = getParam(4, params);
        if (TextUtils.isEmpty(token)) {
            DebugLog.error("SetMobilePayPwdLimitTask", "SetRiskLimitTask: pwdToken is null!");
            return null;
        }

        // Reads only the first two cookie entries. A non-empty one is sent without its first two
        // characters, so an entry "abXYZ" becomes "XYZ"; an empty one is sent as an empty string.
        String[] cookies = CurrentUser.getCookieArray();
        if (cookies == null) {
            DebugLog.error("SetMobilePayPwdLimitTask", "SetRiskLimitTask: cookies is null!");
            return null;
        }
        String qcookie = "";
        String tcookie = "";
        if (!TextUtils.isEmpty(cookies[0])) {
            qcookie = cookies[0].substring(2);
        }
        if (!TextUtils.isEmpty(cookies[1])) {
            tcookie = cookies[1].substring(2);
        }

        // The TreeMap orders the eight keys alphabetically before signing; no timestamp is
        // included.
        final Map originalParams = new TreeMap();
        originalParams.put("user_id", qihooId);
        originalParams.put("app_key", AppInfoUtil.getAppKey(context));
        originalParams.put("access_token", accessToken);
        originalParams.put("token", token);
        originalParams.put("qcookie", qcookie);
        originalParams.put("tcookie", tcookie);
        originalParams.put("limit_switch", switchStr);
        originalParams.put("pin_amount", pinAmount);
        final String sign = AppInfoUtil.signParams(originalParams, AppInfoUtil.getSignSecret(context));
        DebugLog.debug("SetMobilePayPwdLimitTask", "params=", sign);

        // With isEncrypted returning true, the plain map below is never returned. Only k and d
        // leave this method, and cryptKey is replaced on each call.
        if (isEncrypted()) {
            cryptKey = AppInfoUtil.generateKey();
            String d = CryptoUtils.encrypt(sign, cryptKey);
            String k = KeyManager.getInstance().encrypt(cryptKey);
            final Map encryptionParams = new TreeMap();
            encryptionParams.put("k", k);
            encryptionParams.put("d", d);
            DebugLog.debug("SetMobilePayPwdLimitTask", getUrl(), "?k=", k, "&d=", d);
            return encryptionParams;
        }
        return originalParams;
    }

    /**
     * Returns null; all request data comes from createParams.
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

    @Override
    protected boolean isEncrypted() {
        return true;
    }

    /**
     * Returns null for a null reply. A missing error_code defaults to -1, and an empty "error"
     * falls back to error_msg, so getError may carry either field.
     */
    protected SetRiskLimitResult parseResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            SetRiskLimitResult mobilePwdResult = new SetRiskLimitResult();
            mobilePwdResult.errorCode = jsonObject.optInt("error_code", -1);
            mobilePwdResult.error = jsonObject.optString("error");
            if (TextUtils.isEmpty(mobilePwdResult.error)) {
                mobilePwdResult.error = jsonObject.optString("error_msg");
            }
            return mobilePwdResult;
        }
        return null;
    }

    /**
     * errorCode starts at -1, so only a reply with error_code 0 counts as success. parseResponse
     * writes both fields directly.
     */
    public static class SetRiskLimitResult {
        private int errorCode = -1;
        private String error;

        public boolean isSuccess() {
            return this.errorCode == 0;
        }

        public String getError() {
            return this.error;
        }
    }
}
