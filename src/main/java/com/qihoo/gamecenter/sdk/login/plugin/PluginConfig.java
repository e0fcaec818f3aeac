package com.qihoo.gamecenter.sdk.login.plugin;

import android.content.Context;

import com.core.util.AppContextHolder;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

/** The app key and id from the manifest, read once when the login plug-in first needs them. */
public class PluginConfig {
    public static final String APP_KEY;
    public static final String APP_ID;

    static {
        Context context = AppContextHolder.getAppContext();
        APP_KEY = context == null ? "" : AppInfoUtil.getAppKey(context);
        APP_ID = context == null ? "" : AppInfoUtil.getAppId(context);
    }
}
