/*
 * Fetches the user's bound bank cards as a signed post and turns the JSON reply into a
 * BindCardsResult. The TaskCallbacks base uses getUrl and getPostParams to build the request, then
 * passes the reply to parseResult. Whatever object parseResult returns goes to the ResultCallback
 * given in the constructor.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.pay.data.BankCardInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the user's bound bank cards. Params: 0 user id, 1 pay platform, 2 check url.
 */
public class BindCardsTask extends TaskCallbacks {

    public BindCardsTask(Context context, ResultCallback<BindCardsResult> callback) {
        super(context, callback, true);
    }

    @Override
    protected String getUrl() {
        return "https://mgame.example/bankpay/bind_cards.json";
    }

    @Override
    protected Map getPostParams(Context context, String... params) {
        String qid = getParam(0, params);
        // An empty or absent user id stops here: null is returned in place of a parameter map.
        if (TextUtils.isEmpty(qid)) {
            DebugLog.error("BindCardsTask", "qid is null!");
            return null;
        }
        // A TreeMap keeps the keys in alphabetical order, so buildSignedQuery always sees them in
        // the same sequence.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("user_id", qid);
        map.put("app_key", AppInfoUtil.getAppKey(context));
        map.put("access_token", CurrentUser.getAccessToken());
        map.put("pay_platform", getParam(1, params));
        map.put("check_url", getParam(2, params));
        // "t" is the current time in milliseconds, so two otherwise equal requests never carry
        // identical parameters.
        map.put("t", String.valueOf(System.currentTimeMillis()));
        AppInfoUtil.buildSignedQuery(map, AppInfoUtil.getAppSecret(context));
        return map;
    }

    @Override
    protected Object parseResult(JSONObject json) {
        BindCardsResult result = new BindCardsResult();
        // A reply without error_code leaves -1, the same value as the field's default.
        result.errorCode = json.optInt("error_code", -1);
        JSONArray cards = json.optJSONArray("cards");
        // The null check in the loop condition turns a reply with no "cards" array into an empty
        // list. Entries that fromJson rejects (null object or empty cardtype) are skipped, so the
        // list can be shorter than the array.
        for (int i = 0; cards != null && i < cards.length(); i++) {
            BankCardInfo card = BankCardInfo.fromJson(cards.optJSONObject(i));
            if (card != null) {
                result.cards.add(card);
            }
        }
        return result;
    }

    /**
     * errorCode stays -1 until parseResult sets it, and cards is never null, only empty.
     */
    public static class BindCardsResult {
        private int errorCode = -1;
        private List cards = new ArrayList();

        public int getErrorCode() {
            return errorCode;
        }

        public List getCards() {
            return cards;
        }
    }
}
