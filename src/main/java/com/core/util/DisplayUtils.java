/*
 * Converts dp to pixels by scaling with the display density and adding 0.5 before truncating. With
 * density 1.5, 3 dp gives 4.5 + 0.5 = 5 px. The overload without a context caches the application
 * context's metrics after its first use.
 */
package com.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

public class DisplayUtils {
    public static DisplayMetrics displayMetrics;

    public static int dpToPx(float dp) {
        return (int) (0.5F + dp * getDisplayMetrics().density);
    }

    public static DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = AppContextHolder.getAppContext().getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (0.5F + dp * context.getResources().getDisplayMetrics().density);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static Configuration getConfiguration(Context context) {
        return context.getResources().getConfiguration();
    }
}
