package com.umeng.sdk.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app shell's preferences, typed by the value or default given.
 */
public class u {
    static final String FILE = "app_shell";

    private static SharedPreferences prefs() {
        return b_2.app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Object o(String key, Object def) {
        SharedPreferences p = prefs();
        if (def instanceof Long) {
            return p.getLong(key, (Long) def);
        } else if (def instanceof Integer) {
            return p.getInt(key, (Integer) def);
        } else if (def instanceof Boolean) {
            return p.getBoolean(key, (Boolean) def);
        } else if (def instanceof Float) {
            return p.getFloat(key, (Float) def);
        }
        return p.getString(key, (String) def);
    }

    public static void n(String key, Object value) {
        SharedPreferences.Editor e = prefs().edit();
        if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            e.putFloat(key, (Float) value);
        } else {
            e.putString(key, (String) value);
        }
        e.apply();
    }
}
