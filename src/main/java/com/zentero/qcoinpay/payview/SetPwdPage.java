/*
 * Shows a page that takes a new six-digit PIN on a keyboard widget and sends it to
 * PayConfig.submitPassword with its type and phone. The title uses the mobile or the pay wording
 * by type. The keyboard reports rule breaks as error codes, the entered length as digits are
 * typed, and completion. The title's back button and the Back key both pop this page from the
 * controller, which in set mode ends the activity when it was the last page.
 */
package com.zentero.qcoinpay.payview;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.safepay.keyboard.Keyboard;
import com.qihoo.safepay.keyboard.KeyboardView;
import com.qihoo.safepay.keyboard.bean.KeyboardInfo;
import com.zentero.framework.listener.BaseClickListener;
import com.zentero.qcoinpay.BasePage;
import com.zentero.qcoinpay.common.LocaleStrings;
import com.zentero.qcoinpay.common.LocaleStrings.StringKey;
import com.zentero.qcoinpay.core.PayConfig;
import com.zentero.qcoinpay.payview.customview.TitleBar;
import com.zentero.qcoinpay.safeboard.MobileKeyBoardEditView;
import com.zentero.qcoinpay.utils.ViewUtil;

/**
 * Page for a new six-digit password: pwdType "pay", "reset" or "mobile" (with the bound phone).
 * The secure keyboard checks the digits; a completed PIN goes to the controller.
 */
public class SetPwdPage extends BasePage {
    private final PayConfig payConfig;
    private final String pwdType;
    private final String phone;
    private MobileKeyBoardEditView pinView;
    private KeyboardView keyboardView;

    public SetPwdPage(Activity activity, PayConfig payConfig, String pwdType, String phone) {
        super(activity);
        this.payConfig = payConfig;
        this.pwdType = pwdType;
        this.phone = phone;
        // Must follow the field setup: initPage calls initTitleBar and initContent, which read
        // payConfig and pwdType.
        initPage();
    }

    @Override
    protected TitleBar initTitleBar() {
        TitleBar titleBar = new TitleBar(activity, null);
        // A fresh id is required, as BasePage places the content BELOW this bar by its id.
        titleBar.setId(ViewUtil.generateViewId());
        titleBar.setTitle(LocaleStrings.getString("mobile".equals(pwdType) ? StringKey.tip_setmobilepwd : StringKey.tip_setpaypwd));
        titleBar.setBackListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                payConfig.popPage();
            }
        });
        return titleBar;
    }

    @Override
    public void initContent(RelativeLayout content, Configuration configuration) {
        TextView hint = new TextView(activity);
        hint.setId(ViewUtil.generateViewId());
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this is 16dp.
        hint.setTextSize(1, 16.0f);
        hint.setTextColor(0xFF333333);
        hint.setText(LocaleStrings.getString(StringKey.tip_set_pwd_hint));
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(-2, -2);
        hintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hintParams.topMargin = ViewUtil.dip2px(activity, 25.0f);
        content.addView(hint, hintParams);

        pinView = new MobileKeyBoardEditView(activity);
        RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(ViewUtil.dip2px(activity, 270.0f),
                ViewUtil.dip2px(activity, 45.0f));
        pinParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pinParams.addRule(RelativeLayout.BELOW, hint.getId());
        pinParams.topMargin = ViewUtil.dip2px(activity, 15.0f);
        content.addView(pinView, pinParams);

        keyboardView = new KeyboardView(activity);
        // The key layout is chosen from the orientation when the page is built.
        keyboardView.setKeyboard(new Keyboard(activity, KeyboardInfo.newStandardInstance(activity, configuration.orientation)));
        keyboardView.setOnKeyboardLegalActionListener(new KeyboardView.OnKeyboardLegalActionListener() {
            @Override
            public void onError(int errorType) {
                // Codes 200, 300 and 400 have their own texts; any other, e.g. 100, gets
                // illegal_input_other.
                StringKey key = errorType == 200 ? StringKey.illegal_input_repeat
                        : errorType == 300 ? StringKey.illegal_input_loopup
                        : errorType == 400 ? StringKey.illegal_input_loopdown : StringKey.illegal_input_other;
                ToastUtil.show(activity, LocaleStrings.getString(key));
            }

            @Override
            public void onChanged(int len) {
                // len is the digit count so far, e.g. 3 after three digits, shown in the PIN
                // boxes.
                pinView.setLength(len);
            }

            @Override
            public void onCompleted() {
                // The PIN is read before the keyboard and boxes are reset, so the submit gets the
                // entry while the page is ready for another try if it fails.
                String pin = keyboardView.getSec();
                keyboardView.reset();
                pinView.clear();
                payConfig.submitPassword(pwdType, pin, phone);
            }
        });
        RelativeLayout.LayoutParams keyboardParams = new RelativeLayout.LayoutParams(-1, -2);
        keyboardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        content.addView(keyboardView, keyboardParams);
    }

    @Override
    protected void onExit() {
        // Back reaches here through PayConfig.onBackPressed and BasePage.exit.
        payConfig.popPage();
    }
}
