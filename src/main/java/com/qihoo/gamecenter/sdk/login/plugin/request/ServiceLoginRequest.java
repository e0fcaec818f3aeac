/*
 * Logs in through LoginManager.serviceLogin with the host's account, watched by a 15-second timer.
 * serviceReturned and selfLoginTriggered are shared between the listener and the timer. If the
 * service has not answered in time and the params hold a credential, the timer starts a fallback
 * relogin and sets selfLoginTriggered, after which this request's service results are not
 * reported. On errno 0 it saves the qid and either chains into startLogin or notifies the raw
 * result. Certain errnos combined with a credential also lead to relogin; other failures are
 * notified.
 */
package com.qihoo.gamecenter.sdk.login.plugin.request;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.login.plugin.listener.ServiceLoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginManager;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginParams;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLoginRequest extends LoginRequest {

    /**
     * Set as the first step of handleAuthResult for any result, empty or not. The timer reads it.
     */
    private boolean serviceReturned = false;

    /**
     * Set only by the timer, after it calls relogin.
     */
    private boolean selfLoginTriggered = false;

    public ServiceLoginRequest(LoginParams loginParams, LoginCallback callback) {
        // Start time is construction time, so a success reached through startLogin is held until
        // 3000 ms after the request was built.
        super(System.currentTimeMillis(), loginParams, callback);
    }

    @Override
    protected void finishLogin() {
        host.dismiss();
    }

    @Override
    public void doLogin(final boolean needToast, final boolean cancelable) {
        EventReporter.report(host.getContext(), "360sdk_login_account_login_appstore_start");
        Log.e("mytest", "LoginReqToService doLogin");
        ToastUtil.show(host.getContext(), "手机助手服务登录开始", false, "" , false, false, true);
        // Passes the account the host holds at the moment of the call.
        LoginManager.serviceLogin(host.getContext(), host.getIntent(), loginParams, host.getAccount(),
                new ServiceLoginListener() {

                    private void handleAuthResult(String result) {
                        serviceReturned = true;
                        boolean errOccur = false;

                        if (!TextUtils.isEmpty(result)) {
                            DebugLog.log("LoginReqToService", "LoginReqToService result=" + result);

                            try {
                                JSONObject json = new JSONObject(result);
                                // A missing errno reads as -1 and goes to default.
                                int errno = json.optInt("errno", -1);
                                switch (errno) {
                                    case 0:

                                        // getUserJson parses result again and yields null when
                                        // there is no user object.
                                        JSONObject user = getUserJson(result);
                                        if (user != null && user.has("qid")) {
                                            String qid = user.getString("qid");
                                            LoginState.saveQid(host.getContext(), qid);
                                        }
                                        ToastUtil.show(host.getContext(), "手机助手服务登录成功", false, "" , false, false, true);
                                        // needToast true chains into authorization through
                                        // startLogin instead of reporting the service result.
                                        // After a fallback login has started, that login reports.
                                        if (selfLoginTriggered) break;
                                        if (needToast) {
                                            startLogin(cancelable);
                                        } else {
                                            notifyLogin(json);
                                        }

                                        break;

                                    default:
                                        // Every failure makes the host cancelable before the errno
                                        // is examined.
                                        host.setCancelable(true);
                                        // These four errnos plus any credential lead to a
                                        // fallback. Example: errno -8 with only a username set
                                        // shows a toast, dismisses, sets type 2 and calls relogin,
                                        // then returns without notifyLoginFail, so the relogin's
                                        // callback reports instead.
                                        if (4010207 == errno
                                               || 5099 == errno
                                               || 99102 == errno || -8 == errno ) {
                                           if(!TextUtils.isEmpty(loginParams.getUsername()) ||
                                               !TextUtils.isEmpty(loginParams.getToken()) ||
                                               !TextUtils.isEmpty(loginParams.getQt()) ||
                                                   !TextUtils.isEmpty(loginParams.getSmsCode())){
                                               ToastUtil.show(host.getContext(), "手机助手服务登录失败", false, errno + "" , false, false, true);
                                               // Dismisses even when selfLoginTriggered is already
                                               // set, in which case the branch returns with nothing
                                               // more.
                                               finishLogin();
                                               if(!selfLoginTriggered){
                                                   // Order of preference is SMS code, username, token,
                                                   // QT. The timeout fallback below takes the SMS code
                                                   // last.
                                                   if (!TextUtils.isEmpty(loginParams.getSmsCode())) {
                                                       loginParams.setLoginType(5);
                                                   } else if (!TextUtils.isEmpty(loginParams.getUsername())) {
                                                       loginParams.setLoginType(2);
                                                   } else if (!TextUtils.isEmpty(loginParams.getToken())) {
                                                       loginParams.setLoginType(3);
                                                   } else if (!TextUtils.isEmpty(loginParams.getQt())){
                                                       loginParams.setLoginType(4);
                                                   }
                                                   // The interface's needToast slot gets true, and its
                                                   // retry slot gets this call's needToast.
                                                   host.relogin(callback, loginParams, true, needToast, cancelable);
                                               }
                                               return;
                                           }
                                        }
                                        ToastUtil.show(host.getContext(), "手机助手服务登录失败", true, errno + "" , false, false, true);
                                        // 99102 and -8 reach here only when no credential was set,
                                        // and then the host account is cleared.
                                        if (99102 == errno || -8 == errno) {
                                            host.setAccount(null);
                                        }
                                        if (!json.has("errno")) {
                                            json.put("errno", -1);
                                        }
                                        if(!selfLoginTriggered) notifyLoginFail(json);
                                        break;
                                }

                            } catch (JSONException e) {
                                DebugLog.error("LoginReqToService", "handleAuthResult error!", e);
                                errOccur = true;
                            }
                        } else {
                            // An empty result becomes inner error 4005 below. Unlike the other
                            // requests, it does not call markLoginFailed.
                            errOccur = true;
                        }

                        if (errOccur) {
                            DebugLog.log("LoginReqToService", "get qt failed!");
                            JSONObject errorObj = buildInnerError(true);
                            // As in the failure branch, not after selfLoginTriggered.
                            if(!selfLoginTriggered) notifyLoginFail(errorObj);
                        }
                    }

                    @Override
                    public void onLoginResult(String msg, Context context) {
                        // Passes msg straight through, without a superclass call or getResult.
                        handleAuthResult(msg);
                    }
                });
        // Never cancelled. After 15000 ms it acts only if handleAuthResult has not run by then,
        // and it posts on the constructing thread's Looper.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                DebugLog.log("LoginReqToService", "wait service login timeout, service returned", serviceReturned);
                if(!serviceReturned){
                    boolean can = false;
                    // Order of preference is username, token, QT, SMS code.
                    if(!TextUtils.isEmpty(loginParams.getUsername())){
                        can = true;
                        loginParams.setLoginType(2);
                    }else if(!TextUtils.isEmpty(loginParams.getToken())){
                        can = true;
                        loginParams.setLoginType(3);
                    }else if (!TextUtils.isEmpty(loginParams.getQt())){
                        can = true;
                        loginParams.setLoginType(4);
                    }else if (!TextUtils.isEmpty(loginParams.getSmsCode())){
                        can = true;
                        loginParams.setLoginType(5);
                    }
                    DebugLog.log("LoginReqToService", "can login by self: ", can);
                    // With no credential nothing happens, and the request keeps waiting for the
                    // service answer.
                    if(can){
                        host.relogin(callback, loginParams, true, needToast, cancelable);
                        // Set after relogin, so any later service result is dropped except for the
                        // success toast and qid save.
                        selfLoginTriggered = true;
                    }
                }
            }
        }, 15 * 1000);
    }

    /**
     * Returns null when result fails to parse or has no object under "user".
     */
    private JSONObject getUserJson(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject user = json.optJSONObject("user");
            return user;
        } catch (Exception e) {
            DebugLog.log("LoginReqToService", "getUserJson error", e);
            return null;
        }


    }
}
