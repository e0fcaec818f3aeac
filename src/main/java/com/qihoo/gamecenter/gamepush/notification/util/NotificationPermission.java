/*
 * Below API 24 it answers true without asking, as areNotificationsEnabled exists only from API 24;
 * otherwise a missing NotificationManager counts as disabled.
 */
package com.qihoo.gamecenter.gamepush.notification.util;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationPermission {

    public static boolean isEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }
}
