package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;

import org.apache.http.message.BasicNameValuePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests through its own OkHttpExecuter, answered with the result envelope (error_code,
 * error_msg, content). Pairs with empty values are not sent.
 */
public class HttpRequester {
    private final OkHttpExecuter executer;

    private HttpRequester(Context context) {
        executer = new OkHttpExecuter(context);
    }

    public static HttpRequester getInstance(Context context) {
        return new HttpRequester(context);
    }

    public void setCookies(String[] cookies) {
        executer.setCookies(cookies);
    }

    public String get(String url) {
        return executer.syncGet(url, null);
    }

    public String post(String url, List<BasicNameValuePair> params) {
        return post(params, url, null);
    }

    /**
     * With a key, the answer's content is DES-decrypted with it.
     */
    public String post(List<BasicNameValuePair> params, String url, String decryptKey) {
        Map<String, String> form = new HashMap<>();
        for (BasicNameValuePair pair : params) {
            form.put(pair.getName(), pair.getValue());
        }
        return executer.syncPost(url, form, decryptKey);
    }
}
