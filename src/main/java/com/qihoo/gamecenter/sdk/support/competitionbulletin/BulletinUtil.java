package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Bulletin pages are shown as they are, in the activity that was asked to open them. */
public class BulletinUtil {

    static final String BULLETIN_PAGE = "https://support.vendor.example/bulletin/page";

    public static boolean isBulletinUrl(String url) {
        return url != null && url.startsWith(BULLETIN_PAGE);
    }

    public static void open(Activity activity, String url) {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        activity.setContentView(webView);
        webView.loadUrl(url);
    }
}
