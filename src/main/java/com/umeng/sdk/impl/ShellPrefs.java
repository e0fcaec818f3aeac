/*
 * Reads and writes long or int values in one private preferences file opened through
 * BaseApplication.app. The runtime type of the value or default picks the typed getter or setter,
 * and anything not a Long is cast to Integer, so callers must pass a Long or an Integer.
 */
package com.umeng.sdk.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app shell's preferences, long or int by the value or default given.
 */
public class ShellPrefs {
    static final String FILE = "app_shell";

    private static SharedPreferences prefs() {
        return BaseApplication.app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Object get(String key, Object def) {
        SharedPreferences p = prefs();
        if (def instanceof Long) {
            return p.getLong(key, (Long) def);
        }
        return p.getInt(key, (Integer) def);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor e = prefs().edit();
        if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else {
            e.putInt(key, (Integer) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        e.apply();
    }
}
