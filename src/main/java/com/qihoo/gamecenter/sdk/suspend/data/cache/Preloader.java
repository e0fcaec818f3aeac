package com.qihoo.gamecenter.sdk.suspend.data.cache;

import android.content.Context;

import com.qihoo.gamecenter.sdk.suspend.data.FloatServer;

import org.json.JSONObject;

/** Fetches the float info ahead (off the main thread), so the float info request finds it ready. */
public class Preloader {
    private static JSONObject floatInfo;

    public static void preload(Context context) {
        JSONObject data = FloatServer.get(context, "info");
        synchronized (Preloader.class) {
            floatInfo = data;
        }
    }

    /** The preloaded float info, once; null when none is waiting. */
    public static synchronized JSONObject takeFloatInfo() {
        JSONObject data = floatInfo;
        floatInfo = null;
        return data;
    }
}
