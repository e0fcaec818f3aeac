/*
 * Callback whose two methods default to doing nothing, so implementers override either.
 */
package com.qihoo.gamecenter.sdk.pay.order;

public interface PayCallback {

    default void onPayResult(int code, String data, String tradeId) {
    }

    default void onResult(int code, String data, int state) {
    }
}
