/*
 * Holds one process-wide Context. On first read it is filled lazily from ContextProvider under a
 * class lock, unless setAppContext supplied one earlier; setAppContext can replace it at any time.
 */
package com.core.util;

import android.content.Context;

import com.core.util.runtime.ContextProvider;

public class AppContextHolder {
    private static Context appContext;

    public static Context getAppContext() {
        if (appContext != null) {
            return appContext;
        }
        synchronized (AppContextHolder.class) {
            if (appContext == null) {
                appContext = ContextProvider.getContext();
            }
            return appContext;
        }

    }

    public static void setAppContext(Context context) {
        synchronized (AppContextHolder.class) {
            appContext = context;
            return;
        }
    }
}
