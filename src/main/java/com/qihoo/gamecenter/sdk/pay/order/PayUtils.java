package com.qihoo.gamecenter.sdk.pay.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;

public class PayUtils {

    /** A pay without a logged-in user goes through the free-way gateway, identified by m2. */
    public static boolean isFreeWayPay(Intent intent) {
        return intent != null && TextUtils.isEmpty(intent.getStringExtra("qihoo_user_id"));
    }

    /** Coupons and Q-coins cannot lower an amount that is not above zero. */
    public static boolean isCouponExempt(long amount) {
        return amount <= 0;
    }

    public static boolean isAlipayInstalled(Context context) {
        return PayHelper.isPackageInstalled(context, "com.eg.android.AlipayGphone");
    }

    /**
     * Login expired while paying (4010201 token, 4009911 Q/T cookies): tells the user when asked
     * and closes the pay screen unless it is to stay open.
     */
    public static void handleActionCode(Activity activity, boolean stayOpen, int code, boolean showTip) {
        if (activity == null) {
            return;
        }
        if (showTip && (code == 4010201 || code == 4009911)) {
            ToastUtil.show(activity, "登录已失效，请重新登录");
        }
        if (!stayOpen) {
            activity.finish();
        }
    }
}
