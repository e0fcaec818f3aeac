/*
 * Shows one full-screen ad, chosen by the "type" extra of the starting intent, and finishes when
 * that ad ends. "i" loads and shows the interstitial placement "oi". "s" loads the splash
 * placement "os" into the container view. Any other value loads nothing and leaves the activity
 * open. Each successful show updates a per-day show counter in ShellPrefs, under sp_gt_ keys for
 * the interstitial and sp_st_ keys for the splash.
 */
package com.fennevan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fennevan.sdk.Sdk;
import com.fennevan.sdk.SdkAdListener;
import com.selbera.qctf.qihoo.R;
import com.umeng.sdk.impl.DateUtil;
import com.umeng.sdk.impl.ShellLog;
import com.umeng.sdk.impl.ShellPrefs;

public class SplashActivity extends Activity {
    /**
     * Set by loadSplashAd; removeSplashAndFinish relies on it and is only called from the splash
     * listener.
     */
    private FrameLayout adContainer;

    private void removeSplashAndFinish() {
        // Detaches the ad views from the container before the activity finishes.
        adContainer.removeAllViews();
        finish();
    }

    private void loadInterstitialAd() {
        Sdk.get().loadInterstitial(this, "oi", new SdkAdListener() {
            @Override
            public void onInterstitialLoaded(String placement) {
              ShellLog.d();
              // Shown as soon as it loads; the close callback then finishes the activity.
              Sdk.get().showInterstitial("oi");
            }

            @Override
            public void onInterstitialLoadFailed(String placement, String errorMsg) {
                ShellLog.d("ad load fail");
                // A failed load finishes the activity without showing anything.
                SplashActivity.this.finish();
            }

            @Override
            public void onInterstitialClicked(String placement) {

            }

            @Override
            public void onInterstitialShow(String placement) {
              ShellLog.d();
              // count shows per day: reset to 1 when the last show was on another day
              long lastTime = System.currentTimeMillis();
              // lastTime holds the current time. Example: last show yesterday with a count of 4
              // gives a count of 1 now; a second show today reads 1 and stores 2.
              long lastShowTime = (long) ShellPrefs.get("sp_gt_last_show_time",0L);
              int dayMaxCount = (int) ShellPrefs.get("sp_gt_day_max_count",0);
              // put stores the count as an int and the time as a long, matching the casts applied
              // when they are read back.
              ShellPrefs.put("sp_gt_day_max_count", DateUtil.isSameDay(lastShowTime,lastTime)?dayMaxCount+1:1);
              ShellPrefs.put("sp_gt_last_show_time", lastTime);
            }

            @Override
            public void onInterstitialClosed(String placement) {
              ShellLog.d();
                SplashActivity.this.finish();
            }
        });
    }

    private void loadSplashAd() {
        adContainer = findViewById(R.id.container);
        // The container's parent must be a LinearLayout, or this cast throws; 0xFFFFFFFF paints it
        // opaque white.
        LinearLayout spLayout = (LinearLayout) adContainer.getParent();
        spLayout.setBackgroundColor(0xFFFFFFFF);
        Sdk.get().loadSplash(this, "os", adContainer, new SdkAdListener() {
            @Override
            public void onSplashLoaded() {
                ShellLog.e("onSplashLoaded ");
                Sdk.get().showSplash("os");
            }

            @Override
            public void onSplashLoadFailed(String errorMsg) {
                ShellLog.e("load fail " + errorMsg);
                // Load failure, time-over and skip all end the same way: clear the container and
                // finish.
                removeSplashAndFinish();
            }

            @Override
            public void onSplashTimeOver() {
                removeSplashAndFinish();
            }

            @Override
            public void onSplashClicked() {

            }

            @Override
            public void onSplashShow() {
                // Same per-day counting as the interstitial, kept under separate sp_st_ keys. If
                // DateUtil.isSameDay(lastShowTime, now) is true, the count grows, e.g. 2 -> 3; otherwise it
                // restarts at 1. The first ever show reads 0 as the last time.
                long lastTime = System.currentTimeMillis();
                long lastShowTime = (long) ShellPrefs.get("sp_st_last_show_time",0L);
                int dayMaxCount = (int) ShellPrefs.get("sp_st_day_max_count",0);
                ShellPrefs.put("sp_st_day_max_count", DateUtil.isSameDay(lastShowTime,lastTime)?dayMaxCount+1:1);
                ShellPrefs.put("sp_st_last_show_time", lastTime);
            }

            @Override
            public void onSplashSkip() {
                removeSplashAndFinish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ShellLog.d();
        Intent intent = getIntent();
        // A missing intent finishes straight away, before any ad is requested.
        if (intent == null) {
            finish();
            return;
        }

        String type = intent.getStringExtra("type");
        // Calling equals on the literal keeps a missing extra (null) from throwing.
        if ("i".equals(type)) {
            loadInterstitialAd();
        } else if ("s".equals(type)) {
            loadSplashAd();
        }
    }
}
