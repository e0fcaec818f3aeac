package com.qihoo.gamecenter.sdk.common;

import android.content.Intent;
import android.os.Bundle;

/**
 * What the container activity hands to the control that fills it.
 */
public interface ActivityHost {
    void onCreateControl(Bundle savedInstanceState);

    void onResumeControl();

    void onPauseControl();

    void onDestroyControl();

    void onBackPressedControl();

    void onActivityResultControl(int requestCode, int resultCode, Intent data);

    void onWindowFocusChangedControl(boolean hasFocus);

    void onNewIntentControl(Intent intent);
}
