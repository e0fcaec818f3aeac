/*
 * Takes over the container activity with a control that shows no view. On create it builds the
 * status URL from the intent's extras and fetches it on a worker thread. Back on the UI thread, it
 * hands the answer to the container's callback and finishes the activity.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;
import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;

/**
 * The anti-addiction query (code 2052): asks the service for the user's real-name status and hands
 * its answer, {"error_code":0,"content":{"ret":[{"status":N}]}}, to the callback. No screen.
 */
public class AntiAddictionLauncher implements Dispatcher.ActivityLauncher {
    private static final String STATUS_URL = "https://api.vendor.example/10/antiaddiction/status";

    @Override
    public void run(ActivityHost host, final Intent intent) {
        final Activity activity = (Activity) host;
        ((ActivityContainer) activity).setActivityControl(new BaseActivityControl(host) {
            @Override
            public void onCreateControl(Bundle savedInstanceState) {
                super.onCreateControl(savedInstanceState);
                // String.valueOf turns a missing extra into the text "null", so the query always
                // carries all three parameters.
                final String url = Uri.parse(STATUS_URL).buildUpon()
                        .appendQueryParameter("qid", String.valueOf(intent.getStringExtra("qihoo_user_id")))
                        .appendQueryParameter("access_token", String.valueOf(intent.getStringExtra("access_token")))
                        .appendQueryParameter("insdk_version", String.valueOf(intent.getStringExtra("insdk_version")))
                        .build().toString();
                new Thread(() -> {
                    // There is a single try; request gives null when the server did not answer
                    // with error_code 0, and the fixed network-error JSON replaces it.
                    String answer = PluginHttpClient.request(activity, url, 1, false);
                    final String result = answer != null ? answer : "{\"error_code\":1,\"error_msg\":\"network error\"}";
                    // Both steps run on the UI thread, the callback first, so the result is
                    // delivered before the activity closes.
                    activity.runOnUiThread(() -> {
                        ((ActivityContainer) activity).execCallback(result);
                        activity.finish();
                    });
                }).start();
            }
        });
    }
}
