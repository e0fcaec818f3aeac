package com.qihoo.request.model;

/**
 * Called on the main thread when a request has finished.
 */
public interface RequestCallback {
    void onResult(RequestResult result);
}
