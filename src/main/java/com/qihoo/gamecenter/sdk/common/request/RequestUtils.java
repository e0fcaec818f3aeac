package com.qihoo.gamecenter.sdk.common.request;

/**
 * Post-processing of unencrypted answers. No service needs any, so the body is returned as it is
 * (null stays null).
 */
public class RequestUtils {

    public static String processResponse(String url, String body) {
        return body;
    }
}
