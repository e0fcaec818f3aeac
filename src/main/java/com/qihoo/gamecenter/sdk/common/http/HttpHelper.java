/*
 * Static helpers for OkHttp responses and strings. getResponseStream and readStreamToString
 * together turn a response body into UTF-8 text, decoding gzip when the header indicates it. The
 * other helpers test for emptiness, check for an https scheme and collect Set-Cookie headers.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;

/**
 * Http请求帮助类
 */
public class HttpHelper {
    private static String TAG = "HttpHelper";

    /**
     * 获取网络数据流，gzip压缩时进行解压
     *
     * @param response 网络请求Response
     * @return
     * @throws IOException
     */
    public static InputStream getResponseStream(Response response) throws IOException {
        // A null response returns null rather than throwing.
        InputStream inputStream = null;
        if (null != response) {
            inputStream = response.body().byteStream();
            //  处理流的压缩
            String encoding = response.header("Content-Encoding");
            DebugLog.debug(TAG, "Content Encoding = ", encoding);
            // contains matches any Content-Encoding value that includes gzip, such as x-gzip.
            if (!TextUtils.isEmpty(encoding) && encoding.contains("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        }
        return inputStream;
    }

    /**
     * 将数据流读取到字符串
     *
     * @param inStream
     * @return
     * @throws IOException
     */
    public static String readStreamToString(InputStream inStream) throws IOException {
        // The stream is read to its end but not closed here; the caller keeps ownership of it.
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inStream.read(buffer)) != -1) {
            outstream.write(buffer, 0, len);
        }
        // Bytes are decoded only after the whole body is buffered, so a multi-byte UTF-8 character
        // split across two 1024-byte reads stays intact.
        String data = outstream.toString("UTF-8");
        return data;
    }

    /**
     * Only null and empty strings count as empty; any other object, including an empty collection,
     * returns false.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return TextUtils.isEmpty((String) obj);
        }
        return false;
    }

    /**
     * 判断是否是Https请求
     *
     * @param url URL地址
     * @return
     */
    public static boolean isHttps(String url) {
        return url.toLowerCase().startsWith("https");
    }

    /**
     * 获取Cookie
     *
     * @return
     */
    public static String[] getSetCookieHeaders(Response response) {
        List<String> cookieList = response.headers("set-cookie");
        int size = cookieList.size();
        // The array has one slot per Set-Cookie header; an empty header leaves its slot null, so
        // callers must skip null entries.
        String[] resultCookieArray = new String[size];
        for (int i = 0; i < size; i++) {
            String cookie = cookieList.get(i);
            if (!TextUtils.isEmpty(cookie)) {
                resultCookieArray[i] = cookie;
                DebugLog.debug(TAG, "getHttpCookie, cookie length = ", cookie.length());
            }
        }
        return resultCookieArray;
    }
}
