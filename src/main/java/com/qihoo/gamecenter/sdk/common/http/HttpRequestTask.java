/*
 * AsyncTask that runs one HttpClient request off the main thread and routes each stage through an
 * HttpTaskModel listener. onPreExecute calls onPreRequest, and doInBackground lets the listener
 * rewrite the parameter maps before sending. onPostExecute then passes the HttpResult, or null, to
 * the listener's deliverResult.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.https.net.HttpResult;
import com.qihoo.gamecenter.sdk.common.https.net.HttpTaskModel;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 网络请求异步任务
 */
public class HttpRequestTask extends AsyncTask<Map, Object, HttpResult> {
    private HttpTaskModel listener;

    /**
     * http/https请求地址，必填项
     */
    private String url;

    /**
     * 一次http请求的tag
     */
    private String tag;

    /**
     * 上下文，必填项
     */
    private Context context;

    /**
     * 是否重试，SDK内部设置
     */
    private boolean shouldRetry;

    public HttpRequestTask(Context context, String url, String tag, HttpTaskModel listener) {
        this.context = context;
        this.url = url;
        this.tag = tag;
        this.listener = listener;
    }

    /**
     * 参数以HashMap的形式提供，必填项
     *
     * @return HttpResult 数据模型
     */
    @Override
    protected HttpResult doInBackground(Map... params) {
        // An empty url skips the request; onPostExecute still delivers null to the listener.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // 1、检查参数
        int length = (null == params) ? 0 : params.length;
        // 2、处理参数
        if (1 == length) {
            if (null != listener) {
                params[0] = listener.processParams(params[0]);
            }

            // 2.1 单个HashMap参数的请求方式
            return HttpClient.request(context, url, params[0], tag, shouldRetry);
        } else {
            // The listener's rewritten maps replace the originals in the params array, so the
            // request sends the processed values.
            if (null != listener) {
                params[0] = listener.processParams(params[0]);
                params[1] = listener.processExtraParams(params[1]);
            }

            // 2.2 两个HashMap参数的请求方式
            if (null != params && params.length >= 2) {
                return HttpClient.requestWithExtra(context, url, params[0], params[1], tag);
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        if (null != listener) {
            // 调用listener的预处理
            listener.onPreRequest();
        }
    }

    @Override
    protected void onPostExecute(HttpResult httpResult) {
        deliverResult(httpResult);
    }

    /**
     * Subclasses can override deliverResult to change where results go; by default, a null
     * listener means the result is dropped.
     */
    protected void deliverResult(HttpResult httpResult) {
        if (null != listener) {
            listener.deliverResult(httpResult);
        }
    }

    static private ExecutorService executor = null;
}
