/*
 * Static helpers that run real-name verification and anti-addiction status queries for the
 * logged-in user. They build Intents tagged with function code 260 for the real-name screen or
 * 2052 for the anti-addiction query. Those Intents then go to LoginModuleUtils.invokeSdkActivity,
 * a PluginDispatcher, or the plugin manager through doPluggingCommand. The pay-time flow runs
 * checkPayRealName, then launchRealNameVerification, which marks the screen as shown in
 * RealNamePrefs. queryRealNameStatus stores the queried status there, and isRealNameVerified later
 * reads it back, keyed by qid.
 */
package com.qihoo.gamecenter.sdk.login.plugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.account.PluginUser;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.RealNamePrefs;
import com.qihoo.gamecenter.sdk.login.plugin.PluginDispatcher;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and holds no fields, so all shared state lives in RealNamePrefs,
 * LoginState, PluginUser and the plugin manager.
 */
public class RealNameUtils {

    /**
     * 构建支付前实名认证的 Intent
     */
    private static Intent buildPayRealNameIntent(Context context, String from, int smzcode) {
        Bundle data = new Bundle();
        // The landscape flag is taken from the caller's current configuration so the opened screen
        // can match its orientation.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        data.putBoolean("screen_orientation", landscape);
        // The from argument is stored as the user id; checkPayRealName passes LoginState's qid
        // here.
        data.putString("qihoo_user_id", from);
        data.putString("ui_background_pictrue", "");
        data.putInt("function_code", 260);
        // The pay mode (0 to 3) and a fixed style of 2 travel with the Intent, and
        // handlePluginRealName logs them; the login-after Intent omits both, so that log shows -1
        // for them.
        data.putInt("smrzCode_", smzcode);//实名认证状态
        data.putInt("smrzCode_style", 2);//实名认证样式
        Intent intent = new Intent();
        intent.putExtra("is_in_sdk_call", true);
        // The origin tag is always "pay_before", whatever value from holds.
        intent.putExtra("real_name_from", "pay_before");
        intent.putExtras(data);
        return intent;
    }

