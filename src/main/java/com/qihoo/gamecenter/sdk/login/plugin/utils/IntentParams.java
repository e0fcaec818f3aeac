/*
 * Each getter reads one string extra and uses it only when it is non-empty. Otherwise it answers a
 * default: https for the protocol, the app key for the client id, the app's channel, and the
 * device id for the user id.
 */
package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

/**
 * Login settings a caller may put into the intent; each falls back to the app's own config. The
 * intent may be null.
 */
public class IntentParams {
    /**
     * This guards against a null intent so every getter can call it directly; a missing extra also
     * gives null.
     */
    private static String extra(Intent intent, String name) {
        return intent == null ? null : intent.getStringExtra(name);
    }

    public static String getProtocol(Intent intent) {
        String protocol = extra(intent, "protocol");
        return TextUtils.isEmpty(protocol) ? "https" : protocol;
    }

    public static String getClientId(Context context, Intent intent) {
        String clientId = extra(intent, "client_id");
        return TextUtils.isEmpty(clientId) ? AppInfoUtil.getAppKey(context) : clientId;
    }

    public static String getDChannel(Context context, Intent intent) {
        String channel = extra(intent, "DChannel");
        return TextUtils.isEmpty(channel) ? AppInfoUtil.getChannel(context) : channel;
    }

    public static String getQiUId(Context context, Intent intent) {
        String uid = extra(intent, "QiUId");
        return TextUtils.isEmpty(uid) ? LoginModuleUtils.getDeviceId(context) : uid;
    }
}
