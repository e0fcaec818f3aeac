/*
 * Builds the URL and body on the caller's thread, then sends the request on a new thread, so
 * sendRequest returns before any answer arrives. Subclasses add common parameters by overriding
 * buildCommonParams and read the response in handleResponse. When the parser never runs, the error
 * code and message are read from the envelope that OkHttpExecuter returns.
 */
package com.qihoo.request;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.request.model.RequestCallback;
import com.qihoo.request.model.RequestResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Posts the parameters plus the common ones to url (with urlSuffixParams in its query) through
 * OkHttpExecuter on a worker thread, lets handleResponse fill the RequestResult and hands it to the
 * callback on the main thread.
 */
public class BaseRequest {
    protected boolean includePackageName = true;

    /**
     * The base version copies extra into a new map, so subclasses can add to it without changing
     * the caller's map; a null extra gives an empty map.
     */
    protected HashMap buildCommonParams(Context context, HashMap extra) {
        HashMap params = new HashMap();
        if (extra != null) {
            params.putAll(extra);
        }
        return params;
    }

    /**
     * Hook for subclasses, which read the body.
     */
    protected void handleResponse(Context context, Response response, RequestResult result) {
    }

    protected boolean sendRequest(Activity activity, String url, HashMap urlSuffixParams, HashMap params, final RequestCallback callback) {
        // False means nothing was sent and the callback will never be called; true only means the
        // worker thread started.
        if (activity == null || url == null) {
            return false;
        }
        // The worker keeps the application context, not the activity.
        final Context context = activity.getApplicationContext();
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (urlSuffixParams != null) {
            for (Object o : urlSuffixParams.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Keys and values go through String.valueOf, so a null value is sent as the text
                // null.
                uri.appendQueryParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        final String fullUrl = uri.build().toString();
        final HashMap body = buildCommonParams(context, params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RequestResult result = new RequestResult();
                // An array, so the anonymous parser can set a flag that the worker checks
                // afterwards.
                final boolean[] answered = new boolean[1];
                String envelope = new OkHttpExecuter(context).postSync(fullUrl, new OkHttpExecuter.ResponseParser() {
                    @Override
                    public String parseResponse(Response response, int code) {
                        answered[0] = true;
                        handleResponse(context, response, result);
                        return result.data;
                    }
                }, body, null);
                if (!answered[0]) {
                    try {
                        JSONObject json = new JSONObject(envelope);
                        result.errno = json.optInt("error_code", -1);
                        result.errmsg = json.optString("error_msg");
                    } catch (Exception e) {
                        // An envelope that is not JSON still leaves a failure code for the
                        // callback.
                        result.errno = -1;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        }).start();
        return true;
    }
}
