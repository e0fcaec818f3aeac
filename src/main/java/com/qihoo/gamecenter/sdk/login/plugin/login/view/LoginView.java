/*
 * A frame layout that is also a LoginModule, so login screens can be handled as modules.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.qihoo.gamecenter.sdk.login.plugin.modules.LoginModule;

public class LoginView extends FrameLayout implements LoginModule {
    public LoginView(Context context) {
        super(context);
    }
}
