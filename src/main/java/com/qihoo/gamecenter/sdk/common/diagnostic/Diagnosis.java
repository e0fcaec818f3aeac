package com.qihoo.gamecenter.sdk.common.diagnostic;

/**
 * One network diagnosis; its Callback is the caller's handle that the diagnoser answers on.
 */
public class Diagnosis {
    public interface Callback {
    }
}
