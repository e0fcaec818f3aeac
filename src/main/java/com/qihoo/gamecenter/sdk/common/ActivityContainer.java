package com.qihoo.gamecenter.sdk.common;

/**
 * The container activity as its launchers and controls see it.
 */
public interface ActivityContainer {
    void setActivityControl(ActivityHost control);

    /** Answers the caller's callback, once. */
    void execCallback(String data);
}
