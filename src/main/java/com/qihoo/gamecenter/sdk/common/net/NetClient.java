/*
 * getInstance and request both make new objects every time. Each blocking GET gets a fresh
 * OkHttpExecuter from the stored context, so no executer state carries over between calls.
 */
package com.qihoo.gamecenter.sdk.common.net;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;

/**
 * Blocking GETs through OkHttpExecuter, answered with the result envelope.
 */
public class NetClient {
    private final Context context;

    private NetClient(Context context) {
        this.context = context;
    }

    public static NetClient getInstance(Context context) {
        return new NetClient(context);
    }

    public String request(String url) {
        return new OkHttpExecuter(context).syncGet(url, null);
    }
}
