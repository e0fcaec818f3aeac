package com.qihoo.gamecenter.sdk.login.plugin.http;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.account.PluginUser;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
        String result = post ? executer.syncPost(url, new HashMap(), desKey) : executer.syncGet(url, desKey);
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

    /** POST with the file as the multipart field partName; answers the body as sent. */
    public static String requestWithFile(Context context, String url, String filePath, String partName, String desKey) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(partName, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request.Builder request = new Request.Builder().url(url).post(body);
        String cookie = PluginUser.getCookie();
        if (cookie != null && cookie.length() > 0) {
            request.header("Cookie", cookie);
        }
        try {
            Response response = new OkHttpClient().newCall(request.build()).execute();
            try {
                return response.body() == null ? null : response.body().string();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            DebugLog.error(TAG, "upload failed: " + e);
            return null;
        }
    }
}
