/*
 * Receives the service login's answer as a JSON text.
 */
package com.qihoo.gamecenter.sdk.login.plugin.listener;

import android.content.Context;

public interface ServiceLoginListener {
    void onLoginResult(String msg, Context context);
}
