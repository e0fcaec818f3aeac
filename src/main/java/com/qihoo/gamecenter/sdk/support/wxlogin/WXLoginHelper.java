/*
 * Drives a WeChat authorization for a caller and turns every outcome into a LoginResult delivered
 * through one LoginCallback. init must run first so WXLoginer holds a shared instance whose
 * response callback is wired back here. doWxAuth then stores the caller's callback, checks the
 * entry activity and the network, and asks the loginer to send the request. Early failures are
 * reported at once, while success or refusal arrives later through onWXLoginResp. Every report
 * passes through notifyLoginResult, which posts to the handler's thread and clears the stored
 * callback after use.
 */
package com.qihoo.gamecenter.sdk.support.wxlogin;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXLoginHelper
{
  /**
   * Created on the thread that builds the helper and bound to its Looper, so every LoginCallback
   * call runs on that thread.
   */
  private Handler handler = new Handler();
  /**
   * Holds only one pending caller: a second doWxAuth before a result replaces the first caller,
   * which then gets nothing.
   */
  private LoginCallback loginCallback;

  private void runIfNetworkAvailable(Context context, Runnable runnable)
  {
    DebugLog.debug("WXLoginHelper", "WXLoginHelper notifyWXLoginResult()  Runnable r=" + runnable);
    if (runnable == null)
      return;
    // With no network the helper reports code -1 and skips the runnable; otherwise the runnable
    // runs at once on the calling thread.
    if (!LoginModuleUtils.checkNetworkAndToast(context, "无法连接到网络，请检查您的手机网络设置！", null))
    {
      DebugLog.debug("WXLoginHelper", "net work unavailable return");
      DebugLog.debug("WXLoginHelper", "WXLoginHelper runWXLoginTaskRunnable() net work unavailable return");
      notifyLoginResult(LoginResult.of(null, -1, "网络不通", ""));
      return;
    }
    runnable.run();
  }

  private void initWeixinLogin(Context context)
  {
    DebugLog.debug("WXLoginHelper", "WXLoginHelper initWeixinLoginer()");
    String appId = AppInfoUtil.getWeixinAppId(context);
    DebugLog.debug("WXLoginHelper", "WXLoginHelper initWeixinLoginer() weixinAppKey=" + appId);
    // With an empty key no loginer is created, so getCurrentLogin stays null.
    if (TextUtils.isEmpty(appId))
      return;
    // If a loginer already exists, only this callback is swapped in; the appId read here is not
    // applied to that loginer.
    WXLoginer.getOrCreate(context, appId, new WXLoginer.WXLoginCallback()
    {
      @Override
      public void onWXLoginReq(BaseReq req)
      {
        DebugLog.debug("WXLoginHelper", "WXLoginHelper IWXLoginCallback onWXLoginReq()=======");
      }

      @Override
      public void onWXLoginResp(BaseResp resp)
      {
        DebugLog.debug("WXLoginHelper", "WXLoginHelper IWXLoginCallback onWXLoginResp resp=" + resp);
        if (resp == null)
        {
          WXLoginHelper.this.notifyLoginResult(LoginResult.of(null, -1, "", "微信登录授权失败"));
          return;
        }
        DebugLog.debug("WXLoginHelper", "WXLoginHelper IWXLoginCallback resp code=" + resp.errCode);
        if (resp.errCode == 0)
        {
          // Code 1 marks success; the caller reads the authorization result from resp.
          WXLoginHelper.this.notifyLoginResult(LoginResult.of(resp, 1, "", "微信登录授权成功"));
          return;
        }
        // errCode -2 means the user cancelled, so no toast text is shown
        String toastText = -2 == resp.errCode ? "" : "微信登录授权失败，错误码：" + resp.errCode;
        WXLoginHelper.this.notifyLoginResult(LoginResult.of(resp, -1, "", toastText));
      }
    });
  }

  private void notifyLoginResult(final LoginResult result)
  {
    DebugLog.debug("WXLoginHelper", "WXLoginHelper notifyWXLoginResult() ");
    DebugLog.debug("WXLoginHelper", "WXLoginHelper notifyWXLoginResult() loginResCode" + result.code);
    DebugLog.debug("WXLoginHelper", "WXLoginHelper notifyWXLoginResult() loginResMessage" + result.loginMessage);
    DebugLog.debug("WXLoginHelper", "WXLoginHelper notifyWXLoginResult() loginToastTxt" + result.toastText);
    // Because delivery is posted, the callback never runs inside doWxAuth itself, even for an
    // immediate failure.
    this.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        DebugLog.debug("WXLoginHelper", "WXLoginHelper notifyWXLoginResult()  mLoginCallback=" + String.valueOf(WXLoginHelper.this.loginCallback));
        DebugLog.debug("WXLoginHelper", "WXLoginHelper notifyWXLoginResult()  WXhelper=" + WXLoginHelper.this);
        if (WXLoginHelper.this.loginCallback != null)
          WXLoginHelper.this.loginCallback.onLoginResult(result);
        // The callback is cleared after one delivery, so each doWxAuth call gets at most one
        // result and later results are dropped.
        WXLoginHelper.this.loginCallback = null;
      }
    });
  }

  public void init(Context context)
  {
    initWeixinLogin(context);
  }

  public boolean isWeixinLoginAvailable()
  {
    // With no loginer (init not called, or no app id) this reports available and shows no toast.
    if (WXLoginer.getCurrentLogin() != null)
      return WXLoginer.getCurrentLogin().canLoginWeixinWithToast();
    return true;
  }

  public boolean doWxAuth(final Context context, LoginCallback callback)
  {
    DebugLog.debug("WXLoginHelper", "WXLoginHelper doWxAuth() initbefore mLoginCallback=" + this.loginCallback);
    // Stored before any check so that the early failures below still reach this caller.
    this.loginCallback = callback;
    DebugLog.debug("WXLoginHelper", "WXLoginHelper doWxAuth() after mLoginCallback=" + this.loginCallback);
    DebugLog.debug("WXLoginHelper", "WXLoginHelper doWxAuth() !WXLoginer.isWXCallbackActivityOK(context)=" + !WXLoginer.isWXCallbackActivityOK(context));
    // The check runs once per process, so a missing or unexported entry activity fails every later
    // call too.
    if (!WXLoginer.isWXCallbackActivityOK(context))
    {
      DebugLog.debug("WXLoginHelper", "WXLoginHelper doWxAuth() weixin access error");
      notifyLoginResult(LoginResult.of(null, -1, "weixin access error", "接入错误，未找到WXEntryActivity"));
      return true;
    }
    runIfNetworkAvailable(context, new Runnable()
    {
      @Override
      public void run()
      {
        WXLoginer loginer = WXLoginer.getCurrentLogin();
        // A request that was sent produces no result here; its outcome arrives later through
        // onWXLoginResp.
        if ((loginer != null) && (!loginer.sendWXAuth()))
        {
          String message = "微信接口调用失败";
          if (!loginer.isWXAppInstalled())
            message = "未检测到微信客户端，请安装后重试~";
          WXLoginHelper.this.notifyLoginResult(LoginResult.of(null, -1, message, message));
        }
      }
    });
    // Returns true on every path; outcomes are reported only through the callback.
    return true;
  }

  public static abstract interface LoginCallback
  {
    public abstract void onLoginResult(LoginResult result);
  }
}
