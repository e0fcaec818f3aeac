package com.qihoo.gamecenter.sdk.support.bbs.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The forum/web page of the intent's "page_url" in a WebView. The page's file inputs open a picker
 * for the activity result code given; the result is handed back through the upload callbacks.
 */
public class BBSView extends FrameLayout {

    private final Activity activity;
    private final Intent intent;
    private final WebView webView;
    private int fileChooserCode;
    private ValueCallback<Uri> uploadMsg;
    private ValueCallback<Uri[]> uploadMsg2;

    public BBSView(Activity activity, Intent intent, boolean fullScreen) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        if (fullScreen) {
            activity.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN);
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new ChromeClient());
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            uploadMsg2 = callback;
            openChooser();
            return true;
        }

        /** Called by the WebView of systems before 5.0. */
        public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            uploadMsg = callback;
            openChooser();
        }
    }

    private void openChooser() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(pick, null), fileChooserCode);
    }

    public void setFileChooserActivityCode(int code) {
        fileChooserCode = code;
    }

    public ValueCallback<Uri> getUploadMsg() {
        return uploadMsg;
    }

    public ValueCallback<Uri[]> getUploadMsg2() {
        return uploadMsg2;
    }

    public void setUploadMsg(ValueCallback<Uri> msg) {
        uploadMsg = msg;
    }

    public void setUploadMsg2(ValueCallback<Uri[]> msg) {
        uploadMsg2 = msg;
    }

    /** Loads the page on the window's first focus. */
    public void onFirstFocus() {
        String url = intent.getStringExtra("page_url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** True when the page went back a step; false when there is nothing to go back to. */
    public boolean handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void pauseView() {
        webView.onPause();
    }

    public void resumeView() {
        webView.onResume();
    }

    public void destroyView() {
        removeView(webView);
        webView.destroy();
    }
}
