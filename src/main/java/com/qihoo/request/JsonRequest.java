/*
 * Treats every response as JSON text that follows an errno/errmsg convention. handleResponse reads
 * the body into result.data, and parseResult fills errno and errmsg from it. buildCommonParams
 * adds device, app, SDK, user and plugin fields to the parent's common parameters. Failures never
 * throw here: they set errno to -1 or leave the field out.
 */
package com.qihoo.request;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.ResultDispatcher;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.account.PluginUser;
import com.qihoo.request.model.RequestResult;

import java.util.HashMap;

import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 一个约定性标准的请求，其响应都是以json为格式的
 *
 * 此类可以处理Json数据，获得相应的RequestResult对象
 *
 */
public class JsonRequest extends BaseRequest {

    /**
     * 本方法约定，json数据返回会是这样的格式
     * {"errno":-1, "errmsg":"xxxx"}
     */
    protected RequestResult parseResult(@NonNull String jsonStr, @NonNull RequestResult result) {

        if (result != null && !TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // A missing errno counts as success, so {"data":1} gives errno 0, while
                // {"errno":3,"errmsg":"x"} gives errno 3 and errmsg "x". errmsg is read only for
                // non-zero codes and is otherwise left as it was.
                result.errno = json.optInt("errno", 0);
                if (result.errno != 0) {
                    result.errmsg = json.optString("errmsg");
                }
            } catch (Exception e) {
                // Text that is not a JSON object sets errno to -1 but keeps any earlier errmsg.
                result.errno = -1;
            }
        }

        return result;
    }

    /**
     *
     * 提供基本的固定通用参数
     *
     */
    @Override
    protected HashMap buildCommonParams(Context context, HashMap extra) {
        HashMap params = super.buildCommonParams(context, extra);

        // With no context, the parent's map, which may be null, is returned unchanged.
        if (context == null) {
            return params;
        }

        if (params == null) {
            params = new HashMap();
        }

        // The two device identifiers are read inside a Throwable guard, so a failing lookup drops
        // m1 and m2, or only m2, instead of stopping the build.
        try {
            params.put("m1", AppInfoUtil.getImei(context));
            params.put("m2", AppInfoUtil.getImsi(context));
        } catch (Throwable t) {
        }

        params.put("nt", String.valueOf(AppInfoUtil.getNetworkType(context)));
        params.put("appid", String.valueOf(AppInfoUtil.getAppId(context)));
        params.put("appkey", AppInfoUtil.getAppKey(context));
        params.put("sdkver", AppInfoUtil.getSdkVersion() + "");
        if (includePackageName) {
            params.put("pname", context.getPackageName());
        }
        params.put("os", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
        // The channel is looked up through ResultDispatcher's own context, not the context
        // argument.
        params.put("channel", AppInfoUtil.getChannel(ResultDispatcher.getContext()));
        if (!TextUtils.isEmpty(PluginUser.getQid())) {
            params.put("qid", PluginUser.getQid());
        }
        // Plugin fields are added only when both the id and the version differ from -1; for
        // example, id 5 with version -1 adds neither.
        if (ResultDispatcher.getPluginId() != -1 && ResultDispatcher.getPluginVersion() != -1) {
            try {
                params.put("pluginid", String.valueOf(ResultDispatcher.getPluginId()));
                params.put("pluginversion", String.valueOf(ResultDispatcher.getPluginVersion()));
            } catch (Throwable t) {
            }
        }

        return params;
    }


    @Override
    protected void handleResponse(@NonNull Context context, Response response, RequestResult result) {
        super.handleResponse(context, response, result);

        if (response == null || result == null) {
            return;
        }

        try {
            ResponseBody body = response.body();
            if (body == null) {
                return;
            }
            // body.string() consumes the OkHttp body, so after this data holds the only copy of
            // the text. parseResult updates the same result object in place.
            result.data = body.string();
            parseResult(result.data, result);
        } catch (Exception e) {
            // A failure while reading the body sets errno to -1, and data keeps its earlier value.
            result.errno = -1;
        }

    }

}
