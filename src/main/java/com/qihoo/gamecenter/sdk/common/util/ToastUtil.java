package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows toasts on the main thread from any thread.
 */
public class ToastUtil {

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        show(context, msg, duration, -1);
    }

    /** A gravity of -1 keeps the system's place. */
    public static void show(final Context context, final String msg, final int duration, final int gravity) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, msg, duration);
                if (gravity != -1) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * A progress toast: shown when it is important, or when it is not for debug builds only, or in
     * a debug build. The detail, if any, follows the message.
     */
    public static void show(Context context, String msg, boolean important, String detail,
                            boolean longTime, boolean top, boolean debugOnly) {
        if (!important && debugOnly && !DebugLog.isDebug()) {
            return;
        }
        String text = TextUtils.isEmpty(detail) ? msg : msg + " " + detail;
        show(context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT,
                top ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : -1);
    }
}
