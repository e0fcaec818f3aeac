/*
 * Static view helpers layered on DisplayUtils. They convert dp to pixels, look up orientation and
 * status-bar height, hide the soft keyboard, and animate a ScrollView to a vertical offset.
 */
package com.zentero.qcoinpay.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.core.util.DisplayUtils;

public class ViewUtil extends DisplayUtils {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 1 portrait, 2 landscape, as in Configuration.orientation.
    public static int getOrientation(Context context) {
        return getConfiguration(context).orientation;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform resources define no status_bar_height dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so the call
        // does nothing.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void smoothScrollTo(Context context, ScrollView scrollView, int y, int durationMs) {
        // Animates the scrollY property from its current value to y over durationMs instead of
        // jumping straight there.
        ObjectAnimator.ofInt(scrollView, "scrollY", y).setDuration(durationMs).start();
    }
}
