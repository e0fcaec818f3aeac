/*
 * Shows a push message as a system notification and reports the outcome to the host's callback.
 * dispatch posts at once, on the calling thread, unless the push type code is 2; then it first
 * downloads the picture on a new thread and posts from there, so callbacks may arrive off the main
 * thread. post turns a missing picture into a failure report (code 5), and otherwise builds and
 * shows the notification and reports code 2.
 */
package com.qihoo.gamecenter.gamepush.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.gamecenter.gamepush.notification.model.PushMessage;
import com.qihoo.gamecenter.sdk.common.ResultDispatcher;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class PushDispatcher {

    private static final String CHANNEL_ID = "game_push";

    private static PushDispatcher instance;

    public static synchronized PushDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new PushDispatcher();
        }
        return instance;
    }

    public void dispatch(final Context context, final PushMessage msg, final ResultDispatcher.Callback callback) {
        if (msg.getPushTypeCode() != 2) {
            post(context, msg, null, callback);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                try {
                    // Any failure, from an empty or malformed URL to a dropped connection, leaves
                    // image null; decodeStream also returns null for bytes that are not a picture.
                    InputStream in = new URL(msg.getPureImage()).openStream();
                    try {
                        image = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    image = null;
                }
                post(context, msg, image, callback);
            }
        }).start();
    }

    /**
     * params carries push_sdk_id and pushtype in both reports, plus errmsg on failure.
     */
    private void post(Context context, PushMessage msg, Bitmap image, ResultDispatcher.Callback callback) {
        HashMap params = new HashMap();
        params.put("push_sdk_id", msg.getSdkId());
        params.put("pushtype", msg.getPushType());
        if (msg.getPushTypeCode() == 2 && image == null) {
            params.put("errmsg", "Pure_image load failed");
            callback.report(context, msg.getSdkId(), 5L, params);
            callback.reportEvent(context, "360pushsdk_prefix_showed_failed", params);
            return;
        }
        Context appContext = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel, so it is created on each post, with the
        // app's label as its name.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(appContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appContext);
        }
        int icon = appContext.getApplicationInfo().icon;
        // An application icon of 0 means none is set, so a system chat drawable is used; an empty
        // title falls back to the app label. Sticky pushes are ongoing and are not cancelled on
        // tap.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(TextUtils.isEmpty(msg.getTitle())
                        ? appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()) : msg.getTitle())
                .setContentText(msg.getContent())
                .setOngoing(msg.isSticky())
                .setAutoCancel(!msg.isSticky());
        if (image != null) {
            builder.setLargeIcon(image).setStyle(new Notification.BigPictureStyle().bigPicture(image));
        }
        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (launch != null) {
            // The sdkId's hashCode is both the request code and, below, the notification id, so a
            // second push with the same sdkId replaces the first; FLAG_UPDATE_CURRENT refreshes
            // its intent.
            builder.setContentIntent(PendingIntent.getActivity(appContext, msg.getSdkId().hashCode(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(msg.getSdkId().hashCode(), builder.build());
        callback.report(context, msg.getSdkId(), 2L, params);
        callback.reportEvent(context, "360pushsdk_prefix_showed", params);
    }
}
