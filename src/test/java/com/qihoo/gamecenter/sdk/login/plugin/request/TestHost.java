/*
 * Stands in for the login screen that login requests talk to, while also collecting the JSON
 * results delivered to it as a LoginCallback. Its static helpers clear shared user state, build
 * LoginParams and wait by polling while idling the main looper. Most host callbacks do nothing;
 * relogin starts a fresh SdkLoginRequest with this host.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.account.model.Account;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginParams;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A login screen as the requests see it: relogin starts a direct login, results are collected. */
public class TestHost implements LoginRequest.LoginHost, LoginCallback {
    /**
     * Results are kept in arrival order; first() reads only index 0.
     */
    public final List<JSONObject> results = new ArrayList<>();
    /**
     * Counts dismiss calls so tests can check how often the screen was closed.
     */
    public int dismissed;

    /**
     * The cookie and the saved qid and token are all cleared so that no earlier login can satisfy
     * a later test's assertions.
     */
    public static void resetUser() {
        CurrentUser.resetState();
        CurrentUser.clearCookie();
        LoginState.saveQid(null, null);
        LoginState.setToken(null);
    }

    public static LoginParams params(int type, String account, String password) {
        LoginParams params = new LoginParams(type, account);
        params.setPassword(password);
        return params;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about five seconds in all; it returns quietly on
        // timeout and leaves the failure to the caller's assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks posted to it, which is where the results land.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the request with this host and answers its first result. */
    public JSONObject run(LoginRequest request, boolean needToast) throws InterruptedException {
        request.setHost(this);
        request.setCallback(this);
        request.doLogin(needToast, true);
        return first();
    }

    public JSONObject first() throws InterruptedException {
        await(() -> !results.isEmpty());
        // The emptiness check is repeated because await may return on timeout with nothing
        // collected.
        return results.isEmpty() ? null : results.get(0);
    }

    public void onResult(JSONObject result) {
        results.add(result);
    }

    public boolean isFinished() {
        // Always answering false makes requests treat the screen as still open.
        return false;
    }

    public void dismiss() {
        dismissed++;
    }

    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    public Intent getIntent() {
        return new Intent();
    }

    public void setRetry(boolean retry) {
    }

    public void markLoginFailed(boolean failed) {
    }

    public void setAccount(Account account) {
    }

    public Account getAccount() {
        return new Account();
    }

    public void setCancelable(boolean cancelable) {
    }

    public void relogin(LoginCallback callback, LoginParams params, boolean needToast, boolean retry, boolean cancelable) {
        // retry is ignored; the new request reports to the callback it was given, not to this
        // host's results list.
        SdkLoginRequest request = new SdkLoginRequest(params, callback);
        request.setHost(this);
        request.doLogin(needToast, cancelable);
    }
}
