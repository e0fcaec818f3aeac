/*
 * Builds the login or authorization URL and fetches it on a new worker thread through
 * PluginHttpClient. It stores any access and refresh token found in the body, then reports to the
 * listener through a handler on the main looper. Type-4 logins send a saved QT value as cookies
 * instead of credentials. The token is stored before the listener is posted, so listener code
 * already sees it in LoginState. The service login path makes no request at all.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.account.model.Account;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;
import com.qihoo.gamecenter.sdk.login.plugin.listener.LoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.listener.ServiceLoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.request.LoginUtils;
import com.qihoo.gamecenter.sdk.login.plugin.storage.PrefStore;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;

import org.json.JSONObject;

/**
 * Runs the user-centre calls off the main thread and answers the listener on the main thread:
 * onError first when the request itself failed, then onLoginResult with the body (null when none).
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    /**
     * One handler is shared by every call; because it is bound to the main looper, it posts to the
     * main thread whichever thread loads the class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void login(final Context context, Intent intent, LoginParams params, LoginListener listener, boolean cancelable) {
        String url;
        String[] cookies = null;
        // Type 4 is the automatic login: the URL names the user and the request carries the QT
        // value split into cookies. Every other type builds its URL from the params and the
        // intent.
        if (params.getLoginType() == 4) {
            url = LoginUtils.getAutoLoginByQTUrl(context, params.getUsername());
            cookies = CurrentUser.splitCookies(params.getQt());
        } else {
            url = LoginUtils.getLoginUrl(context, params, intent);
        }
        // This is recorded before the request starts, so getOauth2LoginType reflects this login
        // while it is still in flight or after it fails.
        LoginParams.setOauth2LoginType(params.getLoginType());
        send(context, url, cookies, listener);
    }

    public static void authorize(Context context, Intent intent, LoginParams params, LoginListener listener, boolean cancelable) {
        send(context, LoginUtils.getAuthUrl(context, params, intent), null, listener);
    }

    /** The phone-assistant app that serves this login is not on this device: it answers -8. */
    public static void serviceLogin(final Context context, Intent intent, LoginParams params, Account account, final ServiceLoginListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginResult("{\"errno\":-8,\"errmsg\":\"login service not available\"}", context);
            }
        });
    }

    private static void send(final Context context, final String url, final String[] cookies, final LoginListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject result;
                // An empty URL is answered locally with error_code 6 and takes the same failure
                // path as a network error.
                if (TextUtils.isEmpty(url)) {
                    result = new JSONObject();
                    try {
                        result.put("error_code", 6);
                        result.put("error_msg", "no login url");
                    } catch (Exception ignored) {
                    }
                } else {
                    result = PluginHttpClient.execute(context, url, cookies, false, null);
                }
                // Only error_code 0 gives a body; any other code, or a missing content field,
                // leaves body null, and the listener then gets onError followed by
                // onLoginResult(null).
                final String body = result.optInt("error_code", -1) == 0 ? result.optString("content", null) : null;
                // This runs on the worker thread before the post, so the token is in place when
                // the listener runs.
                keepToken(context, body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (body == null) {
                            listener.onError(result, context);
                        }
                        listener.onLoginResult(body, context);
                    }
                });
            }
        }).start();
    }

    /** Keeps the access token an answer carries (directly, or in a login's user.qoauth_token). */
    private static void keepToken(Context context, String body) {
        // A null or non-JSON body makes the JSONObject constructor throw; the catch only logs, so
        // a failed answer stores nothing.
        try {
            JSONObject json = new JSONObject(body);
            JSONObject user = json.optJSONObject("user");
            if (user != null && user.has("qoauth_token")) {
                // In a login answer the token fields sit in the user object's qoauth_token, which
                // is itself a JSON string and is parsed again.
                json = new JSONObject(user.getString("qoauth_token"));
            }
            String token = json.optString("access_token", "");
            if (!TextUtils.isEmpty(token)) {
                LoginState.setToken(token);
                LoginState.setRefreshToken(json.optString("refresh_token", ""));
                // PrefStore.put takes the value first, so this keeps the refresh token under the
                // access token as key.
                PrefStore.getInstance(context).put(json.optString("refresh_token", ""), token);
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "no token in answer");
        }
    }
}
