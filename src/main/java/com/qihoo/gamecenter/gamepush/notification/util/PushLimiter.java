/*
 * Rate-limits pushes through private preferences: markShown stores the time for each sdkId under
 * "shown_" plus the id, and the checks compare those times with a 24-hour window.
 */
package com.qihoo.gamecenter.gamepush.notification.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PushLimiter {

    private static final String PREFS_NAME = "game_push_limiter";

    private static final String KEY_SHOWN = "shown_";

    private static final String KEY_LAST = "last_sdk_id";

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A time in the future gives a negative difference and also counts as within the window.
     */
    private static boolean within24h(long time) {
        return System.currentTimeMillis() - time < DAY;
    }

    public static boolean isShownWithin24h(Context context, String sdkId) {
        // -1 marks an id never shown. For an id shown at 10:00, a check at 09:00 the next day
        // gives true and one at 10:00 gives false.
        long time = prefs(context).getLong(KEY_SHOWN + sdkId, -1L);
        return time >= 0 && within24h(time);
    }

    public static void markShown(Context context, String sdkId) {
        prefs(context).edit()
                .putLong(KEY_SHOWN + sdkId, System.currentTimeMillis())
                .putString(KEY_LAST, sdkId)
                .apply();
    }

    public static boolean noOtherPushWithin24h(Context context, String sdkId) {
        SharedPreferences sp = prefs(context);
        String own = KEY_SHOWN + sdkId;
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_SHOWN) && !entry.getKey().equals(own)
                    && within24h((Long) entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}
