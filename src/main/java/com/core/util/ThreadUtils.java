/*
 * Gives the ids of the calling thread and of the main looper's thread; equal ids mean the caller
 * is on the main thread.
 */
package com.core.util;

import android.os.Looper;

public class ThreadUtils {

    public static long getCurrentThreadId() {
        return Thread.currentThread().getId();
    }

    public static long getMainThreadId() {
        return Looper.getMainLooper().getThread().getId();
    }
}
