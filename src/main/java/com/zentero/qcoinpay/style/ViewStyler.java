package com.zentero.qcoinpay.style;

import android.app.Activity;
import android.widget.TextView;

import com.zentero.qcoinpay.common.DrawableFactory;
import com.zentero.qcoinpay.utils.ViewUtil;

/**
 * Button states. The ids name images in the module's packed resource file, which is not read
 * here: each state gets a plain placeholder shape whose colour tells the state apart.
 */
public class ViewStyler {
    private final Activity activity;

    private ViewStyler(Activity activity) {
        this.activity = activity;
    }

    public static ViewStyler getInstance(Activity activity) {
        return new ViewStyler(activity);
    }

    public void applyButtonStyle(TextView view, int normalId, int pressedId, int disabledId) {
        view.setBackgroundDrawable(DrawableFactory.createButtonDrawable(0xFFFB6A00, 0xFFCCCCCC, 0xFFE15F00,
                ViewUtil.dip2px(activity, 3.0f)));
    }
}
