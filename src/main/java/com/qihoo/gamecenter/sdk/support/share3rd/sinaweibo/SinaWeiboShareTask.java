/*
 * Posts text, optionally with an image, to Sina Weibo through the portal's share endpoint, after
 * first confirming the account is bound. start stores context, intent and callback in fields and
 * runs CheckBindSinaWeiboTask. Only a check result with errno 0 and data.status 1 leads on to
 * doSinaWeiboShare; any other check result goes straight to the caller. doSinaWeiboShare runs
 * performShare off the main thread through ShareRequestHelper. performShare validates the content
 * and image locally before sending and decrypting the reply. The shared fields must be set by
 * start before performShare reads them.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;
import com.qihoo.gamecenter.sdk.login.plugin.utils.AppIdResolver;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.qihoo.gamecenter.sdk.support.share3rd.helper.ShareRequestHelper;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SinaWeiboShareTask implements Dispatcher.PrefetchCallback {

    private Context context;
    private String desKey;
    IDispatcherCallback callback;

    private Intent intent;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. The check uses >, so a file of exactly this size is
     * accepted.
     */
    private long maxImageBytes = 5 * 1024 * 1024;
    /**
     * Set to 1 when start begins and to 2 when the share request is launched.
     */
    private int shareStep = 0;

    public SinaWeiboShareTask(Context context) {

        this.context = context;
    }

    /**
     * Builds the JSON used for local validation failures, with data.status fixed at 0. For
     * example, (-1, msg) gives errno -1, errmsg msg, the current time in milliseconds, and data
     * {"status":0}. It returns null only if building the JSON throws.
     */
    public static String buildResultJson(int errno, String errmsg) {
        try {
            JSONObject json = new JSONObject();
            json.put("errno", errno);
            json.put("errmsg", errmsg);
            json.put("time", System.currentTimeMillis());
            JSONObject dataObj = new JSONObject();
            dataObj.put("status", 0);
            json.put("data", dataObj);
            return json.toString();
        } catch (Exception e) {
        }
        return null;
    }

    private void doSinaWeiboShare() {
        DebugLog.debug("Plugin.SinaWeiboShareTask", "doSinaWeiboShare Entry!");
        shareStep = 2;
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = ShareRequestHelper.performRequest(context, new ShareRequestHelper.ParamsSupplier() {

                    @Override
                    public String getParams() {
                        // performShare runs here on the AsyncTask's background thread, so its file
                        // checks and HTTP calls stay off the main thread.
                        return performShare();
                    }
                });

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                DebugLog.debug("Plugin.SinaWeiboShareTask", "SinaWeiboShare result is " + result);

                if (callback != null) {
                    if (result == null) {
                        // A null result from the request becomes a 400 "http request exception"
                        // error JSON before it reaches the caller.
                        result = LoginModuleUtils.toErrorJson(400, "http request exception");
                    }
                    callback.onFinished(result);
                }

            }
        };
        task.execute();

    }


    private void doCheckBindSinaWeibo(IDispatcherCallback callback) {
        DebugLog.debug("Plugin.SinaWeiboShareTask", "doCheckBindSinaWeibo Entry!");
        // The share intent is passed on, so a bind screen, if one is needed, takes the same
        // screen_orientation extra.
        CheckBindSinaWeiboTask task = new CheckBindSinaWeiboTask(this.context);
        task.start(context, intent, callback);
    }


    /**
     * Takes the text from the last dot and compares it case-insensitively. For example,
     * "a/photo.JPG" gives ".JPG" and is accepted, "/x.d/photo" gives ".d/photo" and is rejected,
     * and a path with no dot is rejected.
     */
    private boolean isSupportedImageType(String imagePath) {
        int i = imagePath.lastIndexOf(".");
        if (i < 0) {
            return false;
        }
        String ext = imagePath.substring(i);
        if (".jpeg".equalsIgnoreCase(ext)) {
            return true;
        }
        if (".jpg".equalsIgnoreCase(ext)) {
            return true;
        }
        if (".png".equalsIgnoreCase(ext)) {
            return true;
        }
        if (".gif".equalsIgnoreCase(ext)) {
            return true;
        }

        return false;
    }

    private String performShare() {

        List<LoginModuleUtils.NameValuePair> urlParamsList = new ArrayList<LoginModuleUtils.NameValuePair>();
        String appId = AppIdResolver.resolveAppId(context, intent);
        String nonce = LoginModuleUtils.generateUuid();
        String content = intent.getStringExtra("weibo_content");
        String content_pic = intent.getStringExtra("weibo_content_pic");
        String sdkVer = LoginState.getAccessToken();
        urlParamsList.add(new LoginModuleUtils.NameValuePair("appid", appId));
        urlParamsList.add(new LoginModuleUtils.NameValuePair("nonce", nonce));

        List<LoginModuleUtils.NameValuePair> postParamsList = new ArrayList<LoginModuleUtils.NameValuePair>();
        postParamsList.add(new LoginModuleUtils.NameValuePair("content", content));
        postParamsList.add(new LoginModuleUtils.NameValuePair("access_token", sdkVer));
        String value = LoginModuleUtils.getAppIdString();
        postParamsList.add(new LoginModuleUtils.NameValuePair("sdkver", value));

        // The key is kept in the field so that both the request below and the decrypt of its reply
        // use it.
        desKey = LoginModuleUtils.generateShortId();
        String url = LoginModuleUtils.buildQueryString("https://share.gameportal.example/11/sinaweibo/share?", urlParamsList, postParamsList, postParamsList, desKey);

        DebugLog.debug("Plugin.SinaWeiboShareTask", "appid=" + appId);
        DebugLog.debug("Plugin.SinaWeiboShareTask", "nonce=" + nonce);
        DebugLog.debug("Plugin.SinaWeiboShareTask", "content=" + content);
        DebugLog.debug("Plugin.SinaWeiboShareTask", "content_pic=" + content_pic);
        DebugLog.debug("Plugin.SinaWeiboShareTask", "sdkver = ", value);
        DebugLog.debug("Plugin.SinaWeiboShareTask", "url=" + url);


        String result = null;
        boolean checkOk = false;
        // Checks run in this order: empty content gives -1; then, only when an image path is
        // given: missing file -4, directory -5, over the size limit -2, unsupported extension -3.
        // Codes -4 and -5 carry the same message text.
        if (TextUtils.isEmpty(content)) {
            result = SinaWeiboShareTask.buildResultJson(-1, "微博分享内容为空");
        } else if (!TextUtils.isEmpty(content_pic)) {
            File imgFile = new File(content_pic);
            if (!imgFile.exists()) {
                result = SinaWeiboShareTask.buildResultJson(-4, "微博分享指定的图片不存在");
                DebugLog.debug("Plugin.SinaWeiboShareTask", "result=" + result);
            } else if (imgFile.isDirectory()) {
                result = SinaWeiboShareTask.buildResultJson(-5, "微博分享指定的图片不存在");
                DebugLog.debug("Plugin.SinaWeiboShareTask", "result=" + result);
            } else if (imgFile.length() > maxImageBytes) {
                result = SinaWeiboShareTask.buildResultJson(-2, "微博分享图片文件过大");
                DebugLog.debug("Plugin.SinaWeiboShareTask", "result=" + result);
            } else if (!isSupportedImageType(content_pic)) {
                result = SinaWeiboShareTask.buildResultJson(-3, "微博分享的图片类型不对");
                DebugLog.debug("Plugin.SinaWeiboShareTask", "result=" + result);
            } else {
                checkOk = true;
            }
        } else {
            checkOk = true;
        }
        // The network is reached only when every check passed. With an image path, the file is
        // sent under the field name "picture"; otherwise a plain request is made.
        if (checkOk) {
            if (!TextUtils.isEmpty(content_pic)) {
                result = PluginHttpClient.requestWithFile(context, url, content_pic, "picture", desKey);
            } else {
                result = PluginHttpClient.request(context, url, desKey);

            }
            result = LoginModuleUtils.decryptBase64Des(result, desKey);
            DebugLog.debug("Plugin.SinaWeiboShareTask", "result=" + result);
        }

        // Either a local error JSON from buildResultJson or the decrypted server reply.
        return result;
    }

    @Override
    public void start(Context context, Intent intent, IDispatcherCallback callback) {
        DebugLog.debug("Plugin.SinaWeiboShareTask", "begin SinaWeiboShareTask... ");
        this.context = context;
        this.intent = intent;
        this.callback = callback;
        shareStep = 1;
        // This callback receives CheckBindSinaWeiboTask's final result, whether that comes
        // straight from the server or after the bind screen.
        this.doCheckBindSinaWeibo(new IDispatcherCallback() {

            @Override
            public void onFinished(String data) {
                DebugLog.debug("Plugin.SinaWeiboShareTask", "check bind res = ", data);
                try {
                    if (data != null) {
                        JSONObject root = new JSONObject(data);
                        // optInt and optJSONObject return defaults instead of throwing. An unbound
                        // result from genBindResString has an empty data object, reads as status
                        // -1, and falls through.
                        int errno = root.optInt("errno", -1);
                        if (0 == errno) {
                            JSONObject dataObj = root.optJSONObject("data");
                            if (dataObj != null) {
                                int status = dataObj.optInt("status", -1);
                                if (1 == status) {
                                    doSinaWeiboShare();
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.debug("Plugin.SinaWeiboShareTask", "run error!", e);
                }
                // Anything other than a confirmed bind is forwarded unchanged, including null when
                // the bind screen was left with back.
                if (SinaWeiboShareTask.this.callback != null) {
                    SinaWeiboShareTask.this.callback.onFinished(data);
                }
            }
        });
    }


}
