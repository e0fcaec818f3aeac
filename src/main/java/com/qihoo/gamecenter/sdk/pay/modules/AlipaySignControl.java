/*
 * Drives an Alipay contract-signing flow and reports the outcome to the current plugin as JSON.
 * Creation checks that the Alipay app is installed, then runs a status task for the current user:
 * a successful reply with a sign URL opens it in that app, while an empty URL is reported as
 * success at once. Any reply sets pendingQuery, so the next resume, if signed is still true, runs
 * the same task again and reports success only when the URL has become empty. Every outcome is
 * reported through notifySignResult, which sends it to the plugin and finishes the activity.
 */
package com.qihoo.gamecenter.sdk.pay.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.pay.bankcard.ZfbdkStatusTask;
import com.qihoo.gamecenter.sdk.pay.bankcard.ZfbdkStatusTask.ZfbdkStatusResult;
import com.qihoo.gamecenter.sdk.pay.component.LoadingHelper;
import com.qihoo.gamecenter.sdk.pay.component.PayDialog;
import com.qihoo.gamecenter.sdk.pay.order.PayUtils;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AlipaySignControl extends BaseActivityControl {

    private Activity activity;
    /**
     * startSign sets this once the app is found, error replies clear it, and the resume re-query
     * clears it before querying, so that re-query starts only while it is true.
     */
    private boolean signed;
    /**
     * Armed only by a status reply, so resumes that happen before any reply never start the
     * re-query.
     */
    private boolean pendingQuery = false;

    public AlipaySignControl(ActivityHost activityHost, Intent intent) {

        super(activityHost);

        this.activity = (Activity) activityHost;
    }

    /**
     * Maps the internal code to the JSON reply: 0 gives err_code 0, while -2 and any other value
     * give err_code -1 with different messages; for example notifySignResult(-2) sends err_code -1
     * with the install-required text. If a put throws, the partly filled object is still sent.
     */
    private void notifySignResult(int errcode) {
        JSONObject result = new JSONObject();
        String errmsg;
        try {
            if (errcode == 0) {
                result.put("err_code", 0);
                errmsg = "签约成功";
            } else {
                if (errcode == -2) {
                    result.put("err_code", -1);
                    errmsg = "您需要安装支付宝才能开通";
                } else {
                    result.put("err_code", -1);
                    errmsg = "签约失败";
                }
            }
            result.put("err_msg", errmsg);
        } catch (Exception e) {
        }
        DebugLog.log("AlipaySign", "sign json:" + result.toString());
        if (LoadingHelper.INSTANCE.isShowing()) {
            LoadingHelper.INSTANCE.dismiss();
        }
        // The outcome is handed to the plugin with command 21 before the activity finishes, so the
        // caller still learns it.
        ApkPluggingManager.getInstance().doPluginCommandFormHostToCurPlugin(21, result.toString());
        this.activity.finish();
    }

    private void startSign() {
        LoadingHelper.INSTANCE.show(this.activity, "正在跳转去支付宝签约...");
        // With the app missing, the loading dialog just shown is dismissed and -2 is reported,
        // which finishes the activity, so no status task runs.
        if (!PayUtils.isAlipayInstalled(activity)) {
            LoadingHelper.INSTANCE.dismiss();
            notifySignResult(-2);
            return;
        } else {
            setSigned(true);
        }
        ZfbdkStatusTask task = new ZfbdkStatusTask(activity, new TaskCallbacks.ResultCallback<ZfbdkStatusResult>() {
            @Override
            public void onResult(int what, String msg, ZfbdkStatusResult result) {
                // Set before the reply is checked, so error replies arm the re-query too; they
                // also clear signed, which makes that re-query return early.
                pendingQuery = true;
                DebugLog.log("AlipaySign","httpResp:" + result);
                if (result != null && result.getErrorCode() == 0) {
                    String url;
                    // A successful response with no sign URL opens nothing: the contract is
                    // already signed, so success is reported at once, as the status query does.
                    if (TextUtils.isEmpty(result.getSignUrl())) {
                        setSigned(true);
                        notifySignResult(0);
                        return;
                    }
                    String encodeUrl = "";
                    try {
                        // The sign URL is GBK-encoded and appended as the url parameter of the
                        // alipays link, so its own ?, & and = characters stay inside that one
                        // parameter.
                        encodeUrl = URLEncoder.encode(result.getSignUrl(), "GBK");
                        url = "alipays://platformapi/startapp?appId=20000067&url=";
                    } catch (UnsupportedEncodingException e) {
                        setSigned(false);
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url + encodeUrl));
                    activity.startActivity(intent);
                } else {
                    setSigned(false);
                    notifySignResult(-1);
                }
            }
        });
        // The task is keyed by the current user's qid; its callback is the only place the signing
        // link is opened.
        task.execute(CurrentUser.getQid());
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isSigned() {
        return this.signed;
    }

    @Override
    public void onCreateControl(Bundle savedInstanceState) {

        super.onCreateControl(savedInstanceState);
        this.startSign();
    }

    @Override
    public void onNewIntentControl(Intent intent) {
        super.onNewIntentControl(intent);

        if (intent == null) {
            return;
        }
        int code = intent.getIntExtra("action_code", -1);
        switch (code) {
            case 4010201:
            case 4009911:
                LoadingHelper.INSTANCE.dismiss();
                if (PayDialog.getCurrent() != null) {
                    PayDialog.getCurrent().dismiss();
                }

                PayUtils.handleActionCode(activity, false, code, true);

                break;
            default:
                break;
        }
    }

    @Override
    public void onResumeControl() {
        super.onResumeControl();

        if (this.pendingQuery) {
            // Cleared first, so each status reply allows at most one re-query.
            this.pendingQuery = false;
            boolean signed = this.isSigned();
            if (!signed) {
                return;
            }
            if (LoadingHelper.INSTANCE.isShowing()) {
                LoadingHelper.INSTANCE.dismiss();
            }
            this.setSigned(!signed);
            LoadingHelper.INSTANCE.show(this.activity, "正在查询签约状态...");
            ZfbdkStatusTask task = new ZfbdkStatusTask(activity, new TaskCallbacks.ResultCallback<ZfbdkStatusResult>() {
                @Override
                public void onResult(int what, String msg, ZfbdkStatusResult result) {
                    LoadingHelper.INSTANCE.dismiss();
                    DebugLog.log("AlipaySign","httpResp:" + result);
                    if (result != null) {
                        DebugLog.log("AlipaySign","errcode:" + result.getErrorCode());
                    }
                    if (result != null && result.getErrorCode() == 0) {
                        // After the return from signing, an empty sign URL is reported as success
                        // (0) and a URL still present as failure (-1).
                        if (TextUtils.isEmpty(result.getSignUrl())) {
                            notifySignResult(0);
                        } else {
                            notifySignResult(-1);
                        }
                    } else {
                        notifySignResult(-1);
                    }
                    activity.finish();
                }
            });
            task.execute(CurrentUser.getQid());
        }
    }
}
