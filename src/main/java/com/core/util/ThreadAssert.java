package com.core.util;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;

/**
 * Every check here throws only in debug builds. In release builds they are no-ops, so callers must
 * not rely on them to stop execution.
 */
public class ThreadAssert {
    /**
     * Throws when the current thread id differs from the expected id.
     */
    public static void assertThread(long paramLong, String paramString) {
        if (DebugLog.isDebug()) {
            if (ThreadUtils.getCurrentThreadId() != paramLong) {
                DebugLog.e("appstore error", "safeCheckThread ", new RuntimeException());
                throw new RuntimeException("com.example.appstore assert " + paramString);
            }
        }
    }

    /**
     * Asserts that the caller is on the main thread.
     */
    public static void assertCurrentThread(String paramString) {
        assertThread(ThreadUtils.getMainThreadId(), paramString);
    }

    public static void assertCondition(boolean paramBoolean) {
        if (!paramBoolean) {
            if (DebugLog.isDebug()) {
                DebugLog.e("appstore error", "safeCheck ", new RuntimeException());
                throw new RuntimeException("com.example.appstore assert ");
            }
        }
    }

    public static void assertConditionWithMessage(boolean paramBoolean, String paramString) {
        if (!paramBoolean) {
            if (DebugLog.isDebug()) {
                DebugLog.e("appstore error", "safeCheck ", new RuntimeException());
                throw new RuntimeException("com.example.appstore assert  " + paramString);
            }
        }
    }
}
