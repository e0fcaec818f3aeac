/*
 * Shows the Weibo binding screen inside a container activity. run keeps the host as the Activity
 * and stores the intent. It applies immersive mode from the "screen_orientation" extra, requests
 * window features, and installs a control. On create, the control builds a WeiBoBindView and sets
 * it as the content. On back press, it reports the text "null" through the container and finishes.
 * The activity and intent fields are filled by run and read by the inner control, so run must come
 * before onCreateControl.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;
import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo.weibobind.WeiBoBindView;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

public class BindSinaWeiboLayer  implements Dispatcher.ActivityLauncher{
    
    private Activity activity;
  
    private Intent intent;
   
    private WeiBoBindView bindView;

    @Override
    public void run(ActivityHost activityHost, Intent intent) {
        this.activity = (Activity) activityHost;
        this.intent = intent;
        // A missing "screen_orientation" key defaults to true here. CheckBindSinaWeiboTask always
        // puts the key, so this default is not used for its launches.
        boolean isLand = this.intent.getExtras().getBoolean("screen_orientation", true); 
        LoginModuleUtils.setImmersiveMode(isLand, activity);
        // Window features must be requested before any content is set, and that happens later in
        // onCreateControl.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        try {
            ((ActivityContainer) activity).setActivityControl(new BindSinaWeiboControl(activityHost));
        } catch (Exception e) {
            DebugLog.error("BindSinaWeiboLayer", "", e);
        }
    }
    
    private class BindSinaWeiboControl extends BaseActivityControl {

        public BindSinaWeiboControl(ActivityHost activityHost) {
            super(activityHost);
        }

        @Override
        public void onActivityResultControl(int requestCode, int resultCode, Intent intent) {
            super.onActivityResultControl(requestCode, resultCode, intent);
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            super.onCreateControl(savedInstanceState);
            bindView = new WeiBoBindView(activity, intent);
            activity.setContentView(bindView);
        }

        @Override
        public void onPauseControl() {
            super.onPauseControl();
        }

        @Override
        public void onDestroyControl() {
            super.onDestroyControl();
            // bindView is only assigned in onCreateControl, so this relies on create having run
            // first.
            bindView.onFinish();
        }

    
        @Override
        public void onBackPressedControl() {
            super.onBackPressedControl();
            ((ActivityContainer) activity).execCallback("null");
            // The string is the literal text "null", not a null reference. The bind callbacks in
            // CheckBindSinaWeiboTask match this exact text and pass a real null to their caller.
            activity.finish();
        }
    }
}
