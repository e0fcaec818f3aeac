/*
 * Every level method and alias calls write, which joins the parts and sends them to Log.println at
 * its level. isDebug is separate: write never consults it, so lines are logged in any build.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.core.util.AppContextHolder;

/**
 * The SDK's one logger. Messages are the parts joined; a Throwable as the last part is logged with
 * its stack trace.
 */
public class DebugLog {

    /** True when the app is built debuggable. */
    public static boolean isDebug() {
        Context context = AppContextHolder.getAppContext();
        // False while AppContextHolder returns no context.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void verbose(String tag, Object... parts) {
        write(Log.VERBOSE, tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        write(Log.DEBUG, tag, parts);
    }

    public static void d(String tag, Object... parts) {
        write(Log.DEBUG, tag, parts);
    }

    public static void log(String tag, Object... parts) {
        write(Log.DEBUG, tag, parts);
    }

    public static void info(String tag, Object... parts) {
        write(Log.INFO, tag, parts);
    }

    public static void logInfo(String tag, Object... parts) {
        write(Log.INFO, tag, parts);
    }

    public static void warn(String tag, Object... parts) {
        write(Log.WARN, tag, parts);
    }

    public static void error(String tag, Object... parts) {
        write(Log.ERROR, tag, parts);
    }

    public static void e(String tag, Object... parts) {
        write(Log.ERROR, tag, parts);
    }

    public static void logError(String tag, Object... parts) {
        write(Log.ERROR, tag, parts);
    }

    private static void write(int priority, String tag, Object... parts) {
        StringBuilder text = new StringBuilder();
        Throwable thrown = null;
        if (parts != null) {
            // Parts are joined with no separator, and a null part appends "null". Only the last
            // part is taken as a Throwable; one elsewhere is appended by its toString. For
            // example, ("x", 3, ex) logs "x3", a newline, then the stack trace.
            for (int i = 0; i < parts.length; i++) {
                if (i == parts.length - 1 && parts[i] instanceof Throwable) {
                    thrown = (Throwable) parts[i];
                } else {
                    text.append(parts[i]);
                }
            }
        }
        if (thrown != null) {
            text.append('\n').append(Log.getStackTraceString(thrown));
        }
        // A null tag is passed as an empty tag.
        Log.println(priority, tag == null ? "" : tag, text.toString());
    }
}
