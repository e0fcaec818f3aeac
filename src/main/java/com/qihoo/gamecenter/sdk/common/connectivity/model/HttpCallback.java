package com.qihoo.gamecenter.sdk.common.connectivity.model;

import com.qihoo.gamecenter.sdk.common.https.net.HttpResult;

/**
 * Receives the parsed result of a GeneralHttpTask request.
 */
public interface HttpCallback {
    void onResult(HttpResult result);
}
