package com.core.util;

import android.content.Context;

public class AppPaths {

    /** The app's own data directory. */
    public static String getBaseDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }
}
