// Stand-in for Umeng's analytics setup (com.umeng.commonsdk.UMConfigure): records the settings, sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static String appKey;
    public static String channel;
    public static boolean encrypt;
    public static boolean log;
    public static boolean processEvent;

    /**
     * deviceType and pushSecret are ignored here; Umeng's init uses them to choose the device kind
     * and to set up push.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static void setEncryptEnabled(boolean enabled) {
        encrypt = enabled;
    }

    public static void setLogEnabled(boolean enabled) {
        log = enabled;
    }

    public static void setProcessEvent(boolean enabled) {
        processEvent = enabled;
    }
}
