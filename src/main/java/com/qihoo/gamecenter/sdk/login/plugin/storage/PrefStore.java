package com.qihoo.gamecenter.sdk.login.plugin.storage;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;

/** Key/value pairs the login plug-in keeps, such as which user a token belongs to. */
public class PrefStore {
    private static final String FILE = "qihoo_login_pre";
    private final Context context;

    private PrefStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PrefStore getInstance(Context context) {
        return new PrefStore(context);
    }

    public String get(String key) {
        return PrefsUtil.getString(context, "kv_" + key, "", FILE);
    }

    /** Keeps value under key: get(key) answers it (the argument order of the callers). */
    public void put(String value, String key) {
        PrefsUtil.putString(context, "kv_" + key, value, FILE);
    }
}
