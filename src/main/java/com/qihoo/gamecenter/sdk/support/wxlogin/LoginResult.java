/*
 * Carries one login outcome from WXLoginHelper to its callback: the WeChat response, a status code
 * and two message strings.
 */
package com.qihoo.gamecenter.sdk.support.wxlogin;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class LoginResult
{
  /**
   * WXLoginHelper sets 1 on success and -1 on failure; 0 remains only if never set.
   */
  public int code = 0;
  public String loginMessage;
  public BaseResp resp;
  public String toastText;

  public static LoginResult of(BaseResp resp, int code, String loginMessage, String toastText)
  {
    LoginResult result = new LoginResult();
    result.resp = resp;
    result.code = code;
    result.loginMessage = loginMessage;
    result.toastText = toastText;
    return result;
  }
}
