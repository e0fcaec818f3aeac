package com.qihoo.gamecenter.sdk.common.http;

import java.util.HashMap;

/**
 * Raw requests that answer the body as it came.
 */
public interface HttpImageAgent {
    String postForm(String url, String cookie, String loginCookie);

    String postWithParams(HashMap reqHeaders, String url, String reqBody, String cookie);
}
