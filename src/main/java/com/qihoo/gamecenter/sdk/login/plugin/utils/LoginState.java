/*
 * Every method is static, and the single instance holds no state of its own. The two qid getters
 * answer the same value, as do getToken and getAccessToken. Only the refresh token lives here, in
 * memory, so it is gone when the process ends.
 */
package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;

/**
 * The logged-in user's qid and tokens. The qid and the access token are kept in CurrentUser,
 * where the pay tasks read them.
 */
public class LoginState {
    private static final LoginState instance = new LoginState();
    /**
     * Volatile because LoginManager sets it from its worker thread while other threads may read
     * it; it is null until a login answer carries a token.
     */
    private static volatile String refreshToken;

    public static LoginState getInstance() {
        return instance;
    }

    public static void saveQid(Context context, String newQid) {
        CurrentUser.setQid(newQid);
    }

    public static String getQid() {
        return CurrentUser.getQid();
    }

    public static String getQihooId() {
        return CurrentUser.getQid();
    }

    public static String getToken() {
        return CurrentUser.getAccessToken();
    }

    public static String getAccessToken() {
        return CurrentUser.getAccessToken();
    }

    public static void setToken(String accessToken) {
        CurrentUser.setAccessToken(accessToken);
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static void setRefreshToken(String newRefreshToken) {
        refreshToken = newRefreshToken;
    }
}
