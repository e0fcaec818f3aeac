package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.net.ErrorMessages;
import com.qihoo.gamecenter.sdk.common.net.ErrorMessages.ErrorCode;

import org.json.JSONObject;

/**
 * Answer of one request. code 0: text is the body and json its parse (null if it is not a JSON
 * object); otherwise text is the error message and json is null. A cancelled callback ignores
 * answers that come later.
 */
public abstract class HttpCallback {
    private volatile boolean cancelled;

    public abstract void onResult(int code, String text, JSONObject json);

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Takes a result envelope (error_code, error_msg, content) or a plain body.
     */
    public void handleResponse(String raw, Context context) {
        if (cancelled) {
            return;
        }
        if (TextUtils.isEmpty(raw)) {
            onResult(1, ErrorMessages.getMessage(ErrorCode.http_req_fail), null);
            return;
        }
        String body = raw;
        JSONObject json = parse(raw);
        if (json != null && json.has("error_code") && json.has("error_msg")) {
            int code = json.optInt("error_code", 1);
            if (code != 0) {
                onResult(code, json.optString("error_msg"), null);
                return;
            }
            body = json.optString("content");
            json = parse(body);
        }
        onResult(0, body, json);
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
