/*
 * Static wrapper around the Umeng analytics and game-level APIs. init must run first, since it
 * configures Umeng and stores the context that onEventValue passes on.
 */
package com.selbera.base;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class AnalyticsUtil {

    private static Context mContext;
    public static void init(Context context) {
        mContext = context;

        UMConfigure.init(mContext, "YOUR_UMENG_APP_KEY", "qihoo",
                UMConfigure.DEVICE_TYPE_PHONE, "");

        // Turns on encryption and turns off SDK logging; pages are then collected automatically.
        UMConfigure.setEncryptEnabled(true);

        UMConfigure.setLogEnabled(false);

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        UMConfigure.setProcessEvent(true);

        UMGameAgent.init(mContext);
    }

    public static void onEventValue(String eventId, Map<String, String> map, int value) {
        // Uses the context saved by init; map carries the event attributes and value its number.
        MobclickAgent.onEventValue(mContext, eventId, map, value);
    }

    /**
     * 关卡开始
     */
    public static void startLevel(String level) {
        UMGameAgent.startLevel(level);
    }

    /**
     * 关卡失败
     */
    public static void failLevel(String level) {
        UMGameAgent.failLevel(level);
    }

    /**
     * 关卡完成
     */
    public static void finishLevel(String level) {
        UMGameAgent.finishLevel(level);
    }
}
