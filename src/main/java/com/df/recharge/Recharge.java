package com.df.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.core.util.AppContextHolder;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.suspend.manager.SuspendManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Joins the game-center SDK to the game: hands it the application, keeps its floating icon over the
 * game screen while that is in front, and opens its quit screen.
 */
public class Recharge {
    private static Recharge instance;

    public static synchronized Recharge get() {
        if (instance == null) {
            instance = new Recharge();
        }
        return instance;
    }

    public void init(Context app, Map<String, Object> config) {
        AppContextHolder.setAppContext(app.getApplicationContext());
        CurrentUser.initCryptKey(app.getApplicationContext());
    }

    public void onCreate(Activity activity, Map<String, Object> config) {
        SuspendManager.getInstance().init(activity.getApplicationContext(), activity);
    }

    public void handleIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume(Activity activity) {
        SuspendManager.getInstance().setFloatIconVisible(true);
    }

    public void onPause(Activity activity) {
        SuspendManager.getInstance().setFloatIconVisible(false);
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        SuspendManager.getInstance().destroy();
    }

    /** Opens the SDK's quit screen; the callback hears only a choice to quit. */
    public void exitConfirm(Activity activity, final ExitCallback callback) {
        Intent intent = new Intent();
        intent.putExtra("function_code", Dispatcher.FUNCTION_QUIT);
        LoginModuleUtils.invokeSdkActivity(activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                try {
                    if (data != null && new JSONObject(data).optBoolean("quit")) {
                        callback.onConfirmExit();
                    }
                } catch (JSONException e) {
                    // not a choice: the game goes on
                }
            }
        });
    }
}
