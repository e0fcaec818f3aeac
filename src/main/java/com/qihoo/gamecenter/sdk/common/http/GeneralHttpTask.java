/*
 * Runs synchronous HTTP requests through HttpClient with a shared set of device and app
 * parameters. request checks the context and url, builds a map from buildCommonParams, merges the
 * caller's map over it, and calls HttpClient.request with the useCache flag. deliverResult later
 * hands an HttpResult to the HttpCallback given at construction. Subclasses can override
 * buildCommonParams to change the shared parameters.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.connectivity.model.HttpCallback;
import com.qihoo.gamecenter.sdk.common.https.net.HttpResult;
import com.qihoo.gamecenter.sdk.common.https.net.HttpTaskModel;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 网络请求通用模型
 */
public class GeneralHttpTask extends HttpTaskModel {

    protected Context context = null;
    protected HttpCallback callback = null;
    protected HttpRequestTask task = null;
    private static String TAG = "GeneralHttpTaskModel";

    /**
     * 网络请求是否使用缓存
     */
    protected boolean useCache = true;

    /**
     * Both values may be null here: request rejects a null context, and deliverResult skips a null
     * callback.
     */
    public GeneralHttpTask(Context context, HttpCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 执行网络请求,返回HttpResult
     *
     * @param url    URL形式
     * @param params HashMap参数对象
     * @param tag
     */
    public HttpResult request(String url, HashMap params, String tag) {
        // 1、请求地址校验
        try{
            // Both checks throw a plain checked Exception, which the catch below passes to rethrow
            // unchanged, so callers receive it as thrown rather than wrapped.
            if (null == context) {
                Exception exception = new Exception("context can not be empty,pls check again.");
                DebugLog.error(TAG, exception);
                throw exception;
            }
            if (TextUtils.isEmpty(url)) {
                Exception exception = new Exception("http url can not be empty,pls check again.");
                DebugLog.error(TAG, exception);
                throw exception;
            }
            DebugLog.debug(TAG, "URL:" + url);

            // 2、构建公共参数
            HashMap paramms = buildParams(params);

            // 3、执行请求
            // 3.1 处理是否使用缓存
            return HttpClient.request(context, url, paramms, tag, useCache);
        }catch(Throwable e){
            // 不包装，原样抛出异常
            throw rethrow(e);
        }
    }

    /**
     * build 请求参数
     *
     * @param map 参数对象
     * @return 组包完成的参数对象
     */
    private HashMap buildParams(HashMap map) {
        // Only the context is checked; a null or empty caller map still yields the common
        // parameters on their own.
        if (null == context) {
            return null;
        }
        HashMap params = buildCommonParams(context);
        // putAll runs after the common map is built, so a caller key such as "channel" replaces
        // the common value of the same name.
        if (map != null && map.size() > 0) {
            // 合并调用方参数
            params.putAll(map);
        }
        // log it
        if (DebugLog.isDebug()) {
            logParams(params);
        }
        return params;
    }

    /**
     * 输出参数对象
     *
     * @param map 参数对象
     */
    private void logParams(HashMap map) {
        // Http请求日志输出
        if (null == map) {
            // pls check params
            DebugLog.debug(TAG, "map object is null. ");
            return;
        }
        // Each entry is printed as its own debug line in the form [key:k,  val:v].
        Set<String> keys = map.keySet();
        String key, val = "";
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            key = it.next();
            if (!TextUtils.isEmpty(key)) {
                val = (String) map.get(key);
            }
            DebugLog.debug(TAG, "[key:" + key + ",  val:" + val + "] ");
        }
    }

    /**
     * 构建公共的Http参数
     *
     * @param context
     * @return
     */
    protected HashMap buildCommonParams(Context context) {
        if (null == context) {
            return null;
        }
        HashMap params = new HashMap();
        // m1 and m2 sit in their own try, so a failure reading them only drops those two keys; the
        // remaining parameters below are still added.
        try {
            params.put("m1", AppInfoUtil.getM1(context));
            DebugLog.debug(TAG, "m1 = " + AppInfoUtil.getM1(context));
            params.put("m2", AppInfoUtil.getM2(context));
            DebugLog.debug(TAG, "m2 = " + AppInfoUtil.getM2(context));
        } catch (Throwable throwable) {
            DebugLog.error(TAG, throwable);
        }
        params.put("nt", String.valueOf(AppInfoUtil.getNetType(context)));
        DebugLog.debug(TAG,"nt = " + String.valueOf(AppInfoUtil.getNetType(context)));
        params.put("appkey", AppInfoUtil.getAppKey(context));
        DebugLog.debug(TAG, "appkey = " + AppInfoUtil.getAppKey(context));
        // Prefixing with an empty string turns whatever getSdkVersion returns into its text form.
        params.put("sdkver", "" + AppInfoUtil.getSdkVersion());
        params.put("pname", context.getPackageName());
        params.put("os", Build.VERSION.RELEASE);// 手机系统版本号
        params.put("model", Build.MODEL);// 手机型号
        params.put("channel", AppInfoUtil.getChannel(this.context));
        DebugLog.debug(TAG,"channel = " + AppInfoUtil.getChannel(this.context));
        return params;
    }

    @Override
    public void deliverResult(HttpResult httpResult) {
        if (null != callback) {
            callback.onResult(httpResult);
        }
        // The result is logged whether or not a callback exists; a null httpResult is logged with
        // a fixed message in place of its raw JSON.
        DebugLog.debug(TAG, "mCallback is null:", null == callback,
                "  result:", (null != httpResult) ? httpResult.rawJson : " Invalid result error,OkHttpResult is null object.");
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Rethrows any Throwable without wrapping it. The unchecked cast to the type parameter is
     * erased at run time, so checked exceptions escape a method that declares none. The declared
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
