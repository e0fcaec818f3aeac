package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.text.style.ClickableSpan;
import android.view.View;

import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;

public class ClickableLinkSpan extends ClickableSpan {
    private final String url;

    public ClickableLinkSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        LoginModuleUtils.openWebUrl(widget.getContext(), url);
    }
}
