package com.core.util;

import android.text.TextUtils;

public class SplitUtils {

    /** The comma-separated items of a list; null for a null or empty list. */
    public static String[] split(String list) {
        if (TextUtils.isEmpty(list)) {
            return null;
        }
        return list.split(",");
    }
}