    /**
     * 查询防沉迷实名状态，并把结果存储到本地
     *
     * @param context 传入的context
     */
    public static void queryRealNameStatus(final Context context) {
        // With no context nothing is queried, and nothing is stored.
        if (context == null) {
            return;
        }

        DebugLog.log("main_query_antandition", "母包实名制内的 resetFcmTask start");
        // The token and qid come from PluginUser, not LoginState, so both stores must hold the
        // same session for the saved status to match later lookups.
        executeQueryAntiAddition(context, "pay_before", PluginUser.getAccessToken(), PluginUser.getQid(), new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                DebugLog.log("main_query_antandition", "母包实名制内的 resetFcmTask end :data" + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optInt returns 0 when error_code is absent, so a response lacking that key
                    // is also treated as success.
                    if (jsonObject.optInt("error_code") == 0) {
                        // getJSONObject and getJSONArray throw JSONException when the key is
                        // missing; that lands in the catch below, and nothing is stored.
                        JSONObject contentObj = jsonObject.getJSONObject("content");
                        if (contentObj != null) {
                            JSONArray ret = contentObj.getJSONArray("ret");
                            if (ret != null && ret.length() > 0) {
                                // Only the first entry of ret is read, and an empty array leaves
                                // the stored status unchanged.
                                JSONObject o = ret.getJSONObject(0);
                                // A missing status key yields 0, and that 0 is still saved.
                                int status = o.optInt("status");
                                //存储到本地
                                RealNamePrefs.saveStatus(context, status, PluginUser.getQid());
                                DebugLog.log("main_query_antandition", "母包实名制内的 resetFcmTask end 本地存储更新" + status);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Parse failures are only printed, so the previously stored status stays in
                    // place.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 执行查询防沉迷服务
     */
    public static void executeQueryAntiAddition(Context context, String from, String token, String qid, IDispatcherCallback callback) {
        DebugLog.log("main_query_antandition", "executeQueryAntAddition start: from" + from);
        Bundle data = new Bundle();
        data.putString("access_token", token);
        data.putString("qihoo_user_id", qid);
        data.putInt("function_code", 2052); // 防沉迷
        Intent intent = new Intent();
        intent.putExtra("is_in_sdk_call", true);
        intent.putExtra("real_name_from", from);
        intent.putExtras(data);
        // The target activity is named by class string inside the caller's own package.
        intent.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
        // Starting an activity from a non-Activity context, such as an Application, requires a new
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // This reads back the 2052 just placed in the extras, so the dispatch code always matches
        // the Intent.
        int functionCode = intent.getIntExtra("function_code", 0);
        // The SDK version is attached after the extras are merged, so it cannot be overwritten by
        // the Bundle.
        intent.putExtra("insdk_version", String.valueOf(SDKVersion.SDK_NEW_VERSION_CODE));
        PluginDispatcher dispatcher = new PluginDispatcher();
        dispatcher.dispatch(context, functionCode, intent, callback);
    }

    /**
     * 启动支付前实名认证界面
     */
    protected static void launchRealNameVerification(final String from, final Activity activity, int code, final IDispatcherCallback callback) {
        //先埋点
        HashMap<String, String> map = new HashMap<String, String>();
        // The mode is reported as a string, for example "2" for a mode that asks on every login.
        map.put("smzcode", code + "");
        map.put("code_explain", "0不认证，1首次登录认证，2每次登录认证，3不可跳过登录认证");
        EventReporter.reportEventWithParams(activity, "360sdk_smz_payplugin_invoke", map);

        // The event is reported before the screen opens, so an invocation is recorded even if the
        // screen never reports back.
        LoginModuleUtils.invokeSdkActivity(activity, buildPayRealNameIntent(activity, from, code), new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                // The shown flag is set for this qid on every finish, whatever data holds, so mode
                // 1 will not launch the screen again for that user.
                RealNamePrefs.setShown(activity, true, from);
                EventReporter.reportEvent(activity, "360sdk_smz_payplugin_close");
                if (callback != null) {
                    callback.onFinished(data);
                }
            }
        });
    }

    /**
     * Returns true only when the access token, refresh token and qid in LoginState are all
     * non-empty.
     */
    protected static boolean hasLoginInfo() {
        String access_token = LoginState.getAccessToken();
        String refresh_token = LoginState.getRefreshToken();
        String qid = LoginState.getQid();
        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(refresh_token) && !TextUtils.isEmpty(qid)) {
            return true;
        }
        return false;
    }


    /**
     * 支付前实名认证总入口
     */
    public static boolean checkPayRealName(final Activity activity, IDispatcherCallback callback) {
        //获取实名制配置参数
        int smzcode_ = ApkPluggingManager.getInstance().getPaySMZcode();
        //0不认证，1首次登录认证，2每次登录认证，3不可跳过登录认证
        if (smzcode_ != 0) {
            final String from = LoginState.getQid();
            // Trace: mode 1 not yet shown skips this block and launches; mode 1 already shown
            // enters it and returns false; modes 2 and 3 enter it, log, and fall through to
            // launch; any other non-zero mode returns false. A true result means the screen was
            // opened and callback fires later.
            if (!(smzcode_ == 1 && !RealNamePrefs.isShown(activity, from))) {
                if (smzcode_ == 2 || smzcode_ == 3) {
                    DebugLog.log("RealNameRegisterUtils", "每次登录认证和不可直接跳过");
                } else {
                    return false;
                }
            }
            // The qid read above serves both as the user id in the Intent and as the key for the
            // shown flag.
            launchRealNameVerification(from, activity, smzcode_, callback);
            return true;
        }
        return false;
    }


    /**
     * 通过插件执行实名认证
     */
    public static boolean handlePluginRealName(Context context, int functionCode,
                                               Intent intent, IDispatcherCallback callback) {
        DebugLog.log("start_realname_test", "==========母包中====pluginRealnameOk()=============");

        if (null == context || null == intent) {
            DebugLog.log("start_realname_test", "context == null || intent == null ，因此实名制插件不可用！");
            return false;
        }

        // Missing extras are logged as -1 or null here, which is only for tracing.
        DebugLog.log("start_realname_test", "functionCode:" + functionCode + ",style:" + intent.getIntExtra
                        ("smrzCode_style", -1)
                        + ",smzcode:" + intent.getIntExtra("smrzCode_", -1) + ",from:" + intent.getStringExtra("real_name_from"));

        // Only the real-name code is handled; every other code returns false so the caller can
        // take another path.
        if (260 != functionCode) {
            DebugLog.log("start_realname_test", "不是实名制的code，所以不用继续");
            return false;
        }

        // The checks run in order: plugin working, version, remote switch, login cookie, then
        // network. The first failure returns false.
        if (!ApkPluggingManager.apkPluginIsWork()) {
            DebugLog.log("main_query_antandition", "插件不可用，因此实名制插件不可用");
            return false;
        }

        if (ApkPluggingManager.getInstance().getMainPluginV() < 2184) {
            DebugLog.log("main_query_antandition", "插件版本号不可用，因此实名制插件不可用！");
            return false;
        }

        if (!ApkPluggingManager.getInstance().isDoRealNameWithPlugin()) {
            DebugLog.log("main_query_antandition", "插件云控不可用，因此实名制插件不可用！");
            return false;
        }

        if (TextUtils.isEmpty(PluginUser.getCookie())) {
            DebugLog.log("main_query_antandition", "没有登录，因此实名制插件不可用！");
            return false;
        }

        // The network is checked last, just before handing off; callback is placed first and
        // intent second in the list passed to the plugin.
        if (LoginModuleUtils.isNetworkAvailable(context)) {
            ArrayList<Object> arrayList = new ArrayList<Object>();
            arrayList.add(callback);
            arrayList.add(intent);
            // Command 50035 serves real name here, while handleAntiAddictionPlugin sends 50036
            // with the same list layout.
            ApkPluggingManager.getInstance().doPluggingCommand(1, 31, 50035, arrayList);
            return true;
        } else {
            DebugLog.log("main_query_antandition", "网络不通，因此实名制插件不可用！");
            return false;
        }
    }


    /**
     * 需要实名认证，且本地状态检查通过
     */
    public static boolean isRealNameVerified(Context context, String qid) {
        // Short-circuit evaluation means the stored status is consulted only when verification is
        // required for this qid.
        return isRealNameRequired(context, qid) && RealNamePrefs.checkStatus(context, qid);
    }


    /**
     * Matches the pay Intent except that it carries no mode or style extras, uses "login_after" as
     * its origin, and takes the user id from PluginUser.
     */
    private static Intent buildLoginAfterIntent(Context context) {
        Bundle data = new Bundle();
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        data.putBoolean("screen_orientation", landscape);
        data.putString("qihoo_user_id", PluginUser.getQid());
        data.putString("ui_background_pictrue", "");
        data.putInt("function_code", 260);
        Intent intent = new Intent();
        intent.putExtra("is_in_sdk_call", true);
        intent.putExtra("real_name_from", "login_after");
        intent.putExtras(data);
        return intent;
    }


    /**
     * 登录后弹出实名制界面
     */
    public static void startLoginRealName(final Activity activity, final IDispatcherCallback callback) {
        // Unlike the pay flow, finishing here reports no event and sets no shown flag; data is
        // passed on as is.
        LoginModuleUtils.invokeSdkActivity(activity, buildLoginAfterIntent(activity), new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                if (callback != null) {
                    callback.onFinished(data);
                }
            }
        });
    }


    /**
     * 通过插件执行查询防沉迷服务
     */
    public static boolean handleAntiAddictionPlugin(Context context, int functionCode, Intent intent, IDispatcherCallback callback) {
        DebugLog.log("start_realname_test", "==========母包中====pluginQueryAntAddictionOk()=============");

        if (null == context || null == intent) {
            DebugLog.log("start_realname_test", "context == null || intent == null ，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        DebugLog.log("start_realname_test", "functionCode:" + functionCode + ",from:" + intent.getStringExtra("real_name_from"));

        // Only the anti-addiction code passes; the remaining checks mirror handlePluginRealName
        // one for one.
        if (functionCode != 2052) {
            DebugLog.log("start_realname_test", "不是防沉迷的code，所以不用继续");
            return false;
        }

        if (!ApkPluggingManager.apkPluginIsWork()) {
            DebugLog.log("main_query_antandition", "插件不可用，因此实名制插件不可用，防沉迷插件内也不可用");
            return false;
        }

        if (ApkPluggingManager.getInstance().getMainPluginV() < 2184) {
            DebugLog.log("main_query_antandition", "插件版本号不可用，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        if (!ApkPluggingManager.getInstance().isDoRealNameWithPlugin()) {
            DebugLog.log("main_query_antandition", "插件云控不可用，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        if (TextUtils.isEmpty(PluginUser.getCookie())) {
            DebugLog.log("main_query_antandition", "没有登录，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        if (LoginModuleUtils.isNetworkAvailable(context)) {
            ArrayList<Object> arrayList = new ArrayList<Object>();
            arrayList.add(callback);
            arrayList.add(intent);
            // The list layout matches the real-name path, callback first and intent second, under
            // command 50036.
            ApkPluggingManager.getInstance().doPluggingCommand(1, 31, 50036, arrayList);
            return true;
        } else {
            DebugLog.log("main_query_antandition", "网络不通，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }
    }


    /**
     * Uses the same mode rules as checkPayRealName, but also returns false with no context or when
     * hasLoginInfo fails. For example, mode 1 already shown for qid gives false, and any unlisted
     * mode such as 4 gives false.
     */
    private static boolean isRealNameRequired(Context context, String qid) {
        if (context == null) {
            return false;
        }

        if (!hasLoginInfo()) {
            return false;
        }

        //获取实名制配置参数
        int smzcode_ = ApkPluggingManager.getInstance().getPaySMZcode();

        //0不认证，1首次登录认证，2每次登录认证，3不可跳过登录认证
        if (smzcode_ == 0) {
            return false;
        } else {
            if (smzcode_ == 1 && (!RealNamePrefs.isShown(context, qid))) {
                return true;
            }

            if (smzcode_ == 2 || smzcode_ == 3) {
                return true;
            }
        }
        return false;
    }
}
