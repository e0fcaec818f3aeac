/*
 * Drives QcoinActivity inside one root frame. In pay mode start loads the order and puts the pay
 * panel at the bottom of the frame; in set mode it opens the bind-mobile or set-password page.
 * Pages stack in a list and sit over the panel; popPage removes the top one and, when none remain,
 * re-enables the view that opened them and in set mode ends the activity with an empty-error
 * broadcast. Server answers arrive through Answer handlers on the main thread.
 */
package com.zentero.qcoinpay.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.zentero.qcoinpay.BasePage;
import com.zentero.qcoinpay.QcoinActivity;
import com.zentero.qcoinpay.QcoinBaseResponseHandler;
import com.zentero.qcoinpay.QcoinUtil;
import com.zentero.qcoinpay.common.LocaleStrings;
import com.zentero.qcoinpay.json.models.OrderResponse;
import com.zentero.qcoinpay.json.models.PayOrder;
import com.zentero.qcoinpay.main.BindMobileAct;
import com.zentero.qcoinpay.payview.SetPwdPage;
import com.zentero.qcoinpay.payview.layout.PayViewLayout;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Controller of QcoinActivity. In pay mode it loads the order for the token and shows the pay
 * panel; in set mode (QcoinUtil.setMobilePwd) it shows the set-password pages and ends with the
 * result broadcast. Pages open over the panel in the root frame.
 */
public class PayConfig {
    private final Activity activity;
    private final Intent intent;
    private final FrameLayout rootView;
    /**
     * Open pages, last on top; their views are added to the frame in the same order, above the
     * panel at index 0.
     */
    private final LinkedList<BasePage> pages = new LinkedList<BasePage>();
    private final boolean setMode;
    private String qCookie;
    private String tCookie;
    private PayViewLayout payViewLayout;
    private PayOrder payOrder;
    private TextView windowTrigger;

    public PayConfig(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
        this.setMode = QcoinActivity.ACTION_SET_PWD.equals(intent.getStringExtra(QcoinActivity.EXTRA_ACTION));
        rootView = new FrameLayout(activity);
        rootView.setBackgroundColor(0xFFF5F5F5);
        activity.setContentView(rootView, new ViewGroup.LayoutParams(-1, -1));
        if (setMode) {
            qCookie = intent.getStringExtra("q_cookie");
            tCookie = intent.getStringExtra("t_cookie");
        } else {
            // Pay mode takes the current user's cookies, dropping the first two characters of each
            // of the first two entries, e.g. "Q=abc" gives "abc", since post adds its own
            // prefixes; fewer than two entries leave both null and the cookie header empty.
            String[] cookies = CurrentUser.getCookieArray();
            if (cookies != null && cookies.length > 1) {
                qCookie = cookies[0].substring(2);
                tCookie = cookies[1].substring(2);
            }
        }
    }

    public void start() {
        if (!setMode) {
            loadOrder();
        } else if (intent.getBooleanExtra("mobile_pwd_on", false)) {
            new BindMobileAct(activity, this).show();
        } else {
            pushPage(new SetPwdPage(activity, this, "pay", null));
        }
    }

    public ViewGroup getRootViewGroup() {
        return rootView;
    }

