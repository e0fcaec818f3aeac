/*
 * Fetches the current user's feedback list with a signed GET request on a background thread. The
 * constructor binds the shared requester. requestData builds the query from the app key, a
 * millisecond timestamp and, when known, the user id, signs it, attaches the session cookies and
 * returns the response body as a string.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.http.HttpRequester;
import com.qihoo.gamecenter.sdk.common.task.AsyncTaskBase;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

import java.util.Map;
import java.util.TreeMap;

public class MyFeedbackListTask extends AsyncTaskBase {

    private HttpRequester requester;

    public MyFeedbackListTask(Context context) {
        super(context, null);
        requester = HttpRequester.getInstance(context);
    }

    @Override
    protected String requestData(String... params) {
        Map<String, String> requestPara = new TreeMap<String, String>();

        requestPara.put("app_key", AppInfoUtil.getAppKey(context));
        requestPara.put("t", String.valueOf(System.currentTimeMillis()));

        String user_id = CurrentUser.getQid();
        // user_id is left out entirely when the id is null or empty, so in that case the signature
        // covers only app_key and t.
        if (user_id != null && user_id.length() > 0) {
            requestPara.put("user_id", user_id);
        }

        String url = "https://mgame.sdk.example/feedback/my_list.json?"
                + AppInfoUtil.signParams(requestPara, AppInfoUtil.getSignSecret(context));

        requester.setCookies(CurrentUser.getCookieArray());
        return requester.get(url);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestData((String[]) params);
    }
}
