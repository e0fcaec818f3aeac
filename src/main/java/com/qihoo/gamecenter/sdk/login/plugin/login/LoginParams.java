/*
 * Holds one login attempt's inputs (type, username, password, token, QT value, SMS code) and
 * builds the query parameters every user-centre request shares. The type of the last login sent is
 * also kept in a static field, shared by all instances and set by LoginManager in this package.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginParams {
    /**
     * Static, so it outlives each attempt; it is zero until the first login is sent.
     */
    private static int oauth2LoginType;

    private int loginType;
    private String username;
    private String password;
    private String token;
    private String qt;
    private String smsCode;
    private String sc;
    private String uc;

    public LoginParams(int loginType, String username) {
        this.loginType = loginType;
        this.username = username;
    }

    /**
     * Builds a fresh map on each call from the app key, SDK version, network type, channel and
     * package name, so callers may add to it without touching other requests.
     */
    public static Map<String, String> getCommonParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appkey", AppInfoUtil.getAppKey(context));
        params.put("sdkver", AppInfoUtil.getSdkVersion());
        params.put("nt", String.valueOf(AppInfoUtil.getNetType(context)));
        params.put("channel", AppInfoUtil.getChannel(context));
        params.put("pname", context.getPackageName());
        return params;
    }

    /** The type of the last login sent, handed on to the authorization that follows it. */
    public static int getOauth2LoginType() {
        return oauth2LoginType;
    }

    static void setOauth2LoginType(int type) {
        oauth2LoginType = type;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Answers the same field as getLoginType under another name; getAccount likewise mirrors
     * getUsername.
     */
    public int getLoginMethod() {
        return loginType;
    }

    public String getUsername() {
        return username;
    }

    public String getAccount() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getQt() {
        return qt;
    }

    public void setQt(String qt) {
        this.qt = qt;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getSc() {
        return sc;
    }

    public String getUc() {
        return uc;
    }
}
