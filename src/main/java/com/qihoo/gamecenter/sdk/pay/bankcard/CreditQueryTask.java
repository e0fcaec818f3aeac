/*
 * Queries the user's credit-pay state and parses the reply into a CreditQueryResult. It follows
 * the same path as BindCardsTask: getPostParams builds and signs a sorted map, and parseResult
 * reads the error code, warning, text and a flag that tells the caller to reload the bound cards.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Asks for the user's credit-pay state. Params: 0 user id, 1 pay platform, 2 page flag ("1" on
 * the last retry). Warning 11 means "not ready, ask again".
 */
public class CreditQueryTask extends TaskCallbacks {

    public CreditQueryTask(Context context, ResultCallback<CreditQueryResult> callback) {
        super(context, callback, true);
    }

    @Override
    protected String getUrl() {
        return "https://mgame.example/bankpay/credit_query.json";
    }

    @Override
    protected Map getPostParams(Context context, String... params) {
        String qid = getParam(0, params);
        // With no user id, null is returned instead of a parameter map.
        if (TextUtils.isEmpty(qid)) {
            DebugLog.error("CreditQueryTask", "qid is null!");
            return null;
        }
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("user_id", qid);
        map.put("app_key", AppInfoUtil.getAppKey(context));
        map.put("access_token", CurrentUser.getAccessToken());
        map.put("pay_platform", getParam(1, params));
        // The page flag is sent exactly as the caller passed it, with no check.
        map.put("page_flag", getParam(2, params));
        map.put("t", String.valueOf(System.currentTimeMillis()));
        AppInfoUtil.buildSignedQuery(map, AppInfoUtil.getAppSecret(context));
        return map;
    }

    @Override
    protected Object parseResult(JSONObject json) {
        CreditQueryResult result = new CreditQueryResult();
        result.errorCode = json.optInt("error_code", -1);
        // optInt without a fallback gives 0 when "warning" is missing or not a number, so 0 is the
        // no-warning case.
        result.warning = json.optInt("warning");
        result.text = json.optString("text");
        // Only the exact value 1 sets the flag; 0, 2 or a missing key all leave it false.
        result.reloadBindCards = json.optInt("reload_cards") == 1;
        return result;
    }

    /**
     * Fields are set only by parseResult. text is "" rather than null when the reply lacks it,
     * because optString returns an empty string.
     */
    public static class CreditQueryResult {
        private int errorCode = -1;
        private int warning;
        private String text;
        private boolean reloadBindCards;

        public int getErrorCode() {
            return errorCode;
        }

        public int getWarning() {
            return warning;
        }

        public String getText() {
            return text;
        }

        public boolean isReloadBindCards() {
            return reloadBindCards;
        }
    }
}
