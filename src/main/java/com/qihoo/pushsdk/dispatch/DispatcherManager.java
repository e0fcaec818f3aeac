/*
 * Gets push server addresses from a dispatch HTTP endpoint through Volley, caches them per network
 * key and hands one random entry to a ConfigLoadListener. loadPushConfigure checks connectivity
 * first, then tries a cached entry through pickRandomConfig. If that fails it builds the URL with
 * buildDispatchUrl and sends the request, and parseResponse fills configCache before the callback
 * picks again and reports a state code. Responses come either as plain-text "ip[:port]" lines
 * (open-API mode) or as JSON with an errno and a data array. The singleton keeps the first Context
 * it receives.
 */
package com.qihoo.pushsdk.dispatch;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.pushsdk.cx.PushClientConfig;
import com.qihoo.pushsdk.utils.AndroidUtils;
import com.qihoo.pushsdk.utils.LogUtils;
import com.qihoo.pushsdk.utils.NetUtils;
import com.qihoo.pushsdk.utils.SharePreferenceUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatcherManager {

    private final static String TAG = "";

    /**
     * Set by the constructor from the open-API preference and the test-server flag;
     * buildDispatchUrl appends its query to this value.
     */
    private static String  dispatchUrl = "";

    private static volatile DispatcherManager instance;
 
    /**
     * Keyed by getDispatcherKey, so each network type, and each Wi-Fi SSID, keeps its own
     * ConfigList.
     */
    private Map<String, ConfigList> configCache = new HashMap<String, ConfigList>();

    private RequestQueue requestQueue;

    /**
     * Holds only the most recent request; each call to requestConfigListByHttp overwrites it.
     */
    private StringRequest request;

    private SettingsProvider settings;

    private Context context;

    /**
     * The endpoint is chosen here from SharePreferenceUtils.getSupportOpenApi. buildDispatchUrl
     * and parseResponse instead check PushClientConfig.isSupportOpenApi on every call.
     */
    private DispatcherManager(Context context) {
        this.context = context;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.start();
        }
        settings = SettingsProvider.getInstance();
        if (SharePreferenceUtils.getInstance(context).getSupportOpenApi()) {
            dispatchUrl = PushClientConfig.isTestServer() ? "http://203.0.113.10/list/get"
                    : "https://dispatch.example/list/get";
        } else {
            dispatchUrl = PushClientConfig.isTestServer() ? "http://203.0.113.20/v1/list/ip"
                    : "";
        }
    }

    /**
     * Double-checked locking on the volatile field creates one instance. Contexts passed on later
     * calls are ignored.
     */
    public static DispatcherManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DispatcherManager.class) {
                if (instance == null) {
                    instance = new DispatcherManager(context);
                }
            }
        }
        return instance;
    }
 
    /**
     * Empty or null source, user, version and retry are left out of the query. Open-API mode
     * starts with product= and the other mode with appId=. Example in the second mode: appId
     * "100", source "100", user "u7", empty retry gives dispatchUrl +
     * "?appId=100&source=100&user=u7&version=<version>".
     */
    private String buildDispatchUrl(String appId, String version, String source, String user, String retry) {
        StringBuilder dBuilder = null;
        String dUrl = null;
        if (PushClientConfig.isSupportOpenApi(context)) {
            dBuilder = new StringBuilder();
            dBuilder.append(dispatchUrl);
            dBuilder.append("?product=").append(appId);
            if (!TextUtils.isEmpty(source)) {
                dBuilder.append("&source=").append(source);
            }
            if (!TextUtils.isEmpty(user)) {
                dBuilder.append("&user=").append(user);
            }
            if (!TextUtils.isEmpty(version)) {
                dBuilder.append("&version=").append(1);
            }
            if (!TextUtils.isEmpty(retry)) {
                dBuilder.append("&retry=").append(retry);
            }
            dUrl = dBuilder.toString();
            LogUtils.d(TAG, String.format("DispatchURL:%s", dUrl));
        } else {
            dBuilder = new StringBuilder();
            dBuilder.append(dispatchUrl);
            LogUtils.d(TAG, "DISPATCH_URL:" + dispatchUrl);
            dBuilder.append("?appId=").append(appId);
            if (!TextUtils.isEmpty(source)) {
                dBuilder.append("&source=").append(source);
            }
            if (!TextUtils.isEmpty(user)) {
                dBuilder.append("&user=").append(user);
            }
            if (!TextUtils.isEmpty(version)) {
                dBuilder.append("&version=").append(version);
            }
            if (!TextUtils.isEmpty(retry)) {
                dBuilder.append("&retry=").append(retry);
            }
            dUrl = dBuilder.toString();
            LogUtils.i(TAG, String.format("DispatchURL:%s", dUrl));
        }
        return dUrl;
    }

    /**
     * parse response from dispatcher server and store them into cache
     */
    private synchronized void parseResponse(String response) throws JSONException {
        // Open-API mode parses plain text with one "ip" or "ip:port" entry per line.
        if (PushClientConfig.isSupportOpenApi(context)) {
            if (TextUtils.isEmpty(response)) {
                return;
            }

            final String netType = getNetworkType(context);
            // The existing ConfigList for the current key is reused, so holders of that object see
            // the new entries. Its list is replaced only if at least one entry parses.
            ConfigList pushConfigList = configCache.get(getDispatcherKey(context));
            if (pushConfigList == null) {
                pushConfigList = new ConfigList();
            }
            List<IpConfig> ipConfigs = new ArrayList<IpConfig>();
            if (pushConfigList.isEmpty()) {
                ipConfigs = new ArrayList<IpConfig>();
            }
            String[] lines = response.trim().split("\n");

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (TextUtils.isEmpty(line)) {
                    LogUtils.d(TAG, "parserResponse response is empty "
                            + "and response:" + response);
                    continue;
                }
                IpConfig ipConfig = new IpConfig();
                ipConfig.setNetType(netType);
                if (netType.equals("wifi")) {
                    String ssid = NetUtils.getSSID(context);
                    ipConfig.setSsid(ssid);
                }
                String[] parts = line.split(":");

                if (parts.length > 0 && parts.length < 2) {
                    String ip = parts[0].trim();
                    LogUtils.d(TAG, String.format("parserResponse ip : [%s]", ip));
                    if (!NetUtils.validate(ip)) {
                        LogUtils.d(TAG, String.format("ip address is invalidate:%s", ip));
                        continue;
                    }
                    ipConfig.setIp(ip);
                    ipConfig.setPort(80);
                } else if (parts.length >= 2) {
                    String ip = null;
                    int port = 0;
                    try {
                        ip = parts[0].trim();

                        LogUtils.d(TAG, String.format("parserResponse ip : [%s]", ip));
                        if (!NetUtils.validate(ip)) {
                            LogUtils.d(TAG, String.format("ip address is invalidate:%s", ip));
                            continue;
                        }
                        ipConfig.setIp(ip);
                        port = Integer.parseInt(parts[1].trim());
                        ipConfig.setPort(port);
                    } catch (Exception e) {
                        continue;
                    }
                } else {
                    LogUtils.d(TAG, "parser response error ============ >");
                }
                ipConfigs.add(ipConfig);
                LogUtils.d(TAG, String.format(Locale.ENGLISH, "[add config ip:%s,port:%d]",
                        ipConfig.getIp(), ipConfig.getPort()));
            }

            // A successful parse restarts the expiry window and resets the retry count. An empty
            // result leaves the cached list and its timestamps as they were.
            if (!ipConfigs.isEmpty()) {
                pushConfigList.setLastUpdateTime(SystemClock.elapsedRealtime());
                pushConfigList.setRetryCount(0);
                final String key = getDispatcherKey(context);
                LogUtils.d(TAG, "parserResponse put dispatcherKey:" + key);
                configCache.put(key, pushConfigList);
                pushConfigList.setConfigs(ipConfigs);
            } else {
                LogUtils.d(TAG, "parserResponse pushConfigList is isEmpty");
            }
        } else {
            LogUtils.d(TAG, String.format("parserResponse:%s", response));
            if (TextUtils.isEmpty(response)) {
                return;
            }
            final String netType = getNetworkType(context);
            ConfigList pushConfigList = configCache.get(getDispatcherKey(context));
            if (pushConfigList == null) {
                pushConfigList = new ConfigList();
            }
            List<IpConfig> ipConfigs = new ArrayList<IpConfig>();
            if (pushConfigList.isEmpty()) {
                ipConfigs = new ArrayList<IpConfig>();
            }

            // Malformed JSON throws JSONException, which onResponse catches before it reports the
            // load as finished.
            JSONObject responseObj = new JSONObject(response);
            // Entries are read only when errno is the string "0". Any other value leaves the cache
            // unchanged.
            if (TextUtils.equals(responseObj.optString("errno"), "0")) {

                JSONArray dataJsonArray = responseObj.optJSONArray("data");
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject json = dataJsonArray.getJSONObject(i);
                    if (json == null) {
                        LogUtils.d(TAG, "" + response);
                        continue;
                    }
                    IpConfig ipConfig = new IpConfig();
                    ipConfig.setNetType(netType);
                    if (netType.equals("wifi")) {
                        String ssid = NetUtils.getSSID(context);
                        ipConfig.setSsid(ssid);
                    }
                    String ip = json.optString("");
                    int port = json.optInt("");
                    if (!TextUtils.isEmpty(ip) && NetUtils.validate(ip)) {
                        // A missing port reads as 0 through optInt and is replaced by 80.
                        port = port == 0 ? 80 : port;

                        ipConfig.setIp(ip);
                        ipConfig.setPort(port);
                        LogUtils.d(TAG, String.format(Locale.ENGLISH, "[add config ip:%s,port:%d]",
                                ipConfig.getIp(), ipConfig.getPort()));
                        ipConfigs.add(ipConfig);
                    } else {
                        LogUtils.d(TAG, String.format("ip address is invalidate:%s", ip));
                        continue;
                    }
                }
                if (!ipConfigs.isEmpty()) {
                    pushConfigList.setLastUpdateTime(SystemClock.elapsedRealtime());
                    pushConfigList.setRetryCount(0);
                    final String key = getDispatcherKey(context);
                    LogUtils.d(TAG, "parserResponse put dispatcherKey:" + key);
                    configCache.put(key, pushConfigList);
                    pushConfigList.setConfigs(ipConfigs);
                } else {
                    LogUtils.d(TAG, "parserResponse pushConfigList is isEmpty");
                    return;
                }
            }
        }
    }

    /**
     * Passes the app id a second time as the source parameter of the URL.
     */
    private void requestConfigList(String appId, String userId, String retry, HttpCallback callback) {
        String requestSdkVersion = PushClientConfig.getSDKVersion();
        requestConfigListByHttp(appId, requestSdkVersion, appId, userId, retry, callback);
    }

    /**
     * onResponse reports true even when parsing throws or yields no entries; loadPushConfigure
     * tells those cases apart by picking from the cache afterwards (state 3). Transport or HTTP
     * errors report false.
     */
    private void requestConfigListByHttp(final String appId, final String requestSDKVersion,
            final String packageName, String user, String retry, final HttpCallback callback) {
        String url = buildDispatchUrl(appId, requestSDKVersion, packageName, user, retry);
        LogUtils.d(TAG, "getPushConfigListByHttp url:" + url);
        if (!TextUtils.isEmpty(url)) {
            request = new StringRequest(url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    LogUtils.i(TAG, "getPushConfigListByHttp response:" + response);
                    try {
                        parseResponse(response);
                    } catch (JSONException e) {
                        // a malformed response is ignored; the load still counts as finished
                    }
                    // Runs after parseResponse has updated configCache, so the pick in onFinished
                    // sees the new list.
                    callback.onFinished(true);
                }
            }, new Response.ErrorListener() {
 
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFinished(false);
                }
            });
            request.setTag(url);
            // Caching is off, so each dispatch request reaches the server instead of being
            // answered from Volley's cache.
            request.setShouldCache(false);
            requestQueue.add(request);
        }
    }

    /**
     * Returns null if the key has no list, if the retry count is above the configured maximum (the
     * list is cleared first), if the list has expired (isExpired clears it), or if it is empty.
     * Otherwise it returns the entry at an index from AndroidUtils.randInt(0, size - 1).
     */
    private synchronized IpConfig pickRandomConfig(String key) {
        IpConfig config = null;
        ConfigList pushConfigList = configCache.get(key);
        if (pushConfigList == null) {
            return config;
        }

        // Clearing here makes the pick below return null, so loadPushConfigure falls through to a
        // fresh HTTP request.
        if (pushConfigList.getRetryCount() > settings.getMaxRetryCount()) {
            pushConfigList.configs.clear();
        }
        if (pushConfigList.isExpired() || pushConfigList.isEmpty()) {
            return config;
        } else {
            int index = AndroidUtils.randInt(0, pushConfigList.configs.size() - 1);
            config = pushConfigList.configs.get(index);
        }
        return config;
    }

    /**
     * Maps the current connection to the string stored in IpConfig.netType and used as the base of
     * the dispatcher key. Only the "wifi" value is matched elsewhere, by getDispatcherKey and
     * parseResponse.
     */
    private static String getNetworkType(Context context) {
        boolean isWifi = NetUtils.isWiFi(context);
        String networkType = NetUtils.getNetworkType(context);
        String key = null;
        if (isWifi) {
            key = "wifi";
        } else {
            if (!TextUtils.isEmpty(networkType)
                    && networkType.toLowerCase(Locale.getDefault()).endsWith("")) {
                key = "";
            } else {
                key = "other";
            }
        }
        return key;
    }

    /**
     * dispatcher key,wifi should append ssid
     */
    private static String getDispatcherKey(Context context) {
        String dispatcherKey = getNetworkType(context);
        if (dispatcherKey.equals("wifi")) {
            String ssid = NetUtils.getSSID(context);
            if (!TextUtils.isEmpty(ssid)) {
                dispatcherKey = dispatcherKey + ":" + ssid;
            }
        }
        return dispatcherKey;
    }

    /**
     * A null listener returns at once with no callback. In the other cases the listener is called
     * exactly once, either right away or from the Volley callback. The lock is released before
     * that callback runs.
     */
    public synchronized void loadPushConfigure(final ConfigLoadListener listener, final boolean isFast) {
        LogUtils.d(TAG, "loadPushConfigure");
        if (listener == null) {
            LogUtils.e(TAG, "loadPushConfigure == null");
            return;
        }

        final boolean isConnected = NetUtils.networkIsConnected(context);
        if (!isConnected) {
            LogUtils.d(TAG, "loadPushConfigure network is disconnected");
            // state 1: network disconnected
            listener.onConfigLoad(null, null, false, 1,
                    isFast);
            return;
        }

        final String key = getDispatcherKey(context);
        String retry = "";
        ConfigList pushConfigList = configCache.get(key);
        // When the retry count is positive and a multiple of the maximum, the cache is skipped and
        // a request is sent. Example: with a maximum of 3, counts 3 and 6 force a request, while 4
        // tries the cache. getMaxRetryCount must be nonzero here, or the modulo throws
        // ArithmeticException for a positive count.
        if (pushConfigList != null && pushConfigList.getRetryCount() > 0
                && pushConfigList.getRetryCount() % settings.getMaxRetryCount() == 0) {
            LogUtils.d(TAG, "need append \"retry\" to dispatcher url");
            retry = "";
        } else {
            IpConfig config = pickRandomConfig(key);
            if (config != null) {
                // state 0: config available
                listener.onConfigLoad(pushConfigList, config, true,
                        0, isFast);
                return;
            }
        }
        // The app id comes from AppInfoUtil and the user id from SettingsProvider. With a queue
        // from Volley.newRequestQueue, onFinished runs on the main thread.
        requestConfigList(AppInfoUtil.getAppId(context), settings.getUserId(), retry, new HttpCallback() {

            @Override
            public void onFinished(boolean isSuccess) {
                IpConfig pushConfig = null;
                ConfigList pushConfigList = null;
                boolean stateOk = false;
                // state 2: request failed
                int state = 2;
                if (isSuccess) {
                    // Picks again from the cache that parseResponse may just have refreshed, for
                    // the same key computed before the request.
                    pushConfig = pickRandomConfig(key);
                    if (pushConfig != null) {
                        LogUtils.d(TAG, "onConfigListHttpLoadFinished success");
                        state = 0;
                        stateOk = true;
                        pushConfigList = configCache.get(key);
                    } else {
                        LogUtils.e(TAG, "onConfigListHttpLoadFinished isSuccess" + " ,but pushConfig == null");
                        // state 3: request succeeded but no usable config
                        state = 3;
                    }
                } else {
                    LogUtils.d(TAG, "onConfigListHttpLoadFinished failed");
                }
                listener.onConfigLoad(pushConfigList, pushConfig, stateOk, state, isFast);
            }

        });

    }

    /**
     * Internal completion hook between the HTTP layer and loadPushConfigure; true means a response
     * arrived, not that it held usable entries.
     */
    private interface HttpCallback {
        public void onFinished(boolean isSuccess);
    }

    /**
     * pushConfigList and pushConfig are non-null only when state is 0 and isSuccess is true;
     * isFast is passed back unchanged.
     */
    public interface ConfigLoadListener {
        public abstract void onConfigLoad(ConfigList pushConfigList, 
                IpConfig pushConfig, boolean isSuccess, int state, boolean isFast);
    }
}
