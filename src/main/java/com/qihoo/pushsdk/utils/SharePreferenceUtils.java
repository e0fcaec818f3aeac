/*
 * Singleton over the private "push_sdk" preferences file, read for the open-API flag.
 */
package com.qihoo.pushsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtils {

    private static final String PREFS_NAME = "push_sdk";

    private static final String KEY_SUPPORT_OPEN_API = "support_open_api";

    private static SharePreferenceUtils instance;

    private final SharedPreferences prefs;

    private SharePreferenceUtils(Context context) {
        // The application context avoids holding whichever activity asked first; later calls reuse
        // this instance and ignore their context.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferenceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SharePreferenceUtils(context);
        }
        return instance;
    }

    public boolean getSupportOpenApi() {
        // True until the key has been written.
        return prefs.getBoolean(KEY_SUPPORT_OPEN_API, true);
    }
}
