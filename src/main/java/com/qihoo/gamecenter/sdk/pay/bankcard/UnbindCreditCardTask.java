/*
 * Unbinds a saved bank card. getPostParams requires user id, access token, bind id and sub-bank
 * code in params slots 0 to 3 and returns null on the first empty one. It passes bind id and
 * sub-bank code to PayInfoProvider to build the quick_info field, which is the only way they reach
 * the request. The signed map is then encrypted into the k and d pair, as in the other bankcard
 * tasks. parseResponse returns null both for a null reply and for one with no error_code.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.pay.info.PayInfoProvider;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class UnbindCreditCardTask extends TaskCallbacks {

    private static final String TAG = "MMUnbindCreditCardTask";

    public UnbindCreditCardTask(Context context, ResultCallback callback) {
        super(context, callback, true);
    }

    @Override
    protected String getUrl() {
        return "https://mgame.example/bankpay/unbind_card.json";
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

        String uid = getParam(0, params);
        if (TextUtils.isEmpty(uid)) {
            DebugLog.error(TAG, "UnbindCreditCard: vendorId is null!");
            return null;
        }

        String accessToken = getParam(1, params);
        if (TextUtils.isEmpty(accessToken)) {
            DebugLog.error(TAG, "UnbindCreditCard: access token is null!");
            return null;
        }

        String bindId = getParam(2, params);
        if (TextUtils.isEmpty(bindId)) {
            DebugLog.error(TAG, "UnbindCreditCard: pin bindId is null!");
            return null;
        }

        String subBankCode = getParam(3, params);
        if (TextUtils.isEmpty(subBankCode)) {
            DebugLog.error(TAG, "UnbindCreditCard: pin subBankCode is null!");
            return null;
        }

        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("user_id", uid);
        map.put("app_key", AppInfoUtil.getAppKey(context));
        map.put("access_token", accessToken);

        // quick_info is optional in the map. An empty result is skipped, and the request then
        // carries only user id, app key and access token.
        String quickInfo = PayInfoProvider.buildUnbindQuickInfo(context, bindId, subBankCode);

        DebugLog.debug(TAG, "quickInfo=", quickInfo);
        if (!TextUtils.isEmpty(quickInfo)) {
            map.put("quick_info", quickInfo);
        }

        // Signing happens after quick_info is added, so the signed query covers it.
        String psign = AppInfoUtil.getAppSecret(context);
        String sign = AppInfoUtil.buildSignedQuery(map, psign);
        DebugLog.debug(TAG, "params=", sign);

        if (isPostRequest()) {
            encryptKey = AppInfoUtil.generateRandomKey();
            String d = CryptoUtils.encrypt(sign, encryptKey);
            String k = KeyManager.getInstance().encrypt(encryptKey);
            map = new TreeMap<String, String>();
            map.put("k", k);
            map.put("d", d);

            DebugLog.debug(TAG, getUrl(), "?k=", k, "&d=", d);
        }

        return map;
    }

    @Override
    protected boolean isPostRequest() {
        return true;
    }

    /**
     * Unlike the other tasks here, the message is read only from error_msg. A missing error_code
     * yields null rather than a failed result, so callers must check for null before calling
     * isSuccess.
     */
    protected UnbindResult parseResponse(JSONObject result) {
        if (result == null) {
            return null;
        }

        int errorCode = result.optInt("error_code", -1);
        String errorMsg = result.optString("error_msg", "");
        String bindId = result.optString("bind_id");
        if (errorCode != -1) {
            UnbindResult verifyResult = new UnbindResult();
            verifyResult.setErrorCode(errorCode);
            verifyResult.setErrorMsg(errorMsg);
            verifyResult.setBindId(bindId);
            return verifyResult;
        }

        return null;
    }

    /**
     * bindId is stored from the reply but has no getter here.
     */
    public static class UnbindResult {
        private int errorCode;
        private String errorMsg;
        private String bindId;

        public void setBindId(String bindId) {
            this.bindId = bindId;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        /**
         * Success means error_code 0; any other code present in the reply is a failure.
         */
        public boolean isSuccess() {
            return errorCode == 0;
        }
    }
}
