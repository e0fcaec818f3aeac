/*
 * Sends a request whose query text is encrypted with the request secret and passed as two
 * parameters: k, the KeyManager key for that secret, and d, the ciphertext. A response body is
 * decrypted when the earlier handling left an error. send fills the params field through
 * buildSignedParams before calling sendRequest, which passes that field, and each send replaces
 * it.
 */
package com.qihoo.request;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.https.net.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.key.KeyManager;
import com.qihoo.request.model.RequestCallback;
import com.qihoo.request.model.RequestResult;
import com.qihoo.request.crypto.DesUtil;

import java.util.HashMap;

import okhttp3.Response;

/**
 * 带有加密内容的请求
 */
public class EncryptedRequest extends SignedRequest {

    /**
     * Holds the k/d pair from the latest successful build; it is null until then.
     */
    private HashMap params = null;

    public EncryptedRequest()
    {
        super();

        // Signing is turned off for this request type; the encrypted k/d pair is sent instead.
        setSignatureEnabled(false);

        init();
    }

    private boolean buildSignedParams(StringBuilder queryParams) {

        // Null or empty query text returns false, so send makes no request and params keeps its
        // previous value.
        if (null == queryParams || queryParams.length() <= 0) {
            return false;
        }

        // 加密请求
        String dataEnc = CryptoUtils.encrypt(queryParams.toString(), getSecret());

        // 获取密钥对应的k值
        String keyEnc = KeyManager.getInstance().getKey(getSecret());

        params = new HashMap();
        params.put("k", keyEnc);
        params.put("d", dataEnc);

        return true;
    }

    /**
     * 此处请求结果已被加密
     */
    @Override
    protected void handleResponse(@NonNull Context context, Response response, RequestResult result) {
        super.handleResponse(context, response, result);

        if (null == result || TextUtils.isEmpty(result.data) || TextUtils.isEmpty(getSecret())) {
            return;
        }

        // 需要解密
        if (null == result.payload && result.errno != 0) {

            String decrypted = DesUtil.decrypt(result.data, getSecret());
            if (TextUtils.isEmpty(decrypted)) {
                // An empty decryption marks the result -1 and leaves the encrypted text in data.
                result.errno = -1;
                return;
            }

            // 再次解析
            try {
                result = parseResult(decrypted, result);
                // data is replaced with the plaintext only when the reparse gives errno 0;
                // otherwise data keeps the ciphertext and errno comes from the decrypted JSON.
                if (result.errno == 0) {
                    result.data = decrypted;
                }
            } catch (Exception e) {
                result.errno = -1;
            }
        }

    }

    /**
     * 发起请求
     */
    public boolean send(@NonNull Activity activity, @NonNull String url, HashMap urlSuffixParams, StringBuilder queryParams, RequestCallback callback) {
        // A null or finishing activity stops the call before anything is encrypted.
        if (null == activity || activity.isFinishing()) {
            return false;
        }

        // 封装加密参数
        if (!buildSignedParams(queryParams)) {
            return false;
        }

        // 发起请求
        return sendRequest(activity, url, urlSuffixParams, params, callback);
    }
}
