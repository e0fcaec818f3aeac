/*
 * Builds both pages in code inside one frame layout: a main page with three clickable rows, each
 * returning its state label, and a hidden limit page. Nothing is loaded at construction. refresh
 * must be called to read the password flag and start the limit and withholding queries, whose
 * callbacks fill the labels and the amount choices. Saving a limit first verifies the typed pay
 * password, then sends the new limit; on success it returns to the main page and refreshes. The
 * host must forward Back to handleBackPressed for the limit page to close.
 */
package com.qihoo.gamecenter.sdk.pay.accountsetting.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.qihoo.gamecenter.sdk.pay.bankcard.QueryRiskLimitTask;
import com.qihoo.gamecenter.sdk.pay.bankcard.QueryRiskLimitTask.QueryRiskLimitResult;
import com.qihoo.gamecenter.sdk.pay.bankcard.SetMobilePayPwdLimitTask;
import com.qihoo.gamecenter.sdk.pay.bankcard.SetMobilePayPwdLimitTask.SetRiskLimitResult;
import com.qihoo.gamecenter.sdk.pay.bankcard.ZfbdkStatusTask;
import com.qihoo.gamecenter.sdk.pay.bankcard.ZfbdkStatusTask.ZfbdkStatusResult;
import com.qihoo.gamecenter.sdk.pay.order.PayCallback;
import com.qihoo.gamecenter.sdk.pay.password.MobilePwdVerifier;
import com.qihoo.gamecenter.sdk.pay.password.PayPasswordSetter;

// The payment account settings: pay password, password-free limit and Alipay withholding, one row
// each; the limit opens its own page, which Back closes first.
public class AccountSettingMainContentView extends FrameLayout {
    private final Activity activity;
    private final Intent intent;
    private final LinearLayout mainPage;
    private final LinearLayout limitPage;
    private final TextView pwdState;
    private final TextView limitState;
    private final TextView zfbdkState;
    private final RadioGroup amounts;
    private final CheckBox limitSwitch;
    private final EditText payPwd;
    /**
     * Set by refresh from the pay_pwd_switch preference; it gates the limit page and tells the
     * limit query whether a password exists.
     */
    private boolean hasPwd;
    /**
     * Set by the withholding query; while it is true, a click on the withholding row does nothing.
     */
    private boolean zfbdkSigned;

