/*
 * Runs the SDK's HTTP traffic on a shared OkHttp client. Each call is synchronous and returns a
 * result string from ResultBuilder that carries a status code, a message and the body. Cookies
 * from successful answers are kept per instance and added to later requests. GET and form POST
 * calls go through requestWithRetry. It first sends the request normally, and when the answer is
 * not error_code 0 with content and DnsResolver says so, it sends it again to an IP address from
 * DnsResolver. Files are downloaded to a temp file and renamed into place. The static fields call
 * ResultDispatcher.getContext() when the class loads, so a context must be set up before first
 * use.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.ResultDispatcher;
import com.qihoo.gamecenter.sdk.common.account.PluginUser;
import com.qihoo.gamecenter.sdk.common.net.DnsResolver;
import com.qihoo.gamecenter.sdk.common.net.ErrorMessages;
import com.qihoo.gamecenter.sdk.common.net.ErrorMessages.ErrorCode;
import com.qihoo.gamecenter.sdk.common.request.RequestUtils;
import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.ResultBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpExecuter {
    private Context mContext;
    /**
     * Set-Cookie values from the last successful answer on this instance. buildCookieHeader turns
     * them into the Cookie header of later requests, and setCookies can replace them.
     */
    private String[] mCookies;
    /**
     * Assigned anew each time createSslSocketFactory runs, and then read by the client builder
     * that called it.
     */
    private TrustAllCertsManager mTrustManager;
    private static Handler mHandler;
    /**
     * Shared by every instance. It has 30-second timeouts, RetryInterceptor(2) and a 100 * 1024 *
     * 1024 = 104,857,600-byte disk cache in the httpCache folder.
     */
    private static final OkHttpClient client;
    /**
     * Resolves to the app's internal files dir plus "httpCache/". The SSL and IP clients share the
     * same cache.
     */
    private static final String mHttpCacheDirPath = getSDKDir() + "httpCache" + File.separator;
    private static final String mDownloadDirPath = getSDKDir() + "download" + File.separator;
    private static final MediaType png = MediaType.parse("image/png");
    /**
     * Built lazily by getSslClient and then reused for the life of the process.
     */
    private static OkHttpClient sslClient;

    /**
     * Hands every check to the platform's default X509 trust manager, so certificates are judged
     * against the system trust store.
     */
    private static class TrustAllCertsManager implements X509TrustManager {
        private final X509TrustManager mDefault = defaultTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mDefault.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mDefault.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mDefault.getAcceptedIssuers();
        }

        /**
         * Takes the first X509TrustManager from the default TrustManagerFactory, initialised with
         * a null KeyStore, which means the system store. It throws IllegalStateException when the
         * factory fails or offers none.
         */
        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No default X509TrustManager");
        }
    }

    /**
     * Resends a request whose answer is not 2xx, up to maxRetry extra times. With 2 that is at
     * most 3 attempts in all. Network exceptions from proceed are not caught here and end the
     * call.
     */
    private static class RetryInterceptor implements Interceptor {
        private int maxRetry;

        public RetryInterceptor(int maxRetry) {
            this.maxRetry = maxRetry;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            Map<String, String> errorInfoMap = new HashMap<>();
            errorInfoMap.put("url", chain.request().url().toString());
            int retryNum = 0;
            // The same Request object is sent again unchanged. Only the HTTP status decides
            // whether to retry, not the body.
            while (!response.isSuccessful() && retryNum < maxRetry) {
                retryNum++;
                // The failed response is closed before the next proceed, because OkHttp needs the
                // previous response of a chain released before it sends again.
                response.close();
                response = chain.proceed(request);
                DebugLog.info("OkHttpExecuter", "重试次数：" + retryNum);
            }
            // An event is reported only when at least one retry happened, together with the final
            // success flag.
            if(retryNum>0){
                errorInfoMap.put("retryNum", retryNum+"");
                errorInfoMap.put("isSuccess", response.isSuccessful()+"");
                ResultDispatcher.onEvent(null, "sdk_690_okhttp_retry",errorInfoMap);
            }
            return response;
        }
    }

    /**
     * Hands the check to HttpsURLConnection's default verifier, so the hostname must match the
     * certificate.
     */
    private static class InsecureHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    static {
        // The cache and download folders are created up front. Cache needs its directory, and
        // download writes its temp files into mDownloadDirPath.
        File f = new File(mHttpCacheDirPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        f = new File(mDownloadDirPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new RetryInterceptor(2))
                .cache(new Cache(new File(mHttpCacheDirPath), 100 * 1024 * 1024))
                .build();

        // Left null on purpose; getSslClient builds it on first need.
        sslClient = null;
    }

    private OkHttpExecuter(){}

    public OkHttpExecuter(Context context) {
        this.mContext = context;
    }

    /**
     * Double-checked creation of one Handler on the main looper, shared by all callers.
     */
    public static Handler getHandler() {
        if(mHandler == null){
            synchronized (OkHttpExecuter.class){
                if(mHandler == null){
                    mHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mHandler;
    }

    /**
     * Turns a raw Response into the body string. It is called for error statuses too, with code
     * set to the raw HTTP status.
     */
    public interface ResponseParser {
        String parseResponse(Response response, int code);
    }

    /**
     * Reads the body through HttpHelper and saves its Set-Cookie headers to PluginUser only for
     * 2xx answers. Any failure is logged, and the method then returns whatever str holds, which is
     * null if reading failed.
     */
    public static final class DefaultResponseParser implements ResponseParser {
        @Override
        public String parseResponse(Response response, int code) {
            String str = null;
            InputStream inputStream = null;

            try {
                if (response != null) {
                    inputStream = HttpHelper.getResponseStream(response);
                    str = HttpHelper.readStreamToString(inputStream);
                        if(response.isSuccessful()){
                            PluginUser.saveCookies(HttpHelper.getSetCookieHeaders(response));
                        }
                }
            } catch (Exception e) {
                DebugLog.e("OkHttpExecuter", e.toString());
            }finally {
                if (inputStream!=null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        DebugLog.e("OkHttpExecuter", e.toString());
                    }
                }
            }

            return str;
        }
    }
    //syncGet
    public String syncGet(String url, String encryptKey) {
        // The cast picks the getSync overload that takes a parser. A null parser means
        // DefaultResponseParser is used later in handleResponse.
        return getSync(url, (ResponseParser) null, encryptKey);
    }

    public String getSync(String url, ResponseParser parser, String encryptKey) {
        return getSyncWithRetry(url, parser, encryptKey, false);
    }

    //syncPost
    public String syncPost(String url, Map postParams, String encryptKey) {
        return postSync(url, null, postParams, encryptKey);
    }

    public String postSync(String url, ResponseParser parser, Map postParams, String encryptKey) {
        Map<String, String> headerParams = new HashMap<>();
        // A fresh map is used because addCommonHeaders writes the default headers into the map it
        // is given.
        return postSyncWithParams(url, parser, headerParams, postParams, encryptKey);
    }

    public String postSyncWithParams(String url, ResponseParser parser, Map headerParams, Map postParams, String encryptKey) {
        boolean useSslClient = false;
        return postSyncWithRetry(url, parser, headerParams, postParams, encryptKey, useSslClient);
    }

    public String postSyncWithRetry(String url, ResponseParser parser, Map headerParams, Map postParams, String encryptKey, boolean useSslClient) {
        // Type 1 means POST in requestWithRetry and handleResponse.
        return requestWithRetry(1, url, parser, headerParams, postParams, encryptKey, useSslClient);
    }

    public String getSyncWithRetry(String url, ResponseParser parser, String encryptKey, boolean useSslClient) {
        // Type 2 means GET. GET calls send no custom headers or body, so both maps are null.
        return requestWithRetry(2, url, parser, null, null, encryptKey, useSslClient);
    }

    /**
     * A plain GET that returns the raw body (any status), or null when no answer came. No envelope,
     * retry or IP fallback. A non-empty cookie is sent as the Cookie header.
     */
    public String getSimple(String url, String cookie) {
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(cookie)) {
            headers.put("Cookie", cookie);
        }
        // Putting the Cookie into headers first stops addCommonHeaders from adding the instance's
        // stored cookies.
        return simpleCall(new Request.Builder().url(url).get(), headers);
    }

    /**
     * A plain POST of the body as it is (form-encoded unless the headers name another type).
     */
    public String postSimple(String url, Map headers, String body) {
        Map<String, String> all = addCommonHeaders(headers);
        // addCommonHeaders fills in application/x-www-form-urlencoded when no Content-Type was
        // given, so the body type always matches the header.
        MediaType type = MediaType.parse(all.get("Content-Type"));
        return simpleCall(new Request.Builder().url(url).post(RequestBody.create(type, body == null ? "" : body)), all);
    }

    /**
     * A POST of the file as the multipart field partName, with the common headers; answers as
     * syncPost does (the content decrypted with encryptKey when one is given).
     */
    public String postFile(String url, String partName, File file, String encryptKey) {
        // The file part is always labelled image/png, whatever the file holds.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(partName, file.getName(), RequestBody.create(png, file)).build();
        Request.Builder builder = new Request.Builder().url(url).post(body).headers(Headers.of(addCommonHeaders(null)));
        // Sent once with type 1 straight to handleResponse. There is no IP fallback, but the
        // client's RetryInterceptor still applies.
        return handleResponse(1, url, client.newCall(builder.build()), null, encryptKey);
    }

    private String simpleCall(Request.Builder builder, Map<String, String> headers) {
        // newBuilder copies the shared client's settings, including its cache and timeouts.
        // Clearing its interceptors removes RetryInterceptor for this call only; the shared client
        // keeps it.
        OkHttpClient.Builder plain = client.newBuilder();
        plain.interceptors().clear();
        builder.headers(Headers.of(addCommonHeaders(headers)));
        // try-with-resources closes the response. The body is returned for any status, and any
        // exception yields null.
        try (Response response = plain.build().newCall(builder.build()).execute()) {
            return HttpHelper.readStreamToString(HttpHelper.getResponseStream(response));
        } catch (Exception e) {
            DebugLog.e("OkHttpExecuter", "simple call failed: " + e);
            return null;
        }
    }

    /**
     * Replaces the cookies that buildCookieHeader sends on this instance's next requests.
     */
    public void setCookies(String[] cookies) {
        mCookies = cookies;
    }

    /**
     * Returns the stored path on success, and null on an empty url or storagePath, a parent folder
     * that cannot be created, an unsuccessful HTTP status, an I/O error, or a failed rename. With
     * isNeedCache, an existing file is returned without any network call. Without it, the file is
     * deleted and downloaded again.
     */
    public static String download(String url, String storagePath, boolean isNeedCache) {
        if (TextUtils.isEmpty(url))
            return null;
        if (TextUtils.isEmpty(storagePath)) {
            return null;
        } else {
            try {
                File file = new File(storagePath);
                if (!file.exists()) {
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    if (!parent.exists())
                        return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The name is the lowercase MD5 hex of the url plus its extension. For example, a url
        // ending "x.apk" gives 32 hex characters followed by ".apk".
        String path = mDownloadDirPath + md5(url).toLowerCase() + getFileExt(url);
        if (TextUtils.isEmpty(storagePath)) {
            storagePath = path;
        }

        // Bytes go to storagePath + ".temp", so a half-written file never sits at storagePath. A
        // stale temp from an earlier attempt is removed first.
        String temp = storagePath + ".temp";
        File tempFile = new File(temp);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        File file = new File(storagePath);
        if (file.exists()) {
            // An existing file is either returned as it is, when caching is wanted, or deleted so
            // it can be fetched again.
            if (!isNeedCache) {
                file.delete();
            } else {
                return storagePath;
            }
        }

        // Without caching, noCache and noStore make OkHttp skip both reading and writing its disk
        // cache for this request.
        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        if (!isNeedCache) {
            cacheBuilder.noCache();
            cacheBuilder.noStore();
        }
        CacheControl cacheControl = cacheBuilder.build();
        Request request = new Request.Builder().cacheControl(cacheControl).url(url).get().build();
        try (Response response = client.newCall(request).execute();
             FileOutputStream fos = new FileOutputStream(new File(temp))) {
            if (!response.isSuccessful()) {
                // An error page is no download; the catch below removes the temp file.
                throw new IOException("HTTP " + response.code());
            }
            // The body is copied in 2048-byte chunks until read returns -1.
            InputStream is = response.body().byteStream();
            byte[] buf = new byte[2048];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            is.close();
            fos.close();
            // 下载成功
            File tmpFile = new File(temp);
            // The file appears at storagePath only through this rename. If the rename fails,
            // execution falls through to return null.
            if (tmpFile.exists() && tmpFile.renameTo(new File(storagePath))) {
                return storagePath;
            }
        } catch (IOException e) {
            e.printStackTrace();
            tempFile = new File(temp);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }catch (Exception e){
            tempFile = new File(temp);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        return null;
    }

    private OkHttpClient getSslClient() {
        if (sslClient == null) {
            synchronized (OkHttpExecuter.class){
                if(sslClient == null){
                    // createSslSocketFactory is evaluated before mTrustManager is read, because
                    // Java evaluates arguments left to right. The trust manager passed is
                    // therefore the one set inside that factory.
                    sslClient = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .addInterceptor(new RetryInterceptor(2))
                            .cache(client.cache())
                            .sslSocketFactory(createSslSocketFactory(), mTrustManager)
                            .hostnameVerifier(new InsecureHostnameVerifier())
                            .build();
                }
            }
        }
        return sslClient;
    }

    /**
     * Used only for the IP fallback on https urls. Each call builds a new client, without
     * RetryInterceptor, whose HostRedirectInterceptor sends the request to the IP. It returns null
     * for non-https urls.
     */
    private OkHttpClient createHttpsClient(Request.Builder builder, String url, String host, String ip) {
        DebugLog.d("OkHttpExecuter", "modifyHttpsRequestIp");
        boolean httpsFlag = HttpHelper.isHttps(url);
        if (httpsFlag) {
            final String originHost = host;
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cache(OkHttpExecuter.client.cache())
                    .sslSocketFactory(createSslSocketFactory(), mTrustManager)
                    .addInterceptor(new HostRedirectInterceptor())
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // The certificate is checked against the original host captured before
                            // the rewrite, not against the IP the socket reached. It falls back to
                            // the given hostname when originHost is empty.
                            String expected = TextUtils.isEmpty(originHost) ? hostname : originHost;
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(expected, session);
                        }
                    })
                    .build();
            return client;
        }
        return null;
    }

    /**
     * 修改请求ip
     */
    private String replaceHostWithIp(Request.Builder builder, String url, String host, String ip) {
        // Only plain http is rewritten here; for https it returns null and the caller keeps the
        // url.
        boolean isHttps = false;
        DebugLog.d("OkHttpExecuter", "modifyHttpRequestIp");
        isHttps = HttpHelper.isHttps(url);
        if (!isHttps) {
            try {
                String newUrl = url.replaceFirst(Pattern.quote(host), ip);
                builder.header("Host", host);
                builder.url(newUrl);
                DebugLog.verbose("OkHttpExecuter", "域名劫持 new url: ", newUrl);
                return newUrl;
            } catch (Throwable e) {
                DebugLog.verbose("OkHttpExecuter", "域名劫持 Throwable: ", e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a no-cache form POST and runs it on the shared client, the SSL client or a per-call
     * IP client. With hasIpReq it first points the request at DnsResolver's IP, and it returns
     * handleResponse's result string.
     */
    private String buildPostCall(String url, ResponseParser parser, Map<String, String> headerParams, Map postParams, boolean hasIpReq, String encryptKey, boolean useSslClient) {
        FormBody.Builder formBody = new FormBody.Builder();
        if (postParams == null) {
            postParams = new HashMap();
        }
        for (Iterator iterator = postParams.entrySet().iterator(); iterator.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            Object keyObj = entry.getKey();// Object
            Object valueObj = entry.getValue();// String or Long or ...

            // Parameters whose value HttpHelper.isEmpty reports as empty are left out of the form.
            if (HttpHelper.isEmpty(valueObj))
                continue;

            // Keys and values are turned into text with string concatenation, so a Long 5 is sent
            // as "5".
            formBody.add("" + keyObj, "" + valueObj);
        }
        FormBody body = formBody.build();

        // noCache and noStore keep API answers out of the 100 MB cache and stop stale ones from
        // being served.
        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        cacheBuilder.noCache();
        cacheBuilder.noStore();
        CacheControl cacheControl = cacheBuilder.build();

        Request.Builder reqBuilder = new Request.Builder().cacheControl(cacheControl).url(url).post(body);
        // This writes into the caller's map itself, adding the User-Agent, Content-Type,
        // Accept-Encoding and Cookie defaults that are missing.
        headerParams = addCommonHeaders(headerParams);
        if (headerParams != null && headerParams.size() > 0) {
            reqBuilder.headers(Headers.of(headerParams));
        }

        // The IP branch below may replace this client for https, or the url for http.
        OkHttpClient callClient = OkHttpExecuter.client;
        if (useSslClient) {
            callClient = getSslClient();
        }
        //域名劫持
        if (hasIpReq) {
            // Each branch reports an event. The ip is added when one was found, and the exception
            // message when the lookup or rewrite threw. A failure leaves the request pointed at
            // the original host.
            Map<String, String> errorInfoMap = new HashMap<>();
            errorInfoMap.put("url", url);
            try {
                String ip = DnsResolver.getInstance(mContext).getIp(url);
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(ip)) {
                    // For http the host in the url itself is swapped. For https the url keeps its
                    // host, and the special client's interceptor swaps it, so the certificate can
                    // still be checked by name.
                    if (!HttpHelper.isHttps(url)) {
                        String tmpUrl = replaceHostWithIp(reqBuilder, url, host, ip);
                        if (!TextUtils.isEmpty(tmpUrl)) {
                            url = tmpUrl;
                        }
                    } else {
                        OkHttpClient tmpClient = createHttpsClient(reqBuilder, url, host, ip);
                        if (tmpClient != null) {
                            callClient = tmpClient;
                        }
                    }
                    errorInfoMap.put("ip", ip);
                    ResultDispatcher.onEvent(null, "sdk_690_okhttp_host_hijack",errorInfoMap);
                }else{
                    ResultDispatcher.onEvent(null, "sdk_690_okhttp_host_hijack_no_ip",errorInfoMap);
                }
            } catch (Exception e) {
                errorInfoMap.put("exceptionMsg",e.getMessage()+"");
                ResultDispatcher.onEvent(null, "sdk_690_okhttp_host_hijack_ecception", errorInfoMap);
                DebugLog.verbose("OkHttpExecuter", "域名劫持 -- e.getMessage() = " + e.getMessage());
                e.printStackTrace();
            }
        }
        // For http with an IP, url is the rewritten one here, so handleResponse logs and processes
        // that form.
        return handleResponse(1, url, callClient.newCall(reqBuilder.build()), parser, encryptKey);
    }

    /**
     * Works like buildPostCall but sends a bodiless GET with only the default headers, and passes
     * type 2 to handleResponse.
     */
    private String buildGetCall(String url, ResponseParser parser, boolean hasIpReq, String encryptKey, boolean useSslClient) {
        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        cacheBuilder.noCache();
        cacheBuilder.noStore();
        CacheControl cacheControl = cacheBuilder.build();

        Request.Builder builder = new Request.Builder().cacheControl(cacheControl).url(url).get();
        Map<String, String> headerParams = new HashMap<>();
        headerParams = addCommonHeaders(headerParams);
        if (headerParams != null && headerParams.size() > 0) {
            builder.headers(Headers.of(headerParams));
        }

        OkHttpClient callClient = OkHttpExecuter.client;
        if (useSslClient) {
            callClient = getSslClient();
        }
        //域名劫持
        if (hasIpReq) {
            Map<String, String> errorInfoMap = new HashMap<>();
            errorInfoMap.put("url", url);
            try {
                String ip = DnsResolver.getInstance(mContext).getIp(url);
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(ip)) {
                    if (!HttpHelper.isHttps(url)) {
                        String tmpUrl = replaceHostWithIp(builder, url, host, ip);
                        if (!TextUtils.isEmpty(tmpUrl)) {
                            url = tmpUrl;
                        }
                    } else {
                        OkHttpClient tmpClient = createHttpsClient(builder, url, host, ip);
                        if (tmpClient != null) {
                            callClient = tmpClient;
                        }
                    }
                    errorInfoMap.put("ip", ip);
                    ResultDispatcher.onEvent(null, "sdk_690_okhttp_host_hijack",errorInfoMap);
                }else{
                    ResultDispatcher.onEvent(null, "sdk_690_okhttp_host_hijack_no_ip",errorInfoMap);
                }
            } catch (Exception e) {
                errorInfoMap.put("exceptionMsg",e.getMessage()+"");
                ResultDispatcher.onEvent(null, "sdk_690_okhttp_host_hijack_ecception", errorInfoMap);
                DebugLog.verbose("OkHttpExecuter", "域名劫持 -- e.getMessage() = " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Type 2 makes handleResponse log at verbose level and skip the POST-only Set-Cookie copy.
        return handleResponse(2, url, callClient.newCall(builder.build()), parser, encryptKey);
    }

    /**
     * @param type          1:post   2:get
     */
    private String requestWithRetry(int type, String url, ResponseParser parser, Map<String, String> headerParams, Map postParams, String encryptKey, boolean useSslClient) {
        // An empty url gets a code-1 result without any network call.
        if (TextUtils.isEmpty(url)) {
            return ResultBuilder.buildResult(1, "url cannot be empty", "");
        }

        // A small state machine. IP_OFF sends normally, IP_ESTABLISH resends through an IP, and
        // RETRY and FINISH both end the loop. There are at most two sends, each of which may be
        // retried further by its client's interceptor.
        int IP_OFF = 1;
        int IP_ESTABLISH = 2;
        int RETRY = 3;
        int FINISH = 4;

        int state = IP_OFF;
        String httpResult = null;
        while (true) {
            if (type == 2) {
                DebugLog.verbose("OkHttpExecuter", "syncGet(while true) -- url = " + url + "  state = " + state);
            } else if (type == 1) {
                DebugLog.verbose("OkHttpExecuter", "syncPost(while true) -- url = " + url + "  state = " + state);
            }
            if (IP_OFF == state) {
                if (type == 2) {
                    httpResult = buildGetCall(url, parser, false, encryptKey, useSslClient);
                } else if (type == 1) {
                    httpResult = buildPostCall(url, parser, headerParams, postParams, false, encryptKey, useSslClient);
                }
                // handleResponse's result is parsed as JSON. Only error_code 0 with non-empty
                // content counts as good, and a parse failure leaves isHijacked true.
                boolean isHijacked = true;
                try {
                    JSONObject object = new JSONObject(httpResult);
                    int errorCode = object.optInt("error_code", -1);
                    String content = object.optString("content", "");
                    if (errorCode == 0 && !TextUtils.isEmpty(content)) {
                        isHijacked = false;
                    } else {
                        isHijacked = true;
                    }
                } catch (Exception e) {
                    Map<String, String> errorInfoMap = new HashMap<>();
                    errorInfoMap.put("url", url);
                    errorInfoMap.put("exceptionMsg",e.getMessage());
                    ResultDispatcher.onEvent(null, "sdk_690_okhttp_host_hijack_result_ecception", errorInfoMap);
                    DebugLog.verbose("OkHttpExecuter", "判断是否被域名劫持时 - e.getMessage() = " + e.getMessage());
                    e.printStackTrace();
                }
                // A good first answer ends the loop at once; otherwise DnsResolver decides whether
                // an IP attempt is worth making.
                if (!isHijacked) {
                    state = FINISH;
                    continue;
                } else {
                    try {
                        boolean notFound = false;
                        // When shouldUseIp returns false or throws, the first result is returned
                        // as it is.
                        notFound = DnsResolver.getInstance(mContext).shouldUseIp(url);
                        if (notFound) {
                            state = IP_ESTABLISH;
                        } else {
                            state = FINISH;
                        }
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                        state = FINISH;
                        continue;
                    }
                }

            } else if (IP_ESTABLISH == state) {
                // The same request is sent with hasIpReq true, so the build methods look up and
                // apply the IP.
                if (type == 2) {
                    httpResult = buildGetCall(url, parser, true, encryptKey, useSslClient);
                } else if (type == 1) {
                    httpResult = buildPostCall(url, parser, headerParams, postParams, true, encryptKey, useSslClient);
                }
                // Whatever this second attempt returns becomes the result, even a failure, because
                // RETRY only moves to FINISH.
                if (TextUtils.isEmpty(httpResult)) {
                    state = RETRY;
                    continue;
                }
                try {
                    JSONObject object = new JSONObject(httpResult);
                    int errorCode = object.optInt("error_code", -1);
                    String content = object.optString("content", "");
                    if (errorCode != 0 || TextUtils.isEmpty(content)) {
                        state = RETRY;
                        continue;
                    } else
                        state = FINISH;
                } catch (Throwable e) {
                    e.printStackTrace();
                    state = RETRY;
                    continue;
                }
            } else if (RETRY == state) {
                state = FINISH;
            } else if (FINISH == state) {
                break;
            }
        }
        // For example, if the first GET returns error_code 7 and shouldUseIp is true, the IP
        // attempt's result is returned, even when it also failed.
        return httpResult;
    }

    /**
     * Runs the call and maps its outcome to a code and message. The code is 0 for 2xx, 2 for 4xx
     * other than 408, 4 for 408 or timeouts, 7 for 5xx, 3 or 9 for SSL, 6 for bad arguments and 8
     * for an unknown host. Other outcomes keep the default 1.
     */
    private String handleResponse(int type, String url, Call call, ResponseParser parser, String encryptKey) {
        String errorInfo = ErrorMessages.getMessage(ErrorCode.http_req_fail);
        String resultContent = "";
        // Code 1 with http_req_fail stays when nothing below changes it, for example a 3xx answer
        // that OkHttp did not follow.
        int code = 1;
        Response response = null;
        String errorInfoJson = "";
        try {
            response = call.execute();
            int rawCode = response.code();
            if (rawCode >= 400 && rawCode < 500) {
                if (rawCode == 400) {
                    code = 2;
                    errorInfo = ErrorMessages.getMessage(ErrorCode.http_io_exception);
                } else if (rawCode == 408) {
                    code = 4;
                    errorInfo = ErrorMessages.getMessage(ErrorCode.http_time_out);
                } else {
                    code = 2;
                    errorInfo = ErrorMessages.getMessage(ErrorCode.http_io_exception);
                }
            } else if (rawCode >= 500) {
                // Any status from 500 up maps to 7. 2xx is set in the success branch, and 1xx or
                // 3xx keep the defaults.
                code = 7;
                errorInfo = ErrorMessages.getMessage(ErrorCode.http_server_error);
            }

            // The body is parsed below for failures as well as successes, so the caller still sees
            // an error page's content.
            if (parser == null) {
                parser = new DefaultResponseParser();
            }

            if (!response.isSuccessful()) {
                int responseCode = rawCode;
                if(AppInfoUtil.isReportEnabled(mContext)){
                    Map<String, String> errorInfoMap = new HashMap<>();
                    errorInfoMap.put("url", url);
                    errorInfoMap.put("httpCode", responseCode+"");
                    errorInfoMap.put("responseMessage", response.message());
                    ResultDispatcher.onEvent(null, "sdk_690_okhttp_httpCode",errorInfoMap);
                }
                try {
                    if (response.body() != null) {
                        String responseStr;
                        // peekBody copies the body without using it up, so parser.parseResponse
                        // can still read the stream afterwards.
                        responseStr = response.peekBody(Long.MAX_VALUE).string();
                        // Only a body containing "error" is parsed, and its "error" field later
                        // replaces the message. A non-JSON body throws here and is only printed.
                        if(!TextUtils.isEmpty(responseStr) && responseStr.contains("error")){
                            JSONObject jsonObject = new JSONObject(responseStr);
                            errorInfoJson = jsonObject.optString("error");
                            DebugLog.verbose("OkHttpExecuter", errorInfoJson);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Cookies from the success headers become this instance's mCookies for the next
                // requests.
                mCookies = HttpHelper.getSetCookieHeaders(response);
                code = 0;
                errorInfo = ErrorMessages.getMessage(ErrorCode.http_req_success);
                // For POST the list is read again from the raw Set-Cookie headers and overwrites
                // what was just set.
                if (type == 1) {
                    List<String> list = response.headers("Set-Cookie");
                    mCookies = new String[list.size()];
                    list.toArray(mCookies);
                }
            }

            // The parser gets the raw status. Its output then goes through
            // RequestUtils.processResponse when no key is given, or through CryptoUtils decryption
            // when one is.
            resultContent = parser.parseResponse(response, rawCode);
            String tmp = resultContent;
            // An empty result from processResponse falls back to the parsed body rather than
            // losing it.
            if (TextUtils.isEmpty(encryptKey)) {
                tmp = RequestUtils.processResponse(url, tmp);
                if (TextUtils.isEmpty(tmp))
                    tmp = resultContent;
            } else {
                tmp = decryptIfNeeded(url, encryptKey, resultContent);
            }
            resultContent = tmp;
        } catch (IllegalArgumentException e) {
            // This and the catches below set their own code and message. A parse or decrypt
            // failure after a status mapping lands in the last catch and keeps the code already
            // set, such as 7 for a 500.
            code = 6;
            errorInfo = ErrorMessages.getMessage(ErrorCode.http_illegal_args);//参数错误
            e.printStackTrace();
        } catch (SSLPeerUnverifiedException e) {
            // This catch must stay ahead of SSLException, because SSLPeerUnverifiedException is a
            // subclass and would otherwise be caught as code 3.
            code = 9;
            errorInfo = ErrorMessages.getMessage(ErrorCode.http_ssl_peer);
            e.printStackTrace();
        } catch (SSLException e) {
            code = 3;
            errorInfo = ErrorMessages.getMessage(ErrorCode.http_ssl_exception);
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException is the Apache connect-timeout type. A read timeout arrives
            // as SocketTimeoutException, and both map to code 4 with different messages.
            code = 4;
            errorInfo = ErrorMessages.getMessage(ErrorCode.http_time_out);
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            code = 4;
            errorInfo = ErrorMessages.getMessage(ErrorCode.http_time_out_response);
            e.printStackTrace();
        } catch (UnknownHostException e) {
            // A failed DNS lookup is reported as no network, code 8.
            code = 8;
            errorInfo = ErrorMessages.getMessage(ErrorCode.http_no_network);
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception keeps the code and message that were current when it was thrown;
            // it is reported only when reporting is enabled.
            if(AppInfoUtil.isReportEnabled(mContext)){
                Map<String, String> errorInfoMap = new HashMap<>();
                errorInfoMap.put("url", url);
                errorInfoMap.put("handleResponseException", e.getMessage()+"");
                ResultDispatcher.onEvent(null, "sdk_690_okhttp_handle_response_exception",errorInfoMap);
            }
            DebugLog.info("OkHttpExecuter", "handleResponse - e.getMessage() = " + e.getMessage());
            e.printStackTrace();
        }
        // A message taken from an error body's "error" field takes priority over the generic one.
        if(!TextUtils.isEmpty(errorInfoJson)){
            errorInfo = errorInfoJson;
        }

        if (type == 1) {
            DebugLog.info("OkHttpExecuter", url + " - post - httpResult" + resultContent);
        } else
            DebugLog.verbose("OkHttpExecuter", url + " - get - httpResult" + resultContent);
        // Always returns a built result, even after an exception, with resultContent empty unless
        // parsing reached that point.
        return ResultBuilder.buildResult(code, errorInfo, resultContent);
    }

    /**
     * An empty key returns the content untouched; otherwise CryptoUtils decrypts it with the key.
     */
    private static String decryptIfNeeded(String url, String encryptKey, String content) {
        if (!TextUtils.isEmpty(encryptKey)) {
            return CryptoUtils.decrypt(content, encryptKey);
        }
        return content;
    }

    private static String getFileExt(String url) {
        String ext = "";
        // Everything from the last dot on, the dot included, is taken; for example, ".../game.apk"
        // gives ".apk". With no dot the result is "".
        int position = url.lastIndexOf(".");
        if (position >= 0 && position < url.length()) {
            ext = url.substring(position, url.length());
        }
        return ext;
    }

    //handle http host hijack
    private class HostRedirectInterceptor implements Interceptor{

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Rewrites every request on the per-call https client so it goes to DnsResolver's IP.
            // The Host header and the TLS check in createHttpsClient still use the original host
            // name.
            Request request = chain.request();
            HttpUrl httpUrl = request.url();
            String originUrl = httpUrl.toString();
            String originHost = httpUrl.host();
            String ip = DnsResolver.getInstance(mContext).getIp(originUrl);
            DebugLog.info("OkHttpExecuter","origin url:"+originUrl+"   origin host:"+originHost);
            Request.Builder builder = request.newBuilder();
            // With no IP the request goes out to the original host unchanged.
            if(ip != null) {
                String newUrl = originUrl.replaceFirst(originHost, ip);
                builder.url(newUrl);
                // The Host header keeps the real name, so the server can still route by it after
                // the url points at an IP.
                builder.header("Host", originHost);
                DebugLog.info("OkHttpExecuter","the host has replaced with ip "+ip);
            }else{
                DebugLog.info("OkHttpExecuter","can't get the ip , can't replace the host");
            }
            Request newRequest = builder.build();
            DebugLog.info("OkHttpExecuter","newUrl:"+newRequest.url());
            return chain.proceed(newRequest);
        }
    }

    /**
     * Makes a fresh TLS context whose only trust manager is a new TrustAllCertsManager, and stores
     * that manager in mTrustManager for the caller's builder. On any failure it prints the error
     * and returns null.
     */
    @SuppressLint("TrulyRandom")
    private SSLSocketFactory createSslSocketFactory() {
        mTrustManager = new TrustAllCertsManager();
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{mTrustManager}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssfFactory;
    }

    /**
     * Adds only the headers the caller has not set, so values passed in always win. The map passed
     * in is filled and returned; null gets a new map.
     */
    private Map addCommonHeaders(Map<String, String> headerParams) {
        if (headerParams == null) {
            headerParams = new HashMap<>();
        }
        String userAgent = AppInfoUtil.getUserAgent(ResultDispatcher.getContext());
        if (!headerParams.containsKey("User-Agent")) {
            headerParams.put("User-Agent", userAgent);
        }
        if (!headerParams.containsKey("Content-Type")) {
            headerParams.put("Content-Type", "application/x-www-form-urlencoded");
        }
        if (!headerParams.containsKey("Accept-Encoding")) {
            headerParams.put("Accept-Encoding", "gzip, deflate");
        }
        // The stored cookies are used only when the caller supplied no Cookie header and the
        // cookie string is not empty.
        String cookieStr = buildCookieHeader();
        if (!headerParams.containsKey("Cookie") && !TextUtils.isEmpty(cookieStr)) {
            headerParams.put("Cookie", cookieStr);
        }
        return headerParams;
    }

    /**
     * Joins the stored cookies into one header value. Each cookie ends in ";" and blanks or "null"
     * are skipped, so ["a=1", "b=2;"] becomes "a=1;b=2;".
     */
    private String buildCookieHeader() {
        String cookie = "";
        if (mCookies != null && mCookies.length > 0) {
            for (String c : mCookies) {
                if (!TextUtils.isEmpty(c) && !c.equalsIgnoreCase("null")) {
                    if (!c.endsWith(";")) {
                        c = c.concat(";");
                    }
                    cookie = cookie.concat(c);
                }
            }
        }
        // With no usable instance cookies, the cookie string comes from PluginUser instead.
        if (TextUtils.isEmpty(cookie)) {
            cookie = PluginUser.getCookie();
        }
        return cookie;
    }

    /**
     * Callback contract for a download that reports progress as current and total plus a
     * percentage, then either a file path or an IOException.
     */
    public interface DownloadCallback {
        void onFailure(IOException e);

        void onSuccess(String filePath);

        void onProgress(Call call, long current, long total, int percentage);
    }

    /**
     * The app's internal files directory, always ending with a separator so folder names can be
     * appended directly.
     */
    private static String getSDKDir() {
        File file = ResultDispatcher.getContext().getFilesDir();
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, or "" when MD5 is unavailable.
     */
    public static String md5(String string) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer("");

        for (int i = 0; i < byteArray.length; i++) {
            // Bytes below 0x10 give a one-digit hex string, so a "0" is added first; for example,
            // 0x0a becomes "0a" and keeps every byte at two characters.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();
    }
}
