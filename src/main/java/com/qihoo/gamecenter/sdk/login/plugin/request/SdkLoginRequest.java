/*
 * Performs a direct SDK login through LoginManager.login, with the credential chosen by
 * loginParams' login type: 2 username/password, 3 token, 4 QT, 5 SMS code, as the toasts name
 * them. On errno 0 it stores qid, username and nickname. If the user object carries a qoauth_token
 * JSON with access_token, it delivers that token wrapper; otherwise it notifies the raw response.
 * Non-zero errno, unparsable text and empty text all end in notifyLoginFail, the last two as inner
 * error 4005. The constructor's -1 start time means results are never delayed.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.common.account.PluginUser;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.utils.JsonUtil;
import com.qihoo.gamecenter.sdk.login.plugin.listener.LoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginManager;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginParams;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLoginRequest extends LoginRequest {

    public SdkLoginRequest(LoginParams loginParams, LoginCallback callback) {
        // -1 makes deliverResult skip the 3000 ms minimum.
        super(-1, loginParams, callback);
    }


    @Override
    protected void finishLogin() {
        // Dismisses the host after every notifyLogin, so host must be set.
        host.dismiss();
    }

    @Override
    public void doLogin(final boolean needToast, final boolean cancelable) {
        // The toast switches have no default branch, so login types other than 2–5 show no toasts
        // at all.
        showLoginStart(loginParams);
        LoginManager.login(host.getContext(), host.getIntent(), loginParams, new LoginListener() {

            private void handleLoginResult(final Context context, final String result) {

                boolean errOccur = false;
                if (!TextUtils.isEmpty(result)) {
                    DebugLog.log("LoginReqToSdk", "LoginReqToSdk login result length=" + result.length());
                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing or non-numeric errno reads as -1 and takes the failure branch.
                        int errno = json.optInt("errno", -1);
                        if (0 == errno) {
                            JSONObject user = json.optJSONObject("user");
                            // user may be null, and qid is saved only when present.
                            if (user != null && user.has("qid")) {
                                String qid = user.getString("qid");
                                LoginState.saveQid(context, qid);
                            }
                            // Nickname falls back to username when empty. An empty value is never
                            // passed to saveUsername or saveNickname.
                            String nickname = JsonUtil.getString(user, "nickname");
                            if (TextUtils.isEmpty(nickname)) {
                                nickname = JsonUtil.getString(user, "username");
                            }
                            String username = JsonUtil.getString(user, "username");
                            if (!TextUtils.isEmpty(username)) {
                                PluginUser.saveUsername(username);
                            }
                            if (!TextUtils.isEmpty(nickname)) {
                                PluginUser.saveNickname(nickname);
                            }

                            // qoauth_token is itself a JSON string and is parsed again here. The
                            // success toast appears whenever it is non-empty, even if parsing
                            // later fails.
                            String accessTokenObj = JsonUtil.getString(user, "qoauth_token");
                            DebugLog.d("LoginReqToSdk", "accessToken empty=" + TextUtils.isEmpty(accessTokenObj));
                            if (!TextUtils.isEmpty(accessTokenObj)) {
                                showLoginSuccess(loginParams, true);
                                DebugLog.d("LoginReqToSdk", "accessTokenObj不是空");
                                try {
                                    JSONObject resultJson = new JSONObject(accessTokenObj);
                                    String serverCode = resultJson.optString("server_code", "");
                                    if (resultJson.has("access_token")) {
                                        JSONObject accessTokenJson = new JSONObject();
                                        accessTokenJson.put("errno", 0);
                                        accessTokenJson.put("data", resultJson);
                                        accessTokenJson.put("server_code", serverCode);
                                        DebugLog.d("LoginReqToSdk", "accessTokenObj不是空,通知结果");
                                        // Same shape as startLogin's success result. The return
                                        // skips notifyLogin(json) so only one result is sent.
                                        deliverResult(accessTokenJson);
                                        return;
                                    }
                                } catch (Exception e) {
                                    DebugLog.e("LoginReqToSdk", "handle s Token Result error!", e);
                                }
                            }
                            // Reached when there is no token, the token fails to parse, or it
                            // lacks access_token. The raw response has errno 0, so PersonalManager
                            // sees a success.
                            notifyLogin(json);
                        } else {
                            // Only a QT login (type 4) with a positive errno sets retry; -1 from a
                            // missing errno does not.
                            if (loginParams.getLoginType() == 4 && errno > 0) {
                                host.setRetry(true);
                            }
                            // Example: {"errmsg":"x"} with type 4 reads errno -1, sets no retry,
                            // gets errno -1 added, and shows an error toast with "-1".
                            notifyLoginFail(json);
                            // 5010 and 5011 use the warning toast, which differs from the error
                            // toast only in its third ToastUtil argument.
                            if (5010 == errno || 5011 == errno) {
                                showLoginWarning(loginParams, errno + "");
                            } else {
                                showLoginError(loginParams, errno + "");
                            }
                        }


                    } catch (JSONException e) {
                        // Catches a bad response and a failing getString for qid. Both lead to an
                        // error toast and then inner error 4005 below.
                        DebugLog.error("LoginReqToSdk", "handle login res error!", e);
                        errOccur = true;
                        showLoginError(loginParams, "handle login res error!");
                    }
                } else {
                    errOccur = true;
                    // Only an empty response marks the host as failed.
                    host.markLoginFailed(true);
                    showLoginError(loginParams, "network login res error!");
                }

                if (errOccur) {
                    DebugLog.log("LoginReqToSdk", "get qt failed in sdk req");
                    // isQt true gives inner_errno 4005.
                    JSONObject errorObj = buildInnerError(true);
                    notifyLoginFail(errorObj);
                }
            }

            @Override
            public void onLoginResult(String msg, Context context) {
                super.onLoginResult(msg, context);
                handleLoginResult(context, getResult());
            }

            @Override
            public void onError(JSONObject result, Context context) {
                if (result != null) {
                    try {
                        int errorCode = result.getInt("error_code");
                        if (errorCode != 0 && TextUtils.isEmpty(LoginState.getQid())) {
                            String errorMsg = result.getString("error_msg");
                            LoginModuleUtils.showToastByCode(context, errorCode, errorMsg, true);
                        }
                    } catch (JSONException e) {
                        DebugLog.error("LoginReqToSdk", "show toast error!", e);
                    }
                }
            }
        }, cancelable);
    }

    private void showLoginStart(final LoginParams loginParams) {
        switch (loginParams.getLoginType()) {
            case 2:
                ToastUtil.show(host.getContext(), "执行用户名密码登录请求开始", false, "", false, false, true);
                break;
            case 3:
                ToastUtil.show(host.getContext(), "执行使用Token登录请求开始", false, "", false, false, true);
                break;
            case 4:
                ToastUtil.show(host.getContext(), "执行使用QT登录请求开始", false, "", false, false, true);
                break;
            case 5:
                ToastUtil.show(host.getContext(), "执行使用短信校验码登录请求开始", false, "", false, false, true);
                break;
        }
    }

    private void showLoginSuccess(final LoginParams loginParams, boolean important) {
        switch (loginParams.getLoginType()) {
            case 2:
                ToastUtil.show(host.getContext(), "执行用户名密码登录请求成功", important, "" , false, false, true);
                break;
            case 3:
                ToastUtil.show(host.getContext(), "执行使用Token登录请求成功", important, "", false, false, true);
                break;
            case 4:
                ToastUtil.show(host.getContext(), "执行使用QT登录请求成功", important, "", false, false, true);
                break;
            case 5:
                ToastUtil.show(host.getContext(), "执行使用短信校验码登录请求成功", important, "", false, false, true);
                break;
        }
    }

    private void showLoginError(final LoginParams loginParams, String errno) {
        switch (loginParams.getLoginType()) {
            case 2:
                ToastUtil.show(host.getContext(), "执行用户名密码登录请求失败", true, errno, false, false, true);
                break;
            case 3:
                ToastUtil.show(host.getContext(), "执行使用Token登录请求失败", true, errno, false, false, true);
                break;
            case 4:
                ToastUtil.show(host.getContext(), "执行使用QT登录请求失败", true, errno, false, false, true);
                break;
            case 5:
                ToastUtil.show(host.getContext(), "执行使用短信校验码登录请求失败", true, errno, false, false, true);
                break;
        }
    }

    private void showLoginWarning(final LoginParams loginParams, String errno) {
        switch (loginParams.getLoginType()) {
            case 2:
                ToastUtil.show(host.getContext(), "执行用户名密码登录请求失败", false, errno, false, false, true);
                break;
            case 3:
                ToastUtil.show(host.getContext(), "执行使用Token登录请求失败", false, errno, false, false, true);
                break;
            case 4:
                ToastUtil.show(host.getContext(), "执行使用QT登录请求失败", false, errno, false, false, true);
                break;
            case 5:
                ToastUtil.show(host.getContext(), "执行使用短信校验码登录请求失败", false, errno, false, false, true);
                break;
        }
    }
}
