package com.qihoo.gamecenter.sdk.support.utils;

import android.content.Context;
import android.net.Uri;

import com.core.util.AppContextHolder;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;

/**
 * GETs a support feed (system messages, features, bulletins and the other polled feeds) for this
 * app and the current user; the login cookies go along when asked. Gives the body, or null.
 */
public class FeedClient {

    public static String get(String feedUrl, boolean withCookies) {
        Context context = AppContextHolder.getAppContext();
        String qid = CurrentUser.getQid();
        String url = Uri.parse(feedUrl).buildUpon()
                .appendQueryParameter("appid", AppInfoUtil.getAppId(context))
                .appendQueryParameter("qid", qid == null ? "" : qid)
                .build().toString();
        return new OkHttpExecuter(context).getSimple(url, withCookies ? CurrentUser.getCookie() : null);
    }
}
