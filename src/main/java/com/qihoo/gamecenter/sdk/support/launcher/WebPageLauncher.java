/*
 * Installs an activity control on the host that builds the web layer when the activity is created:
 * an optional title line above a WebView that fills the rest, with Back walking the page history
 * before it answers the caller and leaves.
 */
package com.qihoo.gamecenter.sdk.support.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;
import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.support.utils.OrientationUtil;

/** The web layer (code 263): a web page under its title. */
public class WebPageLauncher implements Dispatcher.ActivityLauncher {
    @Override
    public void run(ActivityHost host, final Intent intent) {
        // The host must be both an Activity and an ActivityContainer, since both casts rely on it.
        final Activity activity = (Activity) host;
        ((ActivityContainer) activity).setActivityControl(new BaseActivityControl(host) {
            private WebView webView;

            @Override
            public void onCreateControl(Bundle savedInstanceState) {
                super.onCreateControl(savedInstanceState);
                // The orientation is set only when the extra is present; otherwise the activity
                // keeps its own.
                if (intent.hasExtra("screen_orientation")) {
                    OrientationUtil.setOrientation(intent.getBooleanExtra("screen_orientation", false), activity);
                }
                String url = intent.getStringExtra("WEBVIEW_LAYER_EXTRA_URL");
                LinearLayout page = new LinearLayout(activity);
                page.setOrientation(LinearLayout.VERTICAL);
                String title = intent.getStringExtra("WEBVIEW_LAYER_EXTRA_TITLE");
                // An empty or missing title adds no title view, so the WebView takes the whole
                // page.
                if (!TextUtils.isEmpty(title)) {
                    TextView titleView = new TextView(activity);
                    titleView.setText(title);
                    page.addView(titleView);
                }
                webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient());
                // -1 is MATCH_PARENT in both directions, filling what the title leaves.
                page.addView(webView, new LinearLayout.LayoutParams(-1, -1));
                activity.setContentView(page);
                webView.loadUrl(url);
            }

            @Override
            public void onBackPressedControl() {
                // webView stays null until onCreateControl has run.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                ((ActivityContainer) activity).execCallback(null);
                // The caller has just been answered with null; the default back handling then
                // runs.
                super.onBackPressedControl();
            }
        });
    }
}
