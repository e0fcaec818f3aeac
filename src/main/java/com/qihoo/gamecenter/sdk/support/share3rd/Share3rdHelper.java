package com.qihoo.gamecenter.sdk.support.share3rd;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.utils.AppIdResolver;

/** Third-party sharing after login: the share tasks need no setup beyond the app id they send. */
public class Share3rdHelper {

    public void init(Context context) {
        DebugLog.debug("Share3rdHelper", "share ready for app ", AppIdResolver.resolveAppId(context, null));
    }
}
