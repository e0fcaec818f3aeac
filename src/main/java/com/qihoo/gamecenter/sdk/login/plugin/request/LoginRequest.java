/*
 * Base class for a login request run on behalf of a LoginHost. Subclasses supply doLogin and
 * finishLogin, and startLogin runs an authorization step whose JSON string is turned into a result
 * keyed by errno. Every outcome ends in notifyLogin, which does three things in order: it hands
 * the result to an unfinished callback, reports to PersonalManager whether errno is 0, and calls
 * finishLogin. deliverResult can hold a success back on a Handler until 3000 ms after startTime,
 * and notifyLoginFail makes sure a failure carries an errno. setHost must come before doLogin or
 * startLogin, because both dereference host.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.account.model.Account;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.listener.LoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginManager;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginParams;
import com.qihoo.gamecenter.sdk.suspend.personal.PersonalManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginRequest {

    /**
     * 开始登录的时间，小于等于0时不延迟通知结果
     */
    private long startTime;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the request, and the delayed notifyLogin runs there.
     */
    private Handler handler = new Handler();
    protected LoginParams loginParams;
    /**
     * Null until setHost. notifyLogin checks for null, but startLogin and showAuthResult use it
     * directly.
     */
    protected LoginHost host = null;
    /**
     * Read when the result arrives, not when the login starts, so setCallback also affects a
     * delivery that deliverResult has already delayed.
     */
    protected LoginCallback callback;

    /**
     * Provides the Context and Intent passed to LoginManager, and receives the request's side
     * effects: retry and failed flags, account changes, cancelability, dismissal and fallback
     * relogin.
     */
    public interface LoginHost {
        void dismiss();
        Context getContext();
        Intent getIntent();
        void setRetry(boolean retry);
        void markLoginFailed(boolean failed);
        void setAccount(Account account);
        Account getAccount();
        void setCancelable(boolean cancelable);
        /**
         * Receives the same callback and the LoginParams after setLoginType has changed them, so a
         * fallback login reports to the original caller.
         */
        void relogin(LoginCallback callback, LoginParams params, boolean needToast, boolean retry, boolean cancelable);
    }

    public LoginRequest(long startTime, LoginParams loginParams, LoginCallback callback) {
        this.startTime = startTime;
        this.loginParams = loginParams;
        this.callback = callback;
    }

    public void setCallback(LoginCallback callback) {
		this.callback = callback;
	}

    public void setHost(LoginHost host) {
        this.host = host;
    }

    /**
     * 展现授权登录结果
     *
     * @param result 授权登录结果
     */
    private void showAuthResult(String result) {
        // obj stays null both for a null result and for text that fails to parse, and both cases
        // reach the final else toast.
        JSONObject obj = null;
        if (result != null) {
            try {
                obj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (obj != null) {
            // The keys are tested in the same order as in handleAuthResult (access_token,
            // error_code, errno, then anything else), so the toast matches the result that gets
            // delivered.
            if (obj.has("access_token")) {
                ToastUtil.show(host.getContext(), "授权登录成功", true, "", true, false, true);
            } else if (obj.has("error_code")) {
                String errno = "";
                String errorMsg = "";
                try {
                    errno = obj.getString("error_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // optString yields "" when "error" is absent, so the toast still shows the errno
                // part.
                errorMsg = obj.optString("error", "");
                ToastUtil.show(host.getContext(), "授权登录失败", true, "errno:" + errno + ",errmsg:" + errorMsg, false, false, true);
            } else if (obj.has("errno")) {
                String errno = "";
                try {
                    errno = obj.getString("errno");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtil.show(host.getContext(), "授权登录失败", true, "" + errno, false, false, true);
            } else {
                ToastUtil.show(host.getContext(), "授权登录失败", true, "" + obj, false, false, true);
            }
        } else {
            ToastUtil.show(host.getContext(), "授权登录失败", true, "授权结果为null", false, false, true);
        }
    }

	/**
	 * Builds the fallback failure: isQt true gives inner_errno 4005, false gives 4003, each with
	 * its own message. The object has no errno key, so notifyLoginFail adds errno -1.
	 */
	protected JSONObject buildInnerError(boolean isQt) {
        int errno = isQt ? 4005 : 4003;
        String errmsg = isQt ? "login get qt failed!" : "login get token failed!";
		JSONObject err = null;
		try {
			err = new JSONObject();
			err.put("inner_errno", errno);
			err.put("inner_errmsg", errmsg);
		} catch (Exception e) {
		}
		return err;
	}

    /**
     * 登录结束时调用
     */
    protected abstract void finishLogin();

    /**
     * Example: with startTime 10000 and a current time of 11200, pastedTime is 1200 and lefttime
     * is 1800, so the notification is posted 1800 ms later. If pastedTime is 3000 or more, or not
     * positive, the result is sent at once.
     */
    protected void deliverResult(final JSONObject result) {
        // 距开始登录不足3秒时，延迟到满3秒再通知结果
        if (startTime > 0) {
            long pastedTime = System.currentTimeMillis() - startTime;
            DebugLog.log("LoginReq", "pastedTime=" + pastedTime);
            long lefttime = 3000L - pastedTime;
            if (pastedTime > 0 && lefttime > 0) {
                // When this runs later, notifyLogin reads callback and host as they are at that
                // moment.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        notifyLogin(result);
                    }
                }, lefttime);
                DebugLog.log("LoginReq", "lefttime=" + lefttime);
                return;
            }
        }

        notifyLogin(result);
    }

    public abstract void doLogin(boolean needToast, boolean cancelable);

	/**
	 * Mutates the object it is given. An existing errno is kept whatever its value. A result
	 * without one gets -1, and null becomes {errno:-1, errmsg:"no data"}.
	 */
	protected void notifyLoginFail(JSONObject result) {
		if (result != null && !result.has("errno")) {
			try {
				result.put("errno", -1);
			} catch (JSONException e) {
				DebugLog.error("LoginReq", "notifyLoginFail error!", e);
			}
		} else if (result == null) {
			result = new JSONObject();
			try {
				result.put("errno", -1);
				result.put("errmsg", "no data");
			} catch (JSONException e) {
				DebugLog.error("LoginReq", "notifyLoginFail error!", e);
			}
		}

        // Failures go straight to notifyLogin and never get deliverResult's minimum delay.
        notifyLogin(result);
	}

    /**
     * Shows the start toast and hands loginParams to LoginManager.authorize. The outcome comes
     * back through the listener below.
     */
    public void startLogin(final boolean cancelable) {
        ToastUtil.show(host.getContext(), "授权登录开始" , false, "", false, false, true);
        LoginManager.authorize(host.getContext(), host.getIntent(), loginParams, new LoginListener() {

            // Maps the result to one outcome. access_token gives an errno 0 wrapper with data and
            // server_code via deliverResult. error_code is converted into errno and errmsg. A
            // result with errno passes through unchanged. Anything else becomes inner error 4003.
            private void handleAuthResult(String result) {
                showAuthResult(result);

                boolean errOccur = false;
                if (!TextUtils.isEmpty(result)) {
                    DebugLog.log("LoginReq", "LoginReqToSdk auth result length=" + result.length());
                    try {
                        DebugLog.log("LoginReq", "auth resultJson length=" + result.length());
                        JSONObject resultJson = new JSONObject(result);
                        String serverCode = resultJson.optString("server_code", "");
                        if (resultJson.has("access_token")) {
                            JSONObject json = new JSONObject();
                            json.put("errno", 0);
                            json.put("data", resultJson);
                            json.put("server_code", serverCode);
                            deliverResult(json);
                        } else if (resultJson.has("error_code")) {

                            JSONObject error = new JSONObject();
                            String err = resultJson.getString("error_code");
                            String errmsg = resultJson.optString("error", "");
                            // Integer.valueOf throws on a non-numeric code such as "abc". The
                            // catch below turns that into inner error 4003.
                            error.put("errno", Integer.valueOf(err));
                            error.put("errmsg", errmsg);
                            error.put("server_code", serverCode);
                            notifyLoginFail(error);
                        } else if (resultJson.has("errno")) {
                            notifyLoginFail(resultJson);
                        } else {
                            errOccur = true;
                        }
                    } catch (Exception e) {
                        DebugLog.error("LoginReq", "handle Token Result error!", e);
                        errOccur = true;
                    }
                } else {
                    errOccur = true;
                    // Only an empty result marks the host as failed; a parse failure does not.
                    host.markLoginFailed(true);
                }

                if (errOccur) {
                    DebugLog.log("LoginReq","auth failed!");
                    JSONObject errorObj = buildInnerError(false);
                    notifyLoginFail(errorObj);
                }
            }

            @Override
            public void onLoginResult(String msg, Context context) {
                // getResult is read only after the superclass handler has run.
                super.onLoginResult(msg, context);
                handleAuthResult(getResult());
            }

        }, cancelable);
    }

    /**
     * Runs for success and failure alike. The callback is skipped if it is null or already
     * finished, but the PersonalManager report and finishLogin still run. Success means errno
     * reads as int 0, and a missing errno counts as -1.
     */
    protected void notifyLogin(JSONObject result) {
        if (callback != null && !callback.isFinished()) {
            DebugLog.log("LoginReq", "notifyLogin errno=" + (result != null ? result.optString("errno")
                    : "null"));
            callback.onResult(result);
        }
        if (host != null) {
            PersonalManager.sendLoginResult(host.getContext(), result != null && result.optInt("errno", -1) == 0);
        }
        finishLogin();
    }
}
