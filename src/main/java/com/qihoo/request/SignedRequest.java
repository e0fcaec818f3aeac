package com.qihoo.request;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.request.crypto.DesUtil;

import java.util.HashMap;

/**
 * A JsonRequest with its own 8-character secret (a DES key); with the signature enabled the
 * parameters also carry a sign made with the secret.
 */
public class SignedRequest extends JsonRequest {
    private boolean signatureEnabled = true;
    private String secret;

    protected void init() {
        secret = DesUtil.randomKey();
    }

    protected void setSignatureEnabled(boolean enabled) {
        signatureEnabled = enabled;
    }

    protected String getSecret() {
        return secret;
    }

    @Override
    protected HashMap buildCommonParams(Context context, HashMap extra) {
        HashMap params = super.buildCommonParams(context, extra);
        if (signatureEnabled && params != null) {
            AppInfoUtil.buildSignedQuery(params, secret);
        }
        return params;
    }
}
