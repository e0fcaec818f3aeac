package com.qihoo.gamecenter.sdk.suspend.message;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;

/** Keeps the floating menu's message from the menu config. */
public class MessageStore {
    static final String KEY = "suspend_menu_message";

    public static void save(Context context, String message) {
        PrefsUtil.putString(context, KEY, message);
    }
}
