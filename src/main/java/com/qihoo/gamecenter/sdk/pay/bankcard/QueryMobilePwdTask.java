/*
 * Asks the server whether the user has a mobile payment password, along with the has_qcoinpwd
 * flag, through an encrypted request. buildParams signs the user id, app key and the two session
 * cookies, then wraps the signed string into k and d. parseResponse reads the flags and error text
 * into a MobilePwdResult, which callers check through isSuccess, isMobilePwdSet and isQcoinPwdSet.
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

public class QueryMobilePwdTask extends TaskCallbacks {

    public QueryMobilePwdTask(Context context, TaskCallbacks.ResultCallback listener) {
        super(context, listener, true);
    }

    @Override
    protected String getUrl() {
        return "https://mgame.sdk.example/mobile/query_mobilepwd.json";
    }

    /**
     * Only params[0], the user id, is required; if it is empty, or no cookies are stored, the
     * method returns null.
     */
    private Map buildParams(Context context, String... params) {
        String qihooId = getParam(0, params);
        if (TextUtils.isEmpty(qihooId)) {
            DebugLog.error("QueryMobilePwdTask", "SetRiskLimitTask: qihooId is null!");
            return null;
        }

        // Only the first two cookie entries are used, and each non-empty entry loses its first two
        // characters. An empty entry is sent as an empty string, so qcookie and tcookie are always
        // in the signed map.
        String[] cookies = CurrentUser.getCookieArray();
        if (cookies == null) {
            DebugLog.error("QueryMobilePwdTask", "QueryMobilePwdTask: cookies is null!");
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

        // No timestamp is added here, unlike the coupon queries, so the signed set is just these
        // four keys.
        final Map originalParams = new TreeMap();
        originalParams.put("user_id", qihooId);
        originalParams.put("app_key", AppInfoUtil.getAppKey(context));
        originalParams.put("qcookie", qcookie);
        originalParams.put("tcookie", tcookie);
        final String sign = AppInfoUtil.signParams(originalParams, AppInfoUtil.getSignSecret(context));
        DebugLog.debug("QueryMobilePwdTask", "params=", sign);

        if (isEncrypted()) {
            cryptKey = AppInfoUtil.generateKey();
            String d = CryptoUtils.encrypt(sign, cryptKey);
            String k = KeyManager.getInstance().encrypt(cryptKey);
            final Map encryptionParams = new TreeMap();
            encryptionParams.put("k", k);
            encryptionParams.put("d", d);
            DebugLog.debug("QueryMobilePwdTask", getUrl(), "?k=", k, "&d=", d);
            return encryptionParams;
        }
        return originalParams;
    }

    /**
     * Returns null; parameters come from createParams only.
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
     * True here, so buildParams returns the k/d map.
     */
    @Override
    protected boolean isEncrypted() {
        return true;
    }

    /**
     * Returns null for a null reply. optString turns missing flags into empty strings, and when
     * "error" is empty the text from error_msg is used instead.
     */
    protected MobilePwdResult parseResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            MobilePwdResult mobilePwdResult = new MobilePwdResult();
            mobilePwdResult.errorCode = jsonObject.optInt("error_code", -1);
            mobilePwdResult.error = jsonObject.optString("error");
            mobilePwdResult.hasMobilePwd = jsonObject.optString("has_mobilepwd");
            mobilePwdResult.hasQcoinPwd = jsonObject.optString("has_qcoinpwd");
            if (TextUtils.isEmpty(mobilePwdResult.error)) {
                mobilePwdResult.error = jsonObject.optString("error_msg");
            }
            return mobilePwdResult;
        }
        return null;
    }

    /**
     * errorCode starts at -1, so a result is unsuccessful unless the reply sets 0. The two flags
     * count as set only when they equal "1". Both methods call equals on the stored string, which
     * parseResponse fills through optString.
     */
    public static class MobilePwdResult {
        private int errorCode = -1;
        private String error;
        private String hasMobilePwd;
        private String hasQcoinPwd;
        public boolean isSuccess() {
            return this.errorCode == 0;
        }

        public boolean isMobilePwdSet() {
            return hasMobilePwd.equals("1");
        }

        public boolean isQcoinPwdSet() {
            return hasQcoinPwd.equals("1");
        }
    }
}
