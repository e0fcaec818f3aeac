/*
 * Wraps the WeChat OpenSDK API for login, keeping one static instance that holds the registered
 * API, the callback and the state of the pending request. getOrCreate builds and registers that
 * instance on first use and afterwards only swaps its callback. sendWXAuth checks that WeChat is
 * usable, sends an authorization request with a fresh random state and remembers that state.
 * handleIntent hands an incoming intent to the SDK, which calls onResp, and the response is
 * checked against the remembered state before reaching the callback. A static one-time check
 * confirms the entry activity exists and is exported.
 */
package com.qihoo.gamecenter.sdk.support.wxlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public class WXLoginer
  implements IWXAPIEventHandler
{
  /**
   * Source of the state values; being cryptographically strong, one request's state cannot be
   * predicted from another's.
   */
  private static final SecureRandom STATE_RANDOM = new SecureRandom();
  /**
   * The single live instance returned by getCurrentLogin; null until getOrCreate first runs.
   */
  private static WXLoginer currentLogin;
  /**
   * Cache for the entry activity check: once the checked flag is true, the stored result is
   * returned for the rest of the process, even when it is false.
   */
  private static boolean wxCallbackActivityOK;
  private static boolean wxCallbackChecked;
  private IWXAPI api;
  private String appKey;
  /**
   * State sent with the last request; onResp clears it on each response, so it is compared at most
   * once.
   */
  private String authState;
  WXLoginCallback callback = null;
  private Context context;
  /**
   * True only after the API was created and registered; initWXApi and release keep it in step with
   * api.
   */
  private boolean inited;

  static
  {
    wxCallbackChecked = false;
    wxCallbackActivityOK = false;
  }

  private WXLoginer(Context context, String appKey)
  {
    this.context = context;
    this.appKey = appKey;
    this.inited = false;
  }

  public static WXLoginer getCurrentLogin()
  {
    DebugLog.debug("WXLoginer", "WXLoginer getCurrentLogin() currentSharer=" + currentLogin);
    return currentLogin;
  }

  private static WXLoginer createWXLogin(Context context, String appKey)
  {
    DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() before currentSharer=" + currentLogin);
    // Unregisters the old instance's API before a new instance is created and registered.
    if (currentLogin != null)
      currentLogin.release();
    DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() after currentSharer=" + currentLogin);
    {
      DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() wxAppkey=" + appKey);
      currentLogin = new WXLoginer(context, appKey);
      DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() after new currentSharer=" + currentLogin);
      // The result is ignored here; if registration fails, the next initWXApi call tries again.
      currentLogin.initWXApi();
    }
    return currentLogin;
  }

  public static WXLoginer getOrCreate(Context context, String appKey, WXLoginCallback callback)
  {
    DebugLog.debug("WXLoginer", "WXLoginer getLoginAutoCreate() start currentSharer=" + currentLogin);
    // An existing instance is reused as it is: a different appKey or context passed later has no
    // effect, and only the callback is replaced.
    if (currentLogin == null)
      createWXLogin(context, appKey);
    currentLogin.setCallback(callback);
    DebugLog.debug("WXLoginer", "WXLoginer getLoginAutoCreate() end currentSharer=" + currentLogin);
    return currentLogin;
  }

  private void setCallback(WXLoginCallback callback)
  {
    this.callback = callback;
  }

  /**
   * Builds a 32-character lowercase hex string from 16 random bytes; b & 0xff turns a byte of -1
   * into 255, so it prints as ff rather than a sign-extended value.
   */
  private static String newAuthState()
  {
    byte[] bytes = new byte[16];
    STATE_RANDOM.nextBytes(bytes);
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes)
      builder.append(String.format("%02x", b & 0xff));
    return builder.toString();
  }

  public static boolean isWXCallbackActivityOK(Context context)
  {
    DebugLog.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() isWeixinCallbackActivityChecked=" + wxCallbackChecked);
    if (wxCallbackChecked)
    {
      DebugLog.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() true isWeixinCallbackActivityOK=" + wxCallbackActivityOK);
      return wxCallbackActivityOK;
    }
    wxCallbackActivityOK = checkWXEntryActivity(context);
    wxCallbackChecked = true;
    return wxCallbackActivityOK;
  }

  // Checks that the host app has an exported <package>.wxapi.WXEntryActivity activity
  private static boolean checkWXEntryActivity(Context context)
  {
    // The entry class must sit in the wxapi subpackage of the app's own package, e.g. package
    // com.example.game needs com.example.game.wxapi.WXEntryActivity.
    String className = context.getPackageName() + ".wxapi.WXEntryActivity";
    Intent intent = new Intent();
    intent.setClassName(context.getPackageName(), className);
    try
    {
      // Class.forName proves the class is present and resolveActivity proves the manifest declares
      // it; a missing class throws and lands in the catch below.
      if (!Activity.class.isAssignableFrom(Class.forName(className)))
      {
        DebugLog.debug("WXLoginer", "can not find WXEntryActivity class or it is not a activity");
        return false;
      }
      if (intent.resolveActivity(context.getPackageManager()) == null)
      {
        DebugLog.debug("WXLoginer", "can not resolve WXEntryActivty!");
        return false;
      }
    }
    catch (Throwable e)
    {
      DebugLog.error("WXLoginer", new Object[] { "check WXEntryActivty class error! ", e });
      e.printStackTrace();
      return false;
    }
    try
    {
      // getActivityInfo throws for an unknown component, and the catch turns that into false.
      ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(intent.getComponent(), 1);
      if (activityInfo == null)
      {
        DebugLog.debug("WXLoginer", "can not find WXEntryActivity in manifest!");
        return false;
      }
      if (!activityInfo.exported)
      {
        DebugLog.debug("WXLoginer", "WXEntryActivity is not exported!");
        return false;
      }
    }
    catch (Throwable e)
    {
      DebugLog.error("WXLoginer", new Object[] { "check WXEntryActivity in manifest error!", e });
      e.printStackTrace();
      return false;
    }
    DebugLog.debug("WXLoginer", "WXEntryActivity ok!");
    return true;
  }

  private boolean initWXApi()
  {
      DebugLog.debug("WXLoginer", "WXLoginer init() mIsInited:" + this.inited);
      // Once it succeeds, later calls return at once; after a failure, each later call tries
      // again, so callers invoke it before every use.
      if (this.inited)
          return true;
      DebugLog.debug("WXLoginer", "WXLoginer init() mWXAppKey:" + this.appKey);
      if (TextUtils.isEmpty(this.appKey))
          return false;
      DebugLog.debug("WXLoginer", "WXLoginer init() start createWXAPI");
      this.api = WXAPIFactory.createWXAPI(this.context, this.appKey);
      DebugLog.debug("WXLoginer", "WXLoginer init() end createWXAPI=" + this.api);
      if (this.api == null)
          return false;
      DebugLog.debug("WXLoginer", "WXLoginer init() start registerApp:" + this.api.registerApp(this.appKey));
      if (!this.api.registerApp(this.appKey))
          return false;
      this.inited = true;
      return true;
  }

  private void release()
  {
      // Afterwards inited is false, so a later initWXApi call would create and register a fresh
      // API.
      if (!this.inited)
          return;
      if (this.api != null)
      {
          this.api.unregisterApp();
          this.api = null;
      }
      this.inited = false;
  }

  /**
   * The SDK parses the intent and calls onReq or onResp on this instance; api must already exist
   * from a successful initWXApi.
   */
  public void handleIntent(Intent intent)
  {
    this.api.handleIntent(intent, this);
  }

  /**
   * True only if the API is registered and WeChat reports as installed; sendWXAuth checks this
   * before sending.
   */
  public boolean canLoginWeixin()
  {
    DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() can login wx entry!");
    DebugLog.debug("WXLoginer", "can login wx entry!");
    if (!initWXApi())
    {
      DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() init failed!");
      DebugLog.debug("WXLoginer", new Object[] { "init failed!" });
      return false;
    }
    if (this.api.isWXAppInstalled())
    {
      DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() can login weixin true");
      DebugLog.debug("WXLoginer", "can login weixin true");
      return true;
    }
    DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() wei xin not installed!");
    DebugLog.debug("WXLoginer", new Object[] { "wei xin not installed!" });
    return false;
  }

  /**
   * This runs the same checks as canLoginWeixin but also shows a toast on each failure.
   */
  public boolean canLoginWeixinWithToast()
  {
    DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() can login wx entry!");
    DebugLog.debug("WXLoginer", "can login wx entry!");
    if (!initWXApi())
    {
      DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() init failed!");
      DebugLog.debug("WXLoginer", "init failed!");
      ToastUtil.show(this.context, "wechat init failed!");
      return false;
    }
    if (this.api.isWXAppInstalled())
    {
      DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() can login weixin true");
      DebugLog.debug("WXLoginer", "can login weixin true");
      return true;
    }
    DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() wei xin not installed!");
    DebugLog.debug("WXLoginer", "wei xin not installed!");
    ToastUtil.show(this.context, "wechat not installed!");
    return false;
  }

  /**
   * Also false when initialization fails, so WXLoginHelper shows its not-installed message in that
   * case too.
   */
  public boolean isWXAppInstalled()
  {
    if (!initWXApi())
      return false;
    return this.api.isWXAppInstalled();
  }

  public boolean sendWXAuth()
  {
    DebugLog.debug("WXLoginer", "WXLoginer sendWXAuth() start!!");
    if (!canLoginWeixin())
      return false;
    try
    {
      // The new state is stored before sendReq so the reply can be matched; a newer request
      // replaces it, and replies to earlier requests then fail the check.
      SendAuth.Req req = new SendAuth.Req();
      req.scope = "snsapi_userinfo";
      this.authState = newAuthState();
      req.state = this.authState;
      boolean sent = this.api.sendReq(req);
      DebugLog.debug("WXLoginer", "send reg res : ", sent);
      DebugLog.debug("WXLoginer", "WXLoginer sendWXAuth() send reg res:" + sent);
      // True only means the request was handed to WeChat; the user's answer comes later through
      // onResp.
      return sent;
    }
    catch (Throwable e)
    {
      DebugLog.error("WXLoginer", "send web page error!" + e.getLocalizedMessage(), e);
      DebugLog.debug("WXLoginer", "WXLoginer sendWXAuth() send web page error!" + e.getLocalizedMessage());
    }
    return false;
  }

  @Override
  public void onReq(BaseReq req)
  {
    DebugLog.debug("WXLoginer", "WXLoginer onReq()===");
    if (this.callback != null)
      this.callback.onWXLoginReq(req);
  }

  @Override
  public void onResp(BaseResp resp)
  {
    DebugLog.debug("WXLoginer", "WXLoginer onResp()==" + resp.errCode);
    SendAuth.Resp authResp = (SendAuth.Resp)resp;
    String expectedState = this.authState;
    // Cleared before the check, so a duplicate successful response finds no state and is rejected.
    this.authState = null;
    // Only a successful response is checked against the state from the last sendWXAuth. A missing
    // or different state is passed on as a null response, which the helper reports as an
    // authorization failure. Error responses skip this check.
    if ((authResp.errCode == 0) && ((expectedState == null) || (!expectedState.equals(authResp.state))))
    {
      DebugLog.debug("WXLoginer", "WXLoginer onResp() state mismatch");
      if (this.callback != null)
        this.callback.onWXLoginResp(null);
      return;
    }
    if (authResp.errCode == 0)
      DebugLog.debug("WXLoginer", "WXLoginer onResp() wxcode received");
    if (this.callback != null)
      this.callback.onWXLoginResp(resp);
  }

  /**
   * Implemented in WXLoginHelper.initWeixinLogin, which only logs requests and turns responses
   * into LoginResult values.
   */
  public static abstract interface WXLoginCallback
  {
    public abstract void onWXLoginReq(BaseReq req);

    public abstract void onWXLoginResp(BaseResp resp);
  }
}
