package com.qihoo.gamecenter.sdk.login.plugin.http;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/** The login plug-in's HTTP calls, sent with the logged-in user's cookies. */
public class PluginHttpClient {
    private static final String TAG = "PluginHttpClient";

    /**
     * Sends the request and answers OkHttpExecuter's result: error_code (0 = the server answered),
     * error_msg and content (the body, decrypted with desKey when one is given).
     */
    public static JSONObject execute(Context context, String url, String[] cookies, boolean post, String desKey) {
        OkHttpExecuter executer = new OkHttpExecuter(context);
        executer.setCookies(cookies);
        return parse(url, post ? executer.syncPost(url, new HashMap(), desKey) : executer.syncGet(url, desKey));
    }

    private static JSONObject parse(String url, String result) {
        try {
            return new JSONObject(result);
        } catch (Exception e) {
            DebugLog.error(TAG, "bad result for " + url);
            JSONObject error = new JSONObject();
            try {
                error.put("error_code", 1);
                error.put("error_msg", String.valueOf(result));
            } catch (Exception ignored) {
            }
            return error;
        }
    }

    private static String content(JSONObject result) {
        if (result.optInt("error_code", -1) != 0) {
            return null;
        }
        return result.optString("content", null);
    }

    /** The body, or null when no answer came after the given number of tries. */
    public static String request(Context context, String url, int tries, boolean post) {
        String body = null;
        for (int i = 0; i < Math.max(1, tries) && body == null; i++) {
            body = content(execute(context, url, null, post, null));
        }
        return body;
    }

    /** GET; the answer is decrypted with desKey (a plain JSON answer is passed on as it is). */
    public static String request(Context context, String url, String desKey) {
        return content(execute(context, url, null, false, desKey));
    }

    /** POST with the file as the multipart field partName; answers the body, decrypted with desKey. */
    public static String requestWithFile(Context context, String url, String filePath, String partName, String desKey) {
        return content(parse(url, new OkHttpExecuter(context).postFile(url, partName, new File(filePath), desKey)));
    }
}
