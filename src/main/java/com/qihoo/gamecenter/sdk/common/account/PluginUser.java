/*
 * Routes profile and cookie operations to the delegate installed on UserManager when one is set,
 * and otherwise to the static state in CurrentUser. Each method checks
 * UserManager.getInstance().delegate on every call, so installing or clearing the delegate
 * switches the backing store at once. getCookies reuses getCookie and then splits the text with
 * CurrentUser.splitCookies.
 */
package com.qihoo.gamecenter.sdk.common.account;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.user.UserManager;

public class PluginUser {
    public static String getNickname() {
        if (UserManager.getInstance().delegate != null) {
            UserManager instance = UserManager.getInstance();
            return instance.delegate.getNickname();
        }
        return CurrentUser.getNickname();
    }

    /**
     * The broadcast is sent only when a delegate is installed and the context is non-null; with no
     * delegate this method does nothing.
     */
    public static void sendLogoutBroadcast(Context context) {
        if (context != null && UserManager.getInstance().delegate != null) {
            Intent logoutIntent = new Intent("360sdk_plugin_action_login_off_tag");
            logoutIntent.putExtra("login_off_from", 1);
            context.sendBroadcast(logoutIntent);
            DebugLog.debug("logout_from_apk", "开始发送退出登录广播");
        }
    }

    public static void saveNickname(String nickName) {
        DebugLog.debug("alice", "ApkPluginUser saveNickname() nickName=" + nickName);
        if (UserManager.getInstance().delegate == null) {
            CurrentUser.setNickname(nickName);
            return;
        }
        UserManager instance = UserManager.getInstance();
        instance.delegate.saveNickname(nickName);
    }

    /**
     * With a delegate the raw array is passed on unchanged. Without one, CurrentUser.saveCookie
     * keeps only the Q= and T= pairs, and its boolean result is dropped.
     */
    public static void saveCookies(String[] cookies) {
        DebugLog.debug("bob", "ApkPluginUser saveCookies() " + UserManager.getInstance().delegate);
        if (UserManager.getInstance().delegate == null) {
            CurrentUser.saveCookie(cookies);
            return;
        }
        UserManager instance = UserManager.getInstance();
        instance.delegate.saveCookies(cookies);
    }

    public static void saveUsername(String username) {
        DebugLog.debug("alice", "ApkPluginUser saveUsername() username=" + username);
        if (UserManager.getInstance().delegate == null) {
            CurrentUser.setUserName(username);
            return;
        }
        UserManager instance = UserManager.getInstance();
        instance.delegate.saveUsername(username);
    }

    /**
     * Null or empty cookie text from either source yields null.
     */
    public static String[] getCookies() {
        return CurrentUser.splitCookies(getCookie());
    }

    public static String getCookie() {
        if (UserManager.getInstance().delegate != null) {
            UserManager instance = UserManager.getInstance();
            return instance.delegate.getCookie();
        }
        return CurrentUser.getCookie();
    }

    public static String getQid() {
        if (UserManager.getInstance().delegate != null) {
            UserManager instance = UserManager.getInstance();
            return instance.delegate.getQid();
        }
        return CurrentUser.getQid();
    }

    public static String getAccessToken() {
        if (UserManager.getInstance().delegate != null) {
            UserManager instance = UserManager.getInstance();
            return instance.delegate.getAccessToken();
        }
        return CurrentUser.getAccessToken();
    }
}
