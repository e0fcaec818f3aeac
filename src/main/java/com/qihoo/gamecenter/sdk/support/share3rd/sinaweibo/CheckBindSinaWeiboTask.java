/*
 * Checks whether the user has a bound Sina Weibo account and, if not, opens the bind screen, then
 * reports a JSON string to the caller's callback. start runs CheckBindTask. Its background step
 * calls the gettoken endpoint through ShareRequestHelper and decrypts the reply with a fresh key
 * held in desKey. onPostExecute parses the reply on the main thread. Status 1 is answered at once
 * with bindurl removed. Any other status launches ContainerActivity with function code 2071 and a
 * registered callback, which turns the screen's reply into a result built by genBindResString.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.login.plugin.http.PluginHttpClient;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.qihoo.gamecenter.sdk.support.share3rd.helper.ShareRequestHelper;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CheckBindSinaWeiboTask implements Dispatcher.PrefetchCallback {

    Context context;
    String desKey;

    /**
     * Activity started by startBindActivity, resolved inside the current package.
     */
    private String activityClassName = "com.qihoo.gamecenter.sdk.activity.ContainerActivity";
    public CheckBindSinaWeiboTask(Context context) {
        this.context = context;
    }
   
    /**
     * Builds {"errno":0,"errmsg":"ok","data":{...}}. "status":1 is put into data only when
     * isBinded is true; otherwise data is an empty object. A reader using optInt("status", -1), as
     * SinaWeiboShareTask does, therefore sees -1 for an unbound result. It returns null only if
     * building the JSON throws.
     */
    final String genBindResString(boolean isBinded) {
     
        try {
            JSONObject root = new JSONObject();
            root.put("errno", 0);
            root.put("errmsg", "ok");
            JSONObject statusObj = new JSONObject();
            if (isBinded) {
                statusObj.put("status", 1);
            }
            root.put("data", statusObj);
            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "GenBindResString result=" + root.toString());
            return root.toString();
        } catch (Exception e) {
            DebugLog.error("Plugin.CheckBindSinaWeiboTask", "gen bind res error!", e);
            e.printStackTrace();
        }
        return null;
    }
    private void startBindActivity(Intent intent, JSONObject data, IDispatcherCallback callback) {
        // A missing or non-string bindurl becomes an empty string, and the bind screen is still
        // launched with it.
        String bindUrl = "";
        try {
            bindUrl = data.getString("bindurl");
        } catch (Exception e) {
            bindUrl = "";
            DebugLog.error("Plugin.CheckBindSinaWeiboTask", "", e);
        }
        DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  BindUrl is " + bindUrl);
        Intent bindIntent = new Intent();
        bindIntent.setClassName(context.getPackageName(), activityClassName);
        bindIntent.putExtra("weibo_bind_url", bindUrl);
        bindIntent.putExtra("function_code", 2071);
        // The share intent's orientation is copied across, defaulting to false when absent, so the
        // bind screen matches the caller's orientation.
        bindIntent.putExtra("screen_orientation", intent.getBooleanExtra("screen_orientation", false));
        bindIntent.putExtra("is_in_sdk_call", true);
        // The callback is stored in CallbackRegistry and only its id travels in the intent, which
        // lets the container activity find the callback later.
        bindIntent.putExtra("callback_id", CallbackRegistry.register(callback));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as an application context.
        if (!(context instanceof Activity)) {
            bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(bindIntent);
    }


    @Override
    public void start(Context context, Intent intent, IDispatcherCallback callback) {
        DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "begin CheckBindSinaWeiboTask... ");

        // Each start makes a new AsyncTask. Its network work runs off the main thread, and
        // onPostExecute runs on the main thread, where starting activities and calling back are
        // done.
        CheckBindTask task = new CheckBindTask(this, intent, callback);
        task.execute();
    }

    class CheckBindTask extends AsyncTask<Void, Void, String> {

        final CheckBindSinaWeiboTask owner;
        final Intent intent;
        final IDispatcherCallback callback;

        CheckBindTask(CheckBindSinaWeiboTask owner, Intent intent, IDispatcherCallback callback) {
            this.owner = owner;
            this.intent = intent;
            this.callback = callback;
        }

        /**
         * The query carries appid and a fresh UUID nonce. The post body carries access_token and
         * sdkver. Note that the local sdkVer actually holds the access token, while the sdkver
         * value comes from getAppIdString.
         */
        private String requestBindUrl(Intent intent) {
            List<LoginModuleUtils.NameValuePair> urlParamsList = new ArrayList<LoginModuleUtils.NameValuePair>();
            String appId = AppInfoUtil.getAppId(owner.context);
            String nonce = LoginModuleUtils.generateUuid();
            String sdkVer = LoginState.getAccessToken();
            urlParamsList.add(new LoginModuleUtils.NameValuePair("appid", appId));
            urlParamsList.add(new LoginModuleUtils.NameValuePair("nonce", nonce));

            List<LoginModuleUtils.NameValuePair> postParamsList = new ArrayList<LoginModuleUtils.NameValuePair>();
            postParamsList.add(new LoginModuleUtils.NameValuePair("access_token", sdkVer));
            String value = LoginModuleUtils.getAppIdString();
            postParamsList.add(new LoginModuleUtils.NameValuePair("sdkver", value));

            // A new key is made per request and kept on owner, so the same key both builds the
            // request and decrypts the reply two lines below.
            owner.desKey = LoginModuleUtils.generateShortId();
            String url = LoginModuleUtils.buildQueryString(
                    "https://share.gameportal.example/11/sinaweibo/gettoken?", urlParamsList, postParamsList, postParamsList, owner.desKey);

            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "appid=" + appId);
            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "nonce=" + nonce);
            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "sdkver = ", value);
            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "url=" + url);

            String result = PluginHttpClient.request(owner.context, url, owner.desKey);
            result = LoginModuleUtils.decryptBase64Des(result, owner.desKey);

            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "result=" + result);
            return result;
        }

        @Override
        protected String doInBackground(Void... params) {
            // BindUrlSupplier routes ShareRequestHelper to requestBindUrl. Whatever string
            // performRequest returns becomes res in onPostExecute.
            ShareRequestHelper.ParamsSupplier supplier = new BindUrlSupplier(this);
            String bindResult = ShareRequestHelper.performRequest(owner.context, supplier);
            return bindResult;
        }

        @Override
        protected void onPostExecute(String res) {
            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + res);
            // With no callback, the result is dropped and no bind screen is opened, even for an
            // unbound account.
            if (callback == null) {
                return;
            }
            // A null reply becomes a 400 "http request exception" error JSON.
            if (res == null) {
                DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask check result is " + LoginModuleUtils.toErrorJson(400, "http request exception"));
                callback.onFinished(LoginModuleUtils.toErrorJson(400, "http request exception"));
                return;
            }
            DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  Json is " + res);
            try {
                JSONObject json = new JSONObject(res);
                // getInt and getJSONObject throw when a key is missing, and the catch below then
                // forwards the raw reply text.
                int errno = json.getInt("errno");
                if (0 == errno) {
                    JSONObject data = json.getJSONObject("data");
                    int status = data.getInt("status");
                    if (1 == status) {
                        // For a bound account the bind URL is stripped before the JSON goes back
                        // to the caller.
                        if (data.has("bindurl")) {
                            data.remove("bindurl");
                        }
                        DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + json.toString());
                        callback.onFinished(json.toString());
                    } else if (-11 == status) {
                        owner.startBindActivity(intent, data, new BindWeiboCallbackFirst(this));
                    } else {
                        owner.startBindActivity(intent, data, new BindWeiboCallbackSecond(this));
                    }
                } else {
                    DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + res);
                    // A non-zero errno is passed on unchanged as the server sent it.
                    callback.onFinished(res);
                }
            } catch (Exception e) {
                DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask  result is " + res);
                // Parse failures, such as non-JSON text or a missing data or status field, forward
                // res as is.
                callback.onFinished(res);
            }
        }

        /**
         * Adapts requestBindUrl to the ParamsSupplier interface so ShareRequestHelper can run it
         * on the background thread.
         */
        class BindUrlSupplier implements ShareRequestHelper.ParamsSupplier {

            final CheckBindTask task;

            BindUrlSupplier(CheckBindTask task) {
                this.task = task;
            }

            @Override
            public String getParams() {
                String result = task.requestBindUrl(task.intent);
                return result;
            }

        }

        /**
         * Maps the bind screen's reply: "true" gives a bound result, the text "null" gives a null
         * result, and anything else gives an unbound result. A real null is not equal to "null",
         * so it falls to the last branch and yields genBindResString(false).
         */
        class BindWeiboCallbackFirst implements IDispatcherCallback {

            final CheckBindTask task;

            BindWeiboCallbackFirst(CheckBindTask task) {
                this.task = task;
            }

            @Override
            public void onFinished(String data) {
                if ("true".equals(data)) {
                    data = task.owner.genBindResString(true);
                    DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "binWeiboCallback  result is " + data);
                } else if ("null".equals(data)) {
                    DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "binWeiboCallback  result is null");
                    task.callback.onFinished(null);
                    return;
                } else {
                    data = task.owner.genBindResString(false);
                    DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "binWeiboCallback  result is " + data);
                }
                task.callback.onFinished(data);
            }
        }

        /**
         * Behaves exactly like BindWeiboCallbackFirst; it is used for statuses other than 1 and
         * -11.
         */
        class BindWeiboCallbackSecond implements IDispatcherCallback {

            final CheckBindTask task;

            BindWeiboCallbackSecond(CheckBindTask task) {
                this.task = task;
            }

            @Override
            public void onFinished(String data) {
                if ("true".equals(data)) {
                    data = task.owner.genBindResString(true);
                    DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "binWeiboCallback  result is " + data);
                } else if ("null".equals(data)) {
                    DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "binWeiboCallback  result is null");
                    task.callback.onFinished(null);
                    return;
                } else {
                    data = task.owner.genBindResString(false);
                    DebugLog.debug("Plugin.CheckBindSinaWeiboTask", "binWeiboCallback  result is " + data);
                }
                task.callback.onFinished(data);
            }
        }
    }

}
