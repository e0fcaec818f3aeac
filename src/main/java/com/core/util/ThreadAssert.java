/*
 * Debug-only assertions. When DebugLog.isDebug() is true, a failed check logs an error with a
 * stack trace and throws RuntimeException. Otherwise every check returns silently.
 */
package com.core.util;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;

public class ThreadAssert {
    public static void assertThread(long threadId, String message) {
        if (DebugLog.isDebug()) {
            if (ThreadUtils.getCurrentThreadId() != threadId) {
                DebugLog.e("appstore error", "safeCheckThread ", new RuntimeException());
                throw new RuntimeException("com.example.appstore assert " + message);
            }
        }
    }

    public static void assertCurrentThread(String message) {
        // Compares the current thread id with the main thread id, so it fails when called off the
        // main thread.
        assertThread(ThreadUtils.getMainThreadId(), message);
    }

    public static void assertCondition(boolean condition) {
        if (!condition) {
            if (DebugLog.isDebug()) {
                DebugLog.e("appstore error", "safeCheck ", new RuntimeException());
                throw new RuntimeException("com.example.appstore assert ");
            }
        }
    }

    /**
     * Behaves like assertCondition but appends message to the exception text.
     */
    public static void assertConditionWithMessage(boolean condition, String message) {
        if (!condition) {
            if (DebugLog.isDebug()) {
                DebugLog.e("appstore error", "safeCheck ", new RuntimeException());
                throw new RuntimeException("com.example.appstore assert  " + message);
            }
        }
    }
}
