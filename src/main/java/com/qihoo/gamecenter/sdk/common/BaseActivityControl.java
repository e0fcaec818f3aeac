/*
 * Gives controls a default for every host call: each method passes the call to the host given at
 * construction, so a subclass overrides only the calls it handles and can call super to fall back.
 */
package com.qihoo.gamecenter.sdk.common;

import android.content.Intent;
import android.os.Bundle;

/**
 * A control of the container activity. Each call not overridden goes back to the activity, which
 * does the plain activity behaviour (back finishes).
 */
public class BaseActivityControl implements ActivityHost {
    /**
     * A null host fails on the first call that is passed on.
     */
    protected final ActivityHost host;

    public BaseActivityControl(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void onCreateControl(Bundle savedInstanceState) {
        host.onCreateControl(savedInstanceState);
    }

    @Override
    public void onResumeControl() {
        host.onResumeControl();
    }

    @Override
    public void onPauseControl() {
        host.onPauseControl();
    }

    @Override
    public void onDestroyControl() {
        host.onDestroyControl();
    }

    @Override
    public void onBackPressedControl() {
        // With ContainerActivity as host, this ends in the activity's plain back behaviour; the
        // other calls reach its empty methods.
        host.onBackPressedControl();
    }

    @Override
    public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
        host.onActivityResultControl(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChangedControl(boolean hasFocus) {
        host.onWindowFocusChangedControl(hasFocus);
    }

    @Override
    public void onNewIntentControl(Intent intent) {
        host.onNewIntentControl(intent);
    }
}
