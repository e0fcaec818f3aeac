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
  private static final SecureRandom STATE_RANDOM = new SecureRandom();
  private static WXLoginer currentLogin;
  private static boolean wxCallbackActivityOK;
  private static boolean wxCallbackChecked;
  private IWXAPI api;
  private String appKey;
  private String authState;
  WXLoginCallback callback = null;
  private Context context;
  private boolean inited;

  static
  {
    wxCallbackChecked = false;
    wxCallbackActivityOK = false;
  }

  private WXLoginer(Context paramContext, String paramString)
  {
    this.context = paramContext;
    this.appKey = paramString;
    this.inited = false;
  }

  public static WXLoginer getCurrentLogin()
  {
    DebugLog.debug("WXLoginer", "WXLoginer getCurrentLogin() currentSharer=" + currentLogin);
    return currentLogin;
  }

  private static WXLoginer createWXLogin(Context paramContext, String paramString)
  {
    DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() before currentSharer=" + currentLogin);
    // The release branch runs only when an instance exists, and getOrCreate calls this method only
    // when none does.
    if (currentLogin != null)
      currentLogin.release();
    DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() after currentSharer=" + currentLogin);
    {
      DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() wxAppkey=" + paramString);
      currentLogin = new WXLoginer(paramContext, paramString);
      DebugLog.debug("WXLoginer", "WXLoginer createWXLogin() after new currentSharer=" + currentLogin);
      currentLogin.initWXApi();
    }
    return currentLogin;
  }

  public static WXLoginer getOrCreate(Context paramContext, String paramString, WXLoginCallback paramWXLoginCallback)
  {
    DebugLog.debug("WXLoginer", "WXLoginer getLoginAutoCreate() start currentSharer=" + currentLogin);
    // An existing instance is reused as is, keeping its first context and key; only the callback
    // is replaced.
    if (currentLogin == null)
      createWXLogin(paramContext, paramString);
    currentLogin.setCallback(paramWXLoginCallback);
    DebugLog.debug("WXLoginer", "WXLoginer getLoginAutoCreate() end currentSharer=" + currentLogin);
    return currentLogin;
  }

  private void setCallback(WXLoginCallback paramWXLoginCallback)
  {
    this.callback = paramWXLoginCallback;
  }

  private static String newAuthState()
  {
    // 16 random bytes become 32 hex characters. The mask turns each byte into 0–255, so byte -1
    // becomes 255 and prints as "ff".
    byte[] arrayOfByte = new byte[16];
    STATE_RANDOM.nextBytes(arrayOfByte);
    StringBuilder localStringBuilder = new StringBuilder();
    for (byte b : arrayOfByte)
      localStringBuilder.append(String.format("%02x", b & 0xff));
    return localStringBuilder.toString();
  }

  public static boolean isWXCallbackActivityOK(Context paramContext)
  {
    DebugLog.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() isWeixinCallbackActivityChecked=" + wxCallbackChecked);
    if (wxCallbackChecked)
    {
      DebugLog.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() true isWeixinCallbackActivityOK=" + wxCallbackActivityOK);
      return wxCallbackActivityOK;
    }
    // The result is cached for the rest of the process, a false result included, so a failed check
    // is never repeated.
    wxCallbackActivityOK = checkWXEntryActivity(paramContext);
    wxCallbackChecked = true;
    return wxCallbackActivityOK;
  }

  // Checks that the host app has an exported <package>.wxapi.WXEntryActivity activity
  private static boolean checkWXEntryActivity(Context paramContext)
  {
    String str = paramContext.getPackageName() + ".wxapi.WXEntryActivity";
    Intent localIntent = new Intent();
    localIntent.setClassName(paramContext.getPackageName(), str);
    try
    {
      // Class.forName throws if the class is absent; the catch below turns that into false.
      if (!Activity.class.isAssignableFrom(Class.forName(str)))
      {
        DebugLog.debug("WXLoginer", "can not find WXEntryActivity class or it is not a activity");
        return false;
      }
      if (localIntent.resolveActivity(paramContext.getPackageManager()) == null)
      {
        DebugLog.debug("WXLoginer", "can not resolve WXEntryActivty!");
        return false;
      }
    }
    catch (Throwable localThrowable)
    {
      DebugLog.error("WXLoginer", new Object[] { "check WXEntryActivty class error! ", localThrowable });
      localThrowable.printStackTrace();
      return false;
    }
    try
    {
      ActivityInfo localActivityInfo = paramContext.getPackageManager().getActivityInfo(localIntent.getComponent(), 1);
      if (localActivityInfo == null)
      {
        DebugLog.debug("WXLoginer", "can not find WXEntryActivity in manifest!");
        return false;
      }
      if (!localActivityInfo.exported)
      {
        DebugLog.debug("WXLoginer", "WXEntryActivity is not exported!");
        return false;
      }
    }
    catch (Throwable localThrowable)
    {
      DebugLog.error("WXLoginer", new Object[] { "check WXEntryActivity in manifest error!", localThrowable });
      localThrowable.printStackTrace();
      return false;
    }
    DebugLog.debug("WXLoginer", "WXEntryActivity ok!");
    return true;
  }

  private boolean initWXApi()
  {
      DebugLog.debug("WXLoginer", "WXLoginer init() mIsInited:" + this.inited);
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
      // After release the next initWXApi call creates and registers a new api.
      if (!this.inited)
          return;
      if (this.api != null)
      {
          this.api.unregisterApp();
          this.api = null;
      }
      this.inited = false;
  }

  public void handleIntent(Intent paramIntent)
  {
    // api is null until initWXApi succeeds and again after release.
    this.api.handleIntent(paramIntent, this);
  }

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
    Context localObject;
    String str;
    if (!initWXApi())
    {
      DebugLog.debug("WXLoginer", "WXLoginer canLoginWeixin() init failed!");
      DebugLog.debug("WXLoginer", "init failed!");
      localObject = this.context;
      str = "wechat init failed!";
      ToastUtil.show(localObject, str);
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
    localObject = this.context;
    str = "wechat not installed!";
    ToastUtil.show(localObject, str);
    return false;
  }

  public boolean isWXAppInstalled()
  {
    if (!initWXApi())
      return false;
    return this.api.isWXAppInstalled();
  }

  public boolean sendWXAuth()
  {
    DebugLog.debug("WXLoginer", "WXLoginer sendWXAuth() start!!");
    // This also returns false when init fails or WeChat is not installed.
    if (!canLoginWeixin())
      return false;
    try
    {
      SendAuth.Req localReq = new SendAuth.Req();
      localReq.scope = "snsapi_userinfo";
      // Each request gets a new state and overwrites the old one, so only the latest request's
      // response can pass the check in onResp.
      this.authState = newAuthState();
      localReq.state = this.authState;
      boolean bool = this.api.sendReq(localReq);
      DebugLog.debug("WXLoginer", "send reg res : ", bool);
      DebugLog.debug("WXLoginer", "WXLoginer sendWXAuth() send reg res:" + bool);
      return bool;
    }
    catch (Throwable localThrowable)
    {
      DebugLog.error("WXLoginer", "send web page error!" + localThrowable.getLocalizedMessage(), localThrowable);
      DebugLog.debug("WXLoginer", "WXLoginer sendWXAuth() send web page error!" + localThrowable.getLocalizedMessage());
    }
    // A failure inside sendReq is logged and reported as false, not thrown.
    return false;
  }

  @Override
  public void onReq(BaseReq paramBaseReq)
  {
    DebugLog.debug("WXLoginer", "WXLoginer onReq()===");
    if (this.callback != null)
      this.callback.onWXLoginReq(paramBaseReq);
  }

  @Override
  public void onResp(BaseResp paramBaseResp)
  {
    DebugLog.debug("WXLoginer", "WXLoginer onResp()==" + paramBaseResp.errCode);
    // Every response is assumed to be a SendAuth.Resp; any other BaseResp type makes this cast
    // throw ClassCastException.
    SendAuth.Resp localResp = (SendAuth.Resp)paramBaseResp;
    String expectedState = this.authState;
    // The state is cleared before it is compared, so each request validates at most one response.
    // A repeated success response then finds no state and fails.
    this.authState = null;
    // Only a successful response is checked against the state from the last sendWXAuth. A missing
    // or different state is passed on as a null response, which the helper reports as an
    // authorization failure. Error responses skip this check.
    if ((localResp.errCode == 0) && ((expectedState == null) || (!expectedState.equals(localResp.state))))
    {
      DebugLog.debug("WXLoginer", "WXLoginer onResp() state mismatch");
      if (this.callback != null)
        this.callback.onWXLoginResp(null);
      return;
    }
    if (localResp.errCode == 0)
      DebugLog.debug("WXLoginer", "WXLoginer onResp() wxcode received");
    if (this.callback != null)
      this.callback.onWXLoginResp(paramBaseResp);
  }

  public static abstract interface WXLoginCallback
  {
    public abstract void onWXLoginReq(BaseReq paramBaseReq);

    public abstract void onWXLoginResp(BaseResp paramBaseResp);
  }
}
