package com.qihoo.gamecenter.sdk.suspend.data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import org.json.JSONObject;

/**
 * The floating icon's server: its pages "info" (the float info), "menu" (the icon's menu) and
 * "menuconfig" (the menu's common config), each asked for this app. An answer is its "data" when
 * errno is 0, else null.
 */
public class FloatServer {
    static final String BASE = "https://support.vendor.example/float/";

    public interface Answer {
        void onAnswer(JSONObject data);
    }

    /** GETs the page on the calling thread; params are name, value pairs. */
    public static JSONObject get(Context context, String page, String... params) {
        Uri.Builder url = Uri.parse(BASE + page).buildUpon()
                .appendQueryParameter("appid", AppInfoUtil.getAppId(context));
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        String body = new OkHttpExecuter(context).getSimple(url.build().toString(), null);
        try {
            JSONObject json = new JSONObject(body);
            return json.optInt("errno", -1) == 0 ? json.optJSONObject("data") : null;
        } catch (Exception e) {
            DebugLog.error("FloatServer", page, " has no answer: ", body);
            return null;
        }
    }

    /** GETs the page on a thread and answers on the main thread. */
    public static void load(final Context context, final String page, final Answer answer, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                answerOnMain(answer, get(context, page, params));
            }
        }).start();
    }

    public static void answerOnMain(final Answer answer, final JSONObject data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(data);
            }
        });
    }
}
