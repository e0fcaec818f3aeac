package com.selbera.qctf.qihoo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.support.wxlogin.WXLoginer;

/** WeChat answers a sign-in request by starting this activity; the answer goes to the current WXLoginer. */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        WXLoginer loginer = WXLoginer.getCurrentLogin();
        if (loginer != null) {
            loginer.handleIntent(intent);
        }
        finish();
    }
}
