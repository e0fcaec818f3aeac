/*
 * Provides one shared agent that makes simple HTTP calls through OkHttpExecuter, with optional
 * cookies. Each call creates a new OkHttpExecuter, splits a semicolon-joined cookie string with
 * splitCookies, and installs the pieces before sending.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.HashMap;

/**
 * 网络图片下载的实现类
 */
public class HttpAgentImpl implements HttpImageAgent {

    private static String TAG = "HttpImageAgentImpl";
    private Context context;
    private static HttpImageAgent instance;

    private HttpAgentImpl(Context context) {
        this.context = context;
    }
    
    /**
     * The context from the first call is kept for the life of the process; once the instance
     * exists, later context arguments are ignored.
     */
    public static synchronized HttpImageAgent getInstance(Context context) {
        if (null == instance) {
            instance = new HttpAgentImpl(context);
        }
        return instance;
    }

    public static String[] parseLoginCookie(String cookie2base64) {
        DebugLog.debug(TAG, "parseLoginCookie2Array cookie length=" + (cookie2base64 == null ? 0 : cookie2base64.length()));
        return splitCookies(cookie2base64);
    }

    /**
     * For "a=1;b=2;" the trailing semicolon is dropped first, giving ["a=1", "b=2"]; a null or
     * empty string returns null.
     */
    public static String[] splitCookies(String cookie) {
        String[] cookieList = null;
        if (!TextUtils.isEmpty(cookie)) {
            if(cookie.endsWith(";")){
                cookie = cookie.substring(0, cookie.length() - 1);
            }
            cookieList = cookie.split(";");
        }

        if (null != cookieList && DebugLog.isDebug()) {
            for (String remoteCookie : cookieList) {
                DebugLog.debug(TAG, "getCookieArray remoteCookie length=", remoteCookie.length());
            }
        }
        return cookieList;
    }

    @Override
    public String postForm(String url, String cookie, String loginCookie) {
        OkHttpExecuter okhttpExcuter = new OkHttpExecuter(context);
        if(!TextUtils.isEmpty(loginCookie)){
            String[] cookies = parseLoginCookie(loginCookie);
            okhttpExcuter.setCookies(cookies);
        }
        return okhttpExcuter.getSimple(url, cookie);
    }

    @Override
    public String postWithParams(HashMap reqHeaders, String url, String reqBody, String cookie) {
        OkHttpExecuter okhttpExcuter = new OkHttpExecuter(context);
        if(!TextUtils.isEmpty(cookie)){
            String[] cookies = parseLoginCookie(cookie);
            okhttpExcuter.setCookies(cookies);
        }
        // postSimple always receives a non-null header map; a null map becomes an empty one.
        reqHeaders = (null == reqHeaders) ? new HashMap() : reqHeaders;
        return okhttpExcuter.postSimple(url, reqHeaders, reqBody);
    }

}
