package com.qihoo.gamecenter.sdk.common;

import android.content.Context;

import java.io.File;

public class PathUtil {

    // The SDK's own folder; callers append a name to it, so it ends with a separator.
    public static String getBasePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }
}
