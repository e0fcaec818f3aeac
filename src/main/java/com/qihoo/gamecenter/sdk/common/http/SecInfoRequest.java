package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the user centre for the account's secure phone and email (answer fields errno, secmobile,
 * secemail), with the login cookies, on a worker thread; the callback runs on the main thread.
 */
public class SecInfoRequest {
    private final Context context;

    public SecInfoRequest(Context context) {
        this.context = context;
    }

    public void request(final HttpCallback callback, String username) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "UserIntf.getSecInfo");
        params.put("username", username == null ? "" : username);
        params.put("des", "0");
        final String url = UrlBuilder.build(params, AppInfoUtil.getAppId(context));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String answer = new OkHttpExecuter(context).syncGet(url, null);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handleResponse(answer, context);
                    }
                });
            }
        }).start();
    }
}
