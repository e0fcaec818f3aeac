/*
 * Wraps SharedPreferences. The short forms use the private file "gamecenter_sdk", and the forms
 * with a file argument use the named file. Writes go through apply, so the value is visible to
 * reads at once and saved to disk in the background, with no failure reported to the caller.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: one file, unless a caller names its own.
 */
public class PrefsUtil {
    static final String FILE = "gamecenter_sdk";

    private static SharedPreferences prefs(Context context, String file) {
        // MODE_PRIVATE keeps the file to this app. Android reuses one instance per file name, so
        // looking it up on each call does not reload the file.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context, FILE).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context, FILE).edit().putBoolean(key, value).apply();
    }

    /**
     * The default of 0 cannot be told apart from a stored 0.
     */
    public static int getInt(Context context, String key) {
        return prefs(context, FILE).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context, FILE).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A missing key gives "", not null.
        return getString(context, key, "", FILE);
    }

    public static void putString(Context context, String key, String value) {
        putString(context, key, value, FILE);
    }

    public static String getString(Context context, String key, String def, String file) {
        return prefs(context, file).getString(key, def);
    }

    public static void putString(Context context, String key, String value, String file) {
        prefs(context, file).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long def, String file) {
        return prefs(context, file).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value, String file) {
        prefs(context, file).edit().putLong(key, value).apply();
    }
}
