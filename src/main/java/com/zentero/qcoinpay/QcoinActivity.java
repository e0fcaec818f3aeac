package com.zentero.qcoinpay;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zentero.qcoinpay.core.PayConfig;

/**
 * The Q-coin screen. Started for result with the order's token and seckey it shows the pay panel
 * (RESULT_OK with trade_id once paid, RESULT_CANCELED otherwise); started with EXTRA_ACTION
 * ACTION_SET_PWD it runs the set-password pages.
 */
public class QcoinActivity extends Activity {
    public static final String EXTRA_ACTION = "qcoin_action";
    public static final String ACTION_SET_PWD = "set_pwd";
    private PayConfig payConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        payConfig = new PayConfig(this, getIntent());
        payConfig.start();
    }

    @Override
    public void onBackPressed() {
        if (!payConfig.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        payConfig.onConfigurationChanged(newConfig);
    }
}
