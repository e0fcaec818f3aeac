/*
 * Routes push SDK debug, info and error logs to the game SDK's DebugLog under the given tag.
 */
package com.qihoo.pushsdk.utils;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;

public class LogUtils {

    public static void d(String tag, String msg) {
        DebugLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        DebugLog.info(tag, msg);
    }

    public static void e(String tag, String msg) {
        DebugLog.e(tag, msg);
    }
}
