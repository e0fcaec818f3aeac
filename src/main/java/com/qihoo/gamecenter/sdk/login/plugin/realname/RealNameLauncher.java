/*
 * Replaces the container activity's content with a form built in code: a title, name and id-number
 * fields, and a submit button. Submitting sends both values as query parameters from a worker
 * thread and handles the answer on the UI thread. Only errno 0 reaches the container's callback
 * and closes the activity; any other answer shows a toast and leaves the form open. Back reports a
 * cancel unless the intent's policy forbids skipping.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;
import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.account.PluginUser;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;
import com.qihoo.gamecenter.sdk.support.utils.OrientationUtil;

import org.json.JSONObject;

/**
 * The real-name screen (code 260): name and id number, sent to the real-name service; the
 * service's answer goes to the callback. Policy 3 (smrzCode_) cannot be skipped with back.
 */
public class RealNameLauncher implements Dispatcher.ActivityLauncher {
    private static final String SUBMIT_URL = "https://api.vendor.example/10/realname/submit";

    @Override
    public void run(ActivityHost host, final Intent intent) {
        final Activity activity = (Activity) host;
        ((ActivityContainer) activity).setActivityControl(new BaseActivityControl(host) {
            private EditText name;
            private EditText idNumber;
            private Button submit;

            @Override
            public void onCreateControl(Bundle savedInstanceState) {
                super.onCreateControl(savedInstanceState);
                // The boolean extra picks the orientation before any view is laid out.
                OrientationUtil.setOrientation(intent.getBooleanExtra("screen_orientation", false), activity);
                LinearLayout form = new LinearLayout(activity);
                form.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(activity);
                title.setText("实名认证");
                name = new EditText(activity);
                name.setHint("真实姓名");
                idNumber = new EditText(activity);
                idNumber.setHint("身份证号码");
                submit = new Button(activity);
                submit.setText("提交");
                submit.setOnClickListener(v -> submit());
                form.addView(title);
                form.addView(name);
                form.addView(idNumber);
                form.addView(submit);
                activity.setContentView(form);
            }

            private void submit() {
                String qid = intent.getStringExtra("qihoo_user_id");
                // The user id from the intent is used when it is non-empty; otherwise PluginUser's
                // qid is sent. Name and id number are trimmed of surrounding spaces.
                final String url = Uri.parse(SUBMIT_URL).buildUpon()
                        .appendQueryParameter("qid", TextUtils.isEmpty(qid) ? PluginUser.getQid() : qid)
                        .appendQueryParameter("name", name.getText().toString().trim())
                        .appendQueryParameter("idcard", idNumber.getText().toString().trim()).build().toString();
                // The button stays disabled until the answer comes back, so repeated taps cannot
                // send the form twice; answered enables it again on every path.
                submit.setEnabled(false);
                new Thread(() -> {
                    // One try; a failed request yields null.
                    final String answer = PluginHttpClient.request(activity, url, 1, false);
                    activity.runOnUiThread(() -> answered(answer));
                }).start();
            }

            private void answered(String answer) {
                submit.setEnabled(true);
                JSONObject json;
                try {
                    // A null answer makes the constructor throw, so network failures and
                    // unreadable bodies both end at the network toast.
                    json = new JSONObject(answer);
                } catch (Exception e) {
                    ToastUtil.show(activity, "网络异常，请稍后再试");
                    return;
                }
                // A missing errno counts as -1, which is a failure; the server's errmsg is shown
                // when present, and a fixed text otherwise.
                if (json.optInt("errno", -1) != 0) {
                    ToastUtil.show(activity, json.optString("errmsg", "认证失败"));
                    return;
                }
                ((ActivityContainer) activity).execCallback(answer);
                activity.finish();
            }

            @Override
            public void onBackPressedControl() {
                // Policy 3 in the smrzCode_ extra swallows Back entirely: no callback is sent and
                // the activity stays open.
                if (intent.getIntExtra("smrzCode_", 0) == 3) {
                    return;
                }
                ((ActivityContainer) activity).execCallback("{\"errno\":-1,\"errmsg\":\"cancelled\"}");
                super.onBackPressedControl();
            }
        });
    }
}
