/*
 * Hosts the bind page in a WebView with JavaScript on, whose client watches navigations for the
 * end URL; onFinish tears the WebView down.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo.weibobind;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;

/**
 * The Weibo bind page of the intent's "weibo_bind_url". The page ends by going to the end URL with
 * "result=true" or "result=false"; that answers the caller and closes the screen.
 */
public class WeiBoBindView extends FrameLayout {

    static final String BIND_END_URL = "https://share.gameportal.example/11/sinaweibo/bindend";

    private final Activity activity;
    private WebView webView;

    public WeiBoBindView(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL returns false, so the WebView loads it as usual.
                if (url == null || !url.startsWith(BIND_END_URL)) {
                    return false;
                }
                // Only a result parameter exactly equal to "true" counts as bound; a missing or
                // other value answers "false".
                boolean bound = "true".equals(Uri.parse(url).getQueryParameter("result"));
                ((ActivityContainer) WeiBoBindView.this.activity).execCallback(bound ? "true" : "false");
                WeiBoBindView.this.activity.finish();
                // Returning true keeps the WebView from loading the end URL itself.
                return true;
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bind URL is read once, here at construction.
        webView.loadUrl(intent.getStringExtra("weibo_bind_url"));
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    public void onFinish() {
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
