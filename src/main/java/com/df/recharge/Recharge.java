package com.df.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.core.util.AppContextHolder;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Joins the game-center SDK to the game: hands it the application and opens its quit screen.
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
    }

    public void onCreate(Activity activity, Map<String, Object> config) {
    }

    public void handleIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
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
