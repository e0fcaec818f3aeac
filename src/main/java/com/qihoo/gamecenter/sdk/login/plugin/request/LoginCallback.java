/*
 * Receives a login request's JSON result and reports whether handling has finished.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import org.json.JSONObject;

public interface LoginCallback {
    void onResult(JSONObject result);

    boolean isFinished();
}
