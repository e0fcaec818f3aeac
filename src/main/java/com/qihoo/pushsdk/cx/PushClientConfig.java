/*
 * Static push settings: the server choice is fixed to non-test, the SDK version is a constant, and
 * open-API support is read from shared preferences, where it defaults to true.
 */
package com.qihoo.pushsdk.cx;

import android.content.Context;

import com.qihoo.pushsdk.utils.SharePreferenceUtils;

public class PushClientConfig {

    private static final String SDK_VERSION = "1.0.0";

    public static boolean isTestServer() {
        return false;
    }

    public static boolean isSupportOpenApi(Context context) {
        return SharePreferenceUtils.getInstance(context).getSupportOpenApi();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
