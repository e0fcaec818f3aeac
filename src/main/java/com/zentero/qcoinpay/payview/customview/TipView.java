/*
 * Shows white 12sp text on a translucent dark background drawable. setTip places it inside its
 * parent through top and left margins.
 */
package com.zentero.qcoinpay.payview.customview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentero.qcoinpay.common.DrawableFactory;
import com.zentero.qcoinpay.utils.ViewUtil;

// A small bubble placed by margins inside its parent; hidden until a tip is set.
public class TipView extends TextView {

    public TipView(Context context) {
        super(context);
        // The 6dp value, converted to pixels, is used both as the padding on all sides and as an
        // argument to the background drawable.
        int padding = ViewUtil.dip2px(context, 6.0f);
        setPadding(padding, padding, padding, padding);
        setTextSize(12);
        setTextColor(0xFFFFFFFF);
        setBackgroundDrawable(DrawableFactory.createShapeDrawable(0xCC333333, padding, 0xCC333333, 0));
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        setVisibility(INVISIBLE);
    }

    public void setTip(int top, int left, String message) {
        setText(message);
        ViewGroup.LayoutParams params = getLayoutParams();
        // The margins only move the view when the parent supplied margin-capable params. A view
        // with no params yet returns null here and fails the check, so only its text changes.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = top;
            ((ViewGroup.MarginLayoutParams) params).leftMargin = left;
            // Setting the params again requests a new layout, which applies the changed margins.
            setLayoutParams(params);
        }
    }
}
