/*
 * Writes debug and error lines to the Android log under one shared tag.
 */
package com.umeng.sdk.impl;

import android.util.Log;

/**
 * The app shell's log.
 */
public class ShellLog {
    static final String TAG = "AppShell";

    /** Logs the calling method. */
    public static void d() {
        // Frame 1 is whoever called d(); frame 0 is d itself.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
