/*
 * Shows a splash ad, then hands off to the activity named by getLaunchActivityClass. onCreate asks
 * for three runtime permissions. The result callback then initializes ads and starts the splash,
 * whatever was granted. A delayed message 10 on mHandler acts as a fallback timer; the ad listener
 * can end the wait early or replace that timer. goToMain clears any pending message before it
 * finishes this activity and starts the target.
 */
package com.fennevan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.fennevan.sdk.Sdk;
import com.fennevan.sdk.SdkAdListener;
import com.selbera.qctf.qihoo.R;
import com.umeng.sdk.impl.BaseApplication;
import com.umeng.sdk.impl.ShellLog;

public class LaunchActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    // message 10: splash wait is over, continue to the main activity
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Any other message code returns false, which leaves the message to the Handler's
            // default handling.
            if (message.what == 10) {
                ShellLog.d();
                goToMain();
                return true;
            }
            return false;
        }
    });


    private void goToMain() {
        // Cleared first so that a still-pending message 10 cannot run goToMain a second time after
        // this hand-off.
        mHandler.removeCallbacksAndMessages(null);
        finish();
        Class<?> cls = getLaunchActivityClass();
        startActivity(new Intent(this, cls));
        // Zero resource ids turn off the transition animation between this activity and the next
        // one.
        overridePendingTransition(0, 0);
    }

    /**
     * Subclasses override this to name the activity to start; StartActivity returns
     * UnityPlayerActivity.
     */
    protected Class<?> getLaunchActivityClass() {
        return null;
    }

    private void startSplashAd() {
        // Fallback: if no listener callback ends the wait first, the main activity starts after
        // 3.5 seconds.
        mHandler.sendEmptyMessageDelayed(10, 3500);

        View adLayout = findViewById(R.id.sp_layout);
        Sdk.get().loadSplash(this, "s", (FrameLayout) adLayout, new SdkAdListener() {
            @Override
            public void onSplashLoadFailed(String errorMsg) {
                // Skips the hand-off when the activity is already finishing, for example because
                // the 3.5-second fallback fired first.
                if (isFinishing()) {
                    return;
                }
                goToMain();
            }

            @Override
            public void onSplashLoaded() {
                if (isFinishing()) {
                    return;
                }
                Sdk.get().showSplash("s");
                // Replaces the fallback with a fresh 3-second timer, counted from the call to
                // showSplash.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(10, 3000);
            }

            @Override
            public void onSplashTimeOver() {
                goToMain();
            }

            @Override
            public void onSplashShow() {
                // Cancels whatever timer is pending at that moment, so time-over or skip ends the
                // splash.
                mHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onSplashSkip() {
                goToMain();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the window background so only the layout is drawn behind the ad.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_main_df);
        String[] params = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Request code 1024 is the value onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, params, 1024);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is never read, so the ad path runs whether the permissions were granted or
        // denied.
        if (requestCode == 1024) {
            ShellLog.d("onRequestPermissionsResult");
            ((BaseApplication) getApplication()).initAds();
            startSplashAd();
        }
    }
}
