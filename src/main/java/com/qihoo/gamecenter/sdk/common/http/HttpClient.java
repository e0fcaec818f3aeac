package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.https.net.HttpResult;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;

/**
 * Form POSTs through OkHttpExecuter, answered as a parsed HttpResult.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * flag is the caller's cache wish; POST answers are never cached (OkHttpExecuter sends them
     * no-cache, no-store), so it changes nothing here.
     */
    public static HttpResult request(Context context, String url, Map params, String tag, boolean flag) {
        DebugLog.debug(TAG, "request tag=", tag, " url=", url);
        return new HttpResult(new OkHttpExecuter(context).syncPost(url, params, null));
    }

    /**
     * extra goes as request headers.
     */
    public static HttpResult requestWithExtra(Context context, String url, Map params, Map extra, String tag) {
        DebugLog.debug(TAG, "requestWithExtra tag=", tag, " url=", url);
        return new HttpResult(new OkHttpExecuter(context).postSyncWithParams(url, null, extra, params, null));
    }
}
