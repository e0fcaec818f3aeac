/*
 * A default listener that only remembers the last message passed to onLoginResult; getResult
 * answers it, or null before any call, and onError does nothing.
 */
package com.qihoo.gamecenter.sdk.login.plugin.listener;

import android.content.Context;

import org.json.JSONObject;

public class LoginListener {
    private String result;

    public void onLoginResult(String msg, Context context) {
        result = msg;
    }

    public String getResult() {
        return result;
    }

    public void onError(JSONObject result, Context context) {
    }
}
