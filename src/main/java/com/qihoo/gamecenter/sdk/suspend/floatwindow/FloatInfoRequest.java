package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.content.Context;

import com.qihoo.gamecenter.sdk.suspend.data.FloatServer;
import com.qihoo.gamecenter.sdk.suspend.data.cache.Preloader;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.menu.IconMenuItem;

import org.json.JSONObject;

import java.util.List;

/** Gets the float info (the icon's picture and the float window's entries): the preloaded one, else from the server. */
public class FloatInfoRequest {

    public interface FloatInfoCallback {
        void onResult(FloatInfo floatInfo);
    }

    public static class FloatInfo {
        public List items;
        public String iconUrl;
    }

    /** The callback hears the float info on the main thread, or null when the server gave none. */
    public static void request(Context context, final FloatInfoCallback callback) {
        FloatServer.Answer answer = new FloatServer.Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                FloatInfo info = null;
                if (data != null) {
                    info = new FloatInfo();
                    info.iconUrl = data.optString("iconUrl");
                    info.items = IconMenuItem.listFrom(data.optJSONArray("items"));
                }
                callback.onResult(info);
            }
        };
        JSONObject preloaded = Preloader.takeFloatInfo();
        if (preloaded != null) {
            FloatServer.answerOnMain(answer, preloaded);
        } else {
            FloatServer.load(context, "info", answer);
        }
    }
}