    /**
     * Every call sends qid, token and seckey from the starting intent; extras the intent lacks,
     * such as token in set mode, go in as null.
     */
    private Map<String, String> baseParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("qid", intent.getStringExtra("qihoo_user_id"));
        params.put("token", intent.getStringExtra("token"));
        params.put("seckey", intent.getStringExtra("seckey"));
        return params;
    }

    private void loadOrder() {
        Map<String, String> params = baseParams();
        params.put("type", "pay");
        params.put("amount", intent.getStringExtra("pay_amount"));
        params.put("qcoin_amount", intent.getStringExtra("qihoo_amount"));
        params.put("login_name", CurrentUser.getDisplayName());
        // Any failure shows the message and closes the activity, leaving the RESULT_CANCELED that
        // QcoinActivity set first.
        QcoinUtil.post("create_order.json", params, qCookie, tCookie, new Answer() {
            @Override
            public void onSuccessed(JSONObject data) {
                showOrder(new OrderResponse(data));
            }

            @Override
            void onError(String code, String msg) {
                ToastUtil.show(activity, msg);
                activity.finish();
            }
        });
    }

    private void showOrder(OrderResponse response) {
        // On a reload after a password is set, the old panel's keyboard is reset and its view
        // removed before the new panel replaces it.
        if (payViewLayout != null) {
            payViewLayout.channelPanel.resetKeyboard(true);
            rootView.removeView(payViewLayout.getRootLayout());
        }
        payOrder = response.order;
        payViewLayout = new PayViewLayout(activity, response, this);
        payViewLayout.setPayOrder(payOrder);
        payViewLayout.showPaymentType("MOBILE_QCOIN");
        // Index 0 keeps the panel beneath pages already in the frame.
        rootView.addView(payViewLayout.getRootLayout(), 0, new FrameLayout.LayoutParams(-1, -1));
    }

    public void clickBuy(final TextView button, String payType, String unused1, String password, String unused2,
                         final boolean mobilePwd) {
        // Stays disabled until the answer, so one tap sends one request; onError enables it again.
        button.setEnabled(false);
        Map<String, String> params = baseParams();
        params.put("trade_id", payOrder.tradeId);
        params.put("pay_type", payType);
        params.put("pwd", password);
        params.put("pwd_type", mobilePwd ? "mobile" : "pay");
        QcoinUtil.post("pay_order.json", params, qCookie, tCookie, new Answer() {
            @Override
            public void onSuccessed(JSONObject data) {
                // Only PAID returns RESULT_OK with the trade id; another status goes to onError
                // with the unpaid text and the panel stays open.
                if ("PAID".equals(data.optString("pay_status"))) {
                    Intent result = new Intent();
                    result.putExtra("trade_id", payOrder.tradeId);
                    result.putExtra("pay_status", "PAID");
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                    return;
                }
                onError("", LocaleStrings.getString(LocaleStrings.StringKey.pay_unpaid));
            }

            @Override
            void onError(String code, String msg) {
                ToastUtil.show(activity, msg);
                button.setEnabled(true);
                if (mobilePwd) {
                    payViewLayout.channelPanel.resetKeyboard(false);
                }
            }
        });
    }

    /**
     * Both overloads open a password page, pay here and reset below; the trigger is kept so
     * popPage can enable it again once the last page closes.
     */
    public void showNewWindow(String type, String loginName, TextView trigger) {
        windowTrigger = trigger;
        pushPage(new SetPwdPage(activity, this, "pay", null));
    }

    public void showNewWindow(String type, String loginName, String token, String sign, String extra, TextView trigger) {
        windowTrigger = trigger;
        pushPage(new SetPwdPage(activity, this, "reset", null));
    }

    public void clickSetMobilePwd(String token, String sign, String extra, boolean fromFind) {
        new BindMobileAct(activity, this).show();
    }

    public void submitPassword(final String pwdType, String pwd, String phone) {
        Map<String, String> params = baseParams();
        params.put("pwd", pwd);
        params.put("pwd_type", pwdType);
        params.put("mobile", phone);
        QcoinUtil.post("set_pay_pwd.json", params, qCookie, tCookie, new Answer() {
            @Override
            public void onSuccessed(JSONObject data) {
                if (setMode) {
                    Bundle extras = QcoinUtil.errorExtras("", "", "");
                    // Success states: reset gives set_state 400, pay or mobile 300; man_state is
                    // 700 for mobile, else 800, so setting a mobile PIN yields 300 and 700.
                    extras.putInt("set_state", "reset".equals(pwdType) ? 400 : 300);
                    extras.putInt("man_state", "mobile".equals(pwdType) ? 700 : 800);
                    endSetFlow(extras);
                    return;
                }
                // Pay mode closes every page and reloads the order, building a fresh panel.
                while (!pages.isEmpty()) {
                    popPage();
                }
                loadOrder();
            }

            @Override
            public void onFailed(String errorCode, String errorCodeEx, String msg) {
                // In pay mode a failure is only a toast; the page stays open.
                if (!setMode) {
                    ToastUtil.show(activity, msg);
                    return;
                }
                Bundle extras = QcoinUtil.errorExtras(errorCode, errorCodeEx, msg);
                // Failure states: reset 600, else 500; network errors reach here through onError
                // with an empty uc_error_code.
                extras.putInt("set_state", "reset".equals(pwdType) ? 600 : 500);
                endSetFlow(extras);
            }

            @Override
            void onError(String code, String msg) {
                onFailed(code, "", msg);
            }
        });
    }

    private void endSetFlow(Bundle extras) {
        // request_code from the starting intent completes the action name before the activity
        // finishes.
        QcoinUtil.sendResult(activity, intent.getStringExtra("request_code"), extras);
        activity.finish();
    }

    public void pushPage(BasePage page) {
        pages.add(page);
        rootView.addView(page.getRootView(), new FrameLayout.LayoutParams(-1, -1));
    }

    public void popPage() {
        if (pages.isEmpty()) {
            return;
        }
        rootView.removeView(pages.removeLast().getRootView());
        // The rest runs only when the removed page was the last one.
        if (!pages.isEmpty()) {
            return;
        }
        if (windowTrigger != null) {
            windowTrigger.setEnabled(true);
            windowTrigger = null;
        }
        // Closing the last page in set mode is a cancel with empty error fields and no set_state;
        // after endSetFlow the activity is finishing, so a later pop sends nothing more.
        if (setMode && !activity.isFinishing()) {
            endSetFlow(QcoinUtil.errorExtras("", "", ""));
        }
    }

    // Back closes the top page, then the keyboard; false leaves it to the activity.
    public boolean onBackPressed() {
        if (!pages.isEmpty()) {
            // The top page's exit decides what happens; SetPwdPage's pops itself.
            pages.getLast().exit();
            return true;
        }
        if (payViewLayout != null && payViewLayout.channelPanel.isKeyboardShowing()) {
            payViewLayout.channelPanel.hideKeyboard();
            return true;
        }
        return false;
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (payViewLayout != null) {
            payViewLayout.onConfigurationChanged(configuration);
            payViewLayout.channelPanel.onConfigurationChanged(configuration);
        }
        // BasePage's default ignores the change, so pages that don't override it keep the layout
        // they were built with.
        for (BasePage page : pages) {
            page.onConfigurationChanged(configuration);
        }
    }

    // Errors of any kind end in onError unless a caller overrides onFailed.
    private abstract static class Answer extends QcoinBaseResponseHandler {
        @Override
        public void onFailed(String errorCode, String errorCodeEx, String msg) {
            onError(errorCode, msg);
        }

        @Override
        public void onNetWorkError(int errorCode, String msg) {
            onError(String.valueOf(errorCode), msg);
        }

        abstract void onError(String code, String msg);
    }
}
