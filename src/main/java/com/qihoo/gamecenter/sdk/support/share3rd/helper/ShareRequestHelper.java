package com.qihoo.gamecenter.sdk.support.share3rd.helper;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;

/** Runs a share request on the calling (background) thread; null when offline or when it fails. */
public class ShareRequestHelper {

    public interface ParamsSupplier {
        String getParams();
    }

    public static String performRequest(Context context, ParamsSupplier supplier) {
        if (!LoginModuleUtils.isNetworkAvailable(context)) {
            return null;
        }
        try {
            return supplier.getParams();
        } catch (Exception e) {
            DebugLog.error("ShareRequestHelper", "", e);
            return null;
        }
    }
}