    public AccountSettingMainContentView(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        setBackgroundColor(Color.WHITE);

        // The main page is added before limitPage, so both fill the frame with limitPage on top;
        // only visibility decides which one shows.
        mainPage = page("支付账户设置");
        pwdState = row(mainPage, "支付密码", new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPayPassword();
            }
        });
        limitState = row(mainPage, "免密支付额度", new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLimitPage();
            }
        });
        zfbdkState = row(mainPage, "支付宝免密支付", new OnClickListener() {
            @Override
            public void onClick(View v) {
                signZfbdk();
            }
        });

        limitPage = page("免密支付额度");
        // This group stays empty until a successful limit query adds one button per allowed
        // amount.
        amounts = new RadioGroup(activity);
        limitPage.addView(amounts);
        limitSwitch = new CheckBox(activity);
        limitSwitch.setText("开启免密支付");
        limitSwitch.setTextColor(Color.BLACK);
        limitPage.addView(limitSwitch);
        payPwd = new EditText(activity);
        payPwd.setHint("请输入支付密码");
        payPwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        limitPage.addView(payPwd);
        Button save = new Button(activity);
        save.setText("确定");
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLimit();
            }
        });
        limitPage.addView(save);
        limitPage.setVisibility(GONE);
    }

    /**
     * Each page is a vertical layout headed by a centred title and is added to this frame at once;
     * the caller then fills it with rows or controls.
     */
    private LinearLayout page(String title) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextSize(18);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 24, 0, 24);
        page.addView(text);
        addView(page);
        return page;
    }

    /**
     * The label takes the spare width (weight 1), which pushes the state text to the right, and
     * the click listener covers the whole row. The state view is returned so refresh can update it
     * later.
     */
    private TextView row(LinearLayout page, String name, OnClickListener click) {
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(24, 24, 24, 24);
        row.setOnClickListener(click);
        TextView label = new TextView(activity);
        label.setText(name);
        label.setTextColor(Color.BLACK);
        row.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView state = new TextView(activity);
        state.setTextColor(Color.GRAY);
        row.addView(state);
        page.addView(row);
        return state;
    }

    public void refresh() {
        String qid = intent.getStringExtra("qihoo_user_id");
        // Read from local preferences, not from the server; 1 means a pay password is set.
        hasPwd = PrefsUtil.getInt(activity, "pay_pwd_switch") == 1;
        pwdState.setText(hasPwd ? "修改" : "未设置");
        // Both queries start together and answer independently.
        new QueryRiskLimitTask(activity, new TaskCallbacks.ResultCallback<QueryRiskLimitResult>() {
            @Override
            public void onResult(int what, String msg, QueryRiskLimitResult result) {
                if (result == null || !result.isSuccess()) {
                    limitState.setText("查询失败");
                    return;
                }
                // Amounts arrive in hundredths of the unit shown, so a pin amount of 5000 displays
                // as 50元.
                limitState.setText(result.isLimitSwitchOn() ? result.getPinAmount() / 100 + "元" : "未开启");
                limitSwitch.setChecked(result.isLimitSwitchOn());
                // The old choice and buttons are cleared first because refresh runs again after
                // each password change and each saved limit.
                amounts.clearCheck();
                amounts.removeAllViews();
                long[] valid = result.getValidAmounts();
                for (int i = 0; valid != null && i < valid.length; i++) {
                    RadioButton amount = new RadioButton(activity);
                    // Ids start at 1 and only need to be unique inside the group, where saveLimit
                    // looks them up. The tag keeps the raw amount that saveLimit sends.
                    amount.setId(i + 1);
                    amount.setTag(valid[i]);
                    amount.setText(valid[i] / 100 + "元");
                    amount.setTextColor(Color.BLACK);
                    amounts.addView(amount);
                    // The server's current amount is preselected when it is among the allowed
                    // ones; otherwise nothing is checked.
                    if (valid[i] == result.getPinAmount()) {
                        amounts.check(amount.getId());
                    }
                }
            }
        }).execute(qid, intent.getStringExtra("access_token"), hasPwd ? "1" : "0");
        new ZfbdkStatusTask(activity, new TaskCallbacks.ResultCallback<ZfbdkStatusResult>() {
            @Override
            public void onResult(int what, String msg, ZfbdkStatusResult result) {
                // Signed means a non-empty account id; a null result counts as not signed and
                // shows the failure text.
                zfbdkSigned = result != null && !TextUtils.isEmpty(result.getAccountId());
                zfbdkState.setText(result == null ? "查询失败" : zfbdkSigned ? "已开通" : "开通");
            }
        }).execute(qid);
    }

    /**
     * Returns true when it handled Back by closing the limit page, and false when the host should
     * handle Back itself.
     */
    public boolean handleBackPressed() {
        if (limitPage.getVisibility() != VISIBLE) {
            return false;
        }
        limitPage.setVisibility(GONE);
        mainPage.setVisibility(VISIBLE);
        return true;
    }

    private void setPayPassword() {
        PayPasswordSetter setter = new PayPasswordSetter(activity);
        setter.setResultListener(new PayCallback() {
            @Override
            public void onResult(int what, String data, int state) {
                // Refreshes on every result, success or not, so the password row and flag follow
                // whatever the setter did.
                refresh();
            }
        });
        setter.setPayPassword(true);
    }

    private void showLimitPage() {
        // A limit is confirmed with the pay password, so the page stays shut until hasPwd is true.
        if (!hasPwd) {
            ToastUtil.show(activity, "请先设置支付密码");
            return;
        }
        payPwd.setText("");
        mainPage.setVisibility(GONE);
        limitPage.setVisibility(VISIBLE);
    }

    private void signZfbdk() {
        if (zfbdkSigned) {
            return;
        }
        // A copy of the incoming intent, so the user id and token extras go along while the
        // original stays unchanged.
        Intent sign = new Intent(intent);
        sign.setClassName(activity, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
        sign.putExtra("function_code", Dispatcher.FUNCTION_ALIPAY_SIGN);
        activity.startActivity(sign);
    }

    private void saveLimit() {
        // With nothing checked the id is -1 and the lookup returns null, so both kinds of missing
        // input end at the same toast.
        final View checked = amounts.findViewById(amounts.getCheckedRadioButtonId());
        if (checked == null || TextUtils.isEmpty(payPwd.getText())) {
            ToastUtil.show(activity, "请选择额度并输入支付密码");
            return;
        }
        // The password goes into a copy, which keeps it out of the intent that the other calls
        // share.
        Intent verify = new Intent(intent);
        verify.putExtra("pay_pwd", payPwd.getText().toString());
        new MobilePwdVerifier(activity).verify(verify, new PayFlow.StatusCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStatus(PayFlow.PayStatus status, String orderId, String msg) {
                // Any status other than a successful verification stops here; a wrong password
                // gets its own toast, and every other status gets a general one.
                if (status != PayFlow.PayStatus.VERIFY_MOBILE_PAY_PWD_SUCCESS) {
                    ToastUtil.show(activity, status == PayFlow.PayStatus.MOBILE_PAY_PWD_ERROR ? "支付密码错误" : "密码验证失败");
                    return;
                }
                // Sends the user id, the token, the chosen amount from the button's tag, the
                // switch as 1 or 0, and the message the verification answered with.
                new SetMobilePayPwdLimitTask(activity, new TaskCallbacks.ResultCallback<SetRiskLimitResult>() {
                    @Override
                    public void onResult(int what, String error, SetRiskLimitResult result) {
                        if (result == null || !result.isSuccess()) {
                            // The server's error text is shown when there is one, and the fixed
                            // failure text otherwise.
                            ToastUtil.show(activity, result == null || TextUtils.isEmpty(result.getError()) ? "设置失败" : result.getError());
                            return;
                        }
                        ToastUtil.show(activity, "设置成功");
                        // Reuses the Back logic to close the limit page, then reloads the labels
                        // and amounts.
                        handleBackPressed();
                        refresh();
                    }
                }).execute(intent.getStringExtra("qihoo_user_id"), intent.getStringExtra("access_token"),
                        String.valueOf(checked.getTag()), limitSwitch.isChecked() ? "1" : "0", msg);
            }
        });
    }
}
