package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

/** The app id a request is sent for: the app's own, from its manifest. */
public class AppIdResolver {

    public static String resolveAppId(Context context, Intent intent) {
        return AppInfoUtil.getAppId(context);
    }
}
