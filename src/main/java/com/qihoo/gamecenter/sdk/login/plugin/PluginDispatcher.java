package com.qihoo.gamecenter.sdk.login.plugin;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.RealNameUtils;

/** Hands a function to the APK plug-in when it takes it, and to the SDK's ContainerActivity otherwise. */
public class PluginDispatcher {
    public void dispatch(Context context, int functionCode, Intent intent, IDispatcherCallback callback) {
        if (RealNameUtils.handlePluginRealName(context, functionCode, intent, callback)
                || RealNameUtils.handleAntiAddictionPlugin(context, functionCode, intent, callback)) {
            return;
        }
        LoginModuleUtils.invokeSdkActivity(context, intent, callback);
    }
}
