/*
 * Hears a screen's answer text once per registered callback id.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
