package com.qihoo.gamecenter.sdk.suspend.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The login-result broadcast: the login flow sends ACTION_LOGIN_RESULT with the extras
 * "login_success" (boolean) and "packagename" (the sending app); the floating icon listens.
 */
public class PersonalManager {
    public static final String ACTION_LOGIN_RESULT = "com.qihoo.gamecenter.sdk.action.LOGIN_RESULT";

    public static void register(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ACTION_LOGIN_RESULT));
    }

    /** Tells the listeners how a login ended; the sender is this app. */
    public static void sendLoginResult(Context context, boolean success) {
        Intent intent = new Intent(ACTION_LOGIN_RESULT);
        intent.putExtra("login_success", success);
        intent.putExtra("packagename", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** A receiver that was never registered is no fault here. */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
