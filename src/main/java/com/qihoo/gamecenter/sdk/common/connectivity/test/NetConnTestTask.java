/*
 * Probes network reachability in the background and reports the outcome. doInBackground sends a
 * GET to the url field, using a fixed probe address when that field is empty, and returns the
 * UTF-8 body only for HTTP 200. onPostExecute then adds the address, the network type and a
 * success or failure status to the params map, and hands the map to ResultDispatcher under the
 * given tag.
 */
package com.qihoo.gamecenter.sdk.common.connectivity.test;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.ResultDispatcher;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 网络连接检测，并上报检测结果
 */
public class NetConnTestTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private String url;
    private HashMap params = null;
    private String tag;

    public NetConnTestTask(HashMap params, String url, String tag, Context context) {
        this.params = params;
        this.url = url;
        this.tag = tag;
        this.context = context;
    }

    /**
     * The varargs urls are not read; the address comes from the url field set in the constructor.
     * Any IOException, including a connect or read failure, is logged and yields null, which
     * onPostExecute reports as a failure.
     */
    @Override
    protected String doInBackground(String... urls) {
        String ret = null;
        HttpURLConnection con = null;
        try {
            // Overwriting the field here means onPostExecute reports the address that was actually
            // probed.
            if (TextUtils.isEmpty(url))
                url = "http://connect-test.example/";
            URL probeUrl = new URL(url);
            con = (HttpURLConnection) probeUrl.openConnection();
            con.setRequestMethod("GET");
            // Any status other than 200, such as a redirect or a 404, leaves ret null and so
            // counts as a failure.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream isrc = con.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                while (-1 != (len = isrc.read(buf))) {
                    bos.write(buf, 0, len);
                    bos.flush();
                }
                ret = bos.toString("utf-8");
            }
        } catch (IOException e) {
            DebugLog.debug("TestNetConnAsyncTask", e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Callers may pass null params; a fresh map still lets the report be dispatched.
        if(params==null){
            params = new HashMap();
        }
        params.put("err_retry_url", url);
        params.put("err_net_type", AppInfoUtil.getNetworkTypeName(context));
        if (result != null) {
            params.put("err_retry_status", "网络请求成功");
            DebugLog.error("TestNetConnAsyncTask", "err_retry_url:" + url + ",err_retry_status:网络请求成功");
        }else{
            params.put("err_retry_status", "网络请求失败");
            DebugLog.error("TestNetConnAsyncTask", "err_retry_url:" + url + ",err_retry_status:网络请求失败");
        }
        ResultDispatcher.dispatch(null, tag, params);
    }
}
