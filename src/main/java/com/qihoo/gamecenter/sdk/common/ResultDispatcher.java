package com.qihoo.gamecenter.sdk.common;

import android.content.Context;

import com.core.util.AppContextHolder;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's application context and its outlet for events and results. The SDK runs in the app's
 * own process, not as a loaded plug-in, so there is no plug-in id or version (-1).
 */
public class ResultDispatcher {

    /**
     * Receives the reports of a host that hands work (e.g. a push) to the SDK.
     */
    public interface Callback {
        void report(Context context, String sdkId, long code, HashMap params);

        void reportEvent(Context context, String eventId, HashMap params);
    }

    public static Context getContext() {
        return AppContextHolder.getAppContext();
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        EventReporter.onEvent(context != null ? context : getContext(), eventId, params);
    }

    public static void dispatch(Context context, String tag, HashMap params) {
        EventReporter.report(context != null ? context : getContext(), tag, (Map<String, String>) params);
    }

    public static int getPluginId() {
        return -1;
    }

    public static int getPluginVersion() {
        return -1;
    }
}
