package com.zentero.qcoinpay.main;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.zentero.qcoinpay.common.LocaleStrings;
import com.zentero.qcoinpay.core.PayConfig;
import com.zentero.qcoinpay.payview.SetPwdPage;
import com.zentero.qcoinpay.payview.bindmobile.BindMobilePage;

/**
 * The bind-mobile step before a mobile pay PIN is set: the number typed on the page goes with the
 * new PIN to the server.
 */
public class BindMobileAct {
    public String bindLabel;
    private final Activity activity;
    private final PayConfig payConfig;

    public BindMobileAct(Activity activity, PayConfig payConfig) {
        this.activity = activity;
        this.payConfig = payConfig;
    }

    public void show() {
        payConfig.pushPage(new BindMobilePage(activity, this));
    }

    // The number is checked for its form here; the server takes it with the PIN.
    public void checkAccountExist(String phone) {
        if (!phone.matches("1\\d{10}")) {
            ToastUtil.show(activity, LocaleStrings.getString(LocaleStrings.StringKey.mobile_invalid));
            return;
        }
        payConfig.pushPage(new SetPwdPage(activity, payConfig, "mobile", phone));
    }

    public void goBack() {
        payConfig.popPage();
    }

    public void handleExit() {
        goBack();
    }
}
