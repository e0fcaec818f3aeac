/*
 * Hosts every SDK screen in one activity. onCreate looks up the launcher for the intent's function
 * code and runs it; a launcher may install a control, which then receives onCreate and each later
 * lifecycle, back, result, focus and new-intent call. The activity also acts as the control's
 * host, so a call that a control passes on ends in the activity's own empty methods, or in the
 * plain back behaviour. execCallback answers the caller once, through CallbackRegistry.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;
import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

/**
 * The one activity of the SDK's screens. The launcher of the intent's "function_code" sets it up
 * (before any content) and may install a control, which then gets the lifecycle, back key,
 * results and new intents. The caller's callback ("callback_id") is answered once.
 */
public class ContainerActivity extends Activity implements ActivityHost, ActivityContainer {
    static final String TAG = "ContainerActivity";
    /**
     * Null until a launcher installs one; every forwarding method checks it.
     */
    private ActivityHost control;
    private int callbackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // 0 when absent; registry ids start at 1, so such a screen answers nobody.
        callbackId = intent.getIntExtra("callback_id", 0);
        int code = intent.getIntExtra("function_code", 0);
        Dispatcher.ActivityLauncher launcher = Dispatcher.getLauncher(code);
        if (launcher == null) {
            DebugLog.error(TAG, "unknown function_code ", code);
            // For code 999 the caller gets {"errno":-1,"errmsg":"unknown function_code 999"}
            // before the screen closes.
            execCallback("{\"errno\":-1,\"errmsg\":\"unknown function_code " + code + "\"}");
            finish();
            return;
        }
        // run comes first because it is where a launcher may call setActivityControl; only after
        // it is there a control to create.
        launcher.run(this, intent);
        if (control != null) {
            control.onCreateControl(savedInstanceState);
        }
    }

    public void setActivityControl(ActivityHost control) {
        this.control = control;
    }

    @Override
    public void execCallback(String data) {
        // Removing the entry makes a second call find null and do nothing.
        IDispatcherCallback callback = CallbackRegistry.remove(callbackId);
        if (callback != null) {
            callback.onFinished(data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (control != null) {
            control.onResumeControl();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (control != null) {
            control.onPauseControl();
        }
    }

    @Override
    protected void onDestroy() {
        // The control is torn down before the activity's own destroy.
        if (control != null) {
            control.onDestroyControl();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without a control, back finishes the activity as in a plain activity.
        if (control != null) {
            control.onBackPressedControl();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (control != null) {
            control.onActivityResultControl(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (control != null) {
            control.onWindowFocusChangedControl(hasFocus);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (control != null) {
            control.onNewIntentControl(intent);
        }
    }

    // The activity's own part, reached when a control hands a call back (BaseActivityControl).

    @Override
    public void onCreateControl(Bundle savedInstanceState) {
    }

    @Override
    public void onResumeControl() {
    }

    @Override
    public void onPauseControl() {
    }

    @Override
    public void onDestroyControl() {
    }

    @Override
    public void onBackPressedControl() {
        // This calls super, not this.onBackPressed: the activity's own override would hand the
        // press to the control again, which could hand it back here without end.
        super.onBackPressed();
    }

    @Override
    public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onWindowFocusChangedControl(boolean hasFocus) {
    }

    @Override
    public void onNewIntentControl(Intent intent) {
    }
}
