/*
 * Builds rounded solid-colour drawables for the module's views, and a button background whose
 * colour changes when it is disabled or pressed.
 */
package com.zentero.qcoinpay.common;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableFactory {

    public static Drawable createShapeDrawable(int fillColor, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        // A stroke width of 0 draws no outline, which every button state below uses.
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static Drawable createBorderDrawable(int fillColor, int radius, int strokeColor, int strokeWidth) {
        return createShapeDrawable(fillColor, radius, strokeColor, strokeWidth);
    }

    public static Drawable createButtonDrawable(int normalColor, int disabledColor, int pressedColor, int radius) {
        StateListDrawable drawable = new StateListDrawable();
        // States are matched in the order added, so disabled wins over pressed and the empty set
        // last catches every other state; e.g. a disabled button being pressed still shows
        // disabledColor.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, createShapeDrawable(disabledColor, radius, disabledColor, 0));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createShapeDrawable(pressedColor, radius, pressedColor, 0));
        drawable.addState(new int[]{}, createShapeDrawable(normalColor, radius, normalColor, 0));
        return drawable;
    }
}
