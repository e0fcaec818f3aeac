package com.core.util.stat;

import com.core.util.AppContextHolder;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

/**
 * Logs the steps of an APK install and reports its error codes as events.
 */
public class InstallLogger {
    static final String TAG = "Install";

    public static void log(String msg) {
        DebugLog.d(TAG, msg);
    }

    public static void report(int code) {
        EventReporter.report(AppContextHolder.getAppContext(), "install_error",
                EventReporter.buildParam("code", String.valueOf(code)));
    }
}
