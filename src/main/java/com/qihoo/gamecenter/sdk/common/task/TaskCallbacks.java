/*
 * Subclasses supply the URL and either a form map, sent as a POST, or a query string, sent as a
 * GET. doInBackground sends it through a new OkHttpExecuter, unpacks the result envelope and
 * passes the parsed content to parseResult. The code and message wait in fields until
 * onPostExecute hands them, with the result, to the callback. Each hook chain can be overridden at
 * any level. By default both chains give null, which ends as "params error".
 */
package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the signed pay requests: the subclass builds the form (or the query) and parses the
 * reply; the answer reaches the callback on the main thread.
 */
public abstract class TaskCallbacks extends AsyncTask<String, Void, Object> {

    public interface ResultCallback<T> {
        void onResult(int what, String msg, T result);
    }

    protected String encryptKey;
    protected String cryptKey;

    private final Context context;
    private final ResultCallback callback;
    /**
     * Stays -1 unless the envelope supplies a code, so any failure before parsing reports -1.
     */
    private int what = -1;
    private String msg;

    /**
     * mainThread is not read. The callback is always called from onPostExecute.
     */
    public TaskCallbacks(Context context, ResultCallback callback, boolean mainThread) {
        this.context = context;
        this.callback = callback;
    }

    protected abstract String getUrl();

    /**
     * Gives null for a null array or an out-of-range index instead of throwing. For example,
     * getParam(2, "a", "b") is null.
     */
    protected String getParam(int i, String... params) {
        return params != null && i >= 0 && i < params.length ? params[i] : null;
    }

    protected Map getPostParams(Context context, String... params) {
        return buildRequestParams(context, params);
    }

    protected Map buildRequestParams(Context context, String... params) {
        return createParams(context, params);
    }

    protected Map createParams(Context context, String... params) {
        return null;
    }

    protected String getGetParams(Context context, String... params) {
        return buildRequestBody(context, params);
    }

    protected String buildRequestBody(Context context, String... params) {
        return buildPlainParams(context, params);
    }

    protected String buildPlainParams(Context context, String... params) {
        return null;
    }

    protected Object parseResult(JSONObject json) {
        return handleResponse(json);
    }

    protected Object handleResponse(JSONObject json) {
        return json;
    }

    protected boolean isPostRequest() {
        return false;
    }

    protected boolean needEncrypt() {
        return false;
    }

    protected boolean isEncrypted() {
        return false;
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            Map form = getPostParams(context, params);
            // The form takes precedence: a query is built only when the form hooks return null.
            String query = form == null ? getGetParams(context, params) : null;
            if (form == null && query == null) {
                msg = "params error";
                return null;
            }
            // A null or empty encryptKey falls back to cryptKey, which may itself be null.
            String key = !TextUtils.isEmpty(encryptKey) ? encryptKey : cryptKey;
            OkHttpExecuter http = new OkHttpExecuter(context);
            String reply = form != null ? http.syncPost(getUrl(), form, key) : http.syncGet(getUrl() + "?" + query, key);
            // A reply that is not JSON makes this throw and lands in the catch with code -1.
            JSONObject wrapper = new JSONObject(reply);
            what = wrapper.optInt("error_code", -1);
            msg = wrapper.optString("error_msg");
            String content = wrapper.optString("content");
            // Only code 0 with non-empty content reaches parseResult.
            // {"error_code":0,"content":{"a":1}} gives parseResult({"a":1}), because optString
            // turns an object value into its JSON text. Code 0 with no content yields a null
            // result with what 0.
            if (what == 0 && !TextUtils.isEmpty(content)) {
                return parseResult(new JSONObject(content));
            }
        } catch (Throwable e) {
            DebugLog.error("TaskCallbacks", getClass().getSimpleName(), " failed: ", e.toString());
            what = -1;
            msg = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // With no callback the result is dropped.
        if (callback != null) {
            callback.onResult(what, msg, result);
        }
    }
}
