package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.http.HttpRequester;

/**
 * Base of the tasks that return the raw reply: the subclass's doInBackground calls one of the
 * request hooks, and the reply goes to onResponse on the main thread.
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Object, Object> {

    protected Context context;
    protected Intent intent;
    protected String cryptKey;
    protected HttpRequester httpClient;

    private HttpCallback callback;

    public AsyncTaskBase(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        this.httpClient = HttpRequester.getInstance(context);
    }

    protected String request(String... params) {
        return null;
    }

    protected String requestData(String... params) {
        return null;
    }

    protected String loadFaq(String... params) {
        return null;
    }

    public void request(HttpCallback callback) {
        this.callback = callback;
        execute((Object[]) new String[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResponse((String) result);
    }

    protected void onResponse(String response) {
        if (callback != null) {
            callback.handleResponse(response, context);
        }
    }
}
