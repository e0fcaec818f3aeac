/*
 * Fetches the "menuconfig" page through FloatServer's background load and turns its data into a
 * MenuConfig that holds only the message text.
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import android.content.Context;

import com.qihoo.gamecenter.sdk.suspend.data.FloatServer;

import org.json.JSONObject;

/** Loads the floating menu's common config; the callback hears it on the main thread, or null. */
public class MenuConfigLoader {

    public interface Callback {
        void onLoaded(MenuConfig menuConfig);
    }

    public static class MenuConfig {
        public String message;
    }

    public static void load(Context context, final Callback callback) {
        FloatServer.load(context, "menuconfig", new FloatServer.Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                MenuConfig config = null;
                // Null data means the request failed, errno was not 0, or there was no data
                // object; the callback then gets null rather than an empty config.
                if (data != null) {
                    config = new MenuConfig();
                    config.message = data.optString("message");
                }
                callback.onLoaded(config);
            }
        });
    }
}
