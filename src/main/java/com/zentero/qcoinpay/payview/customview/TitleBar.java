/*
 * Builds a header bar with a "<" back label pinned to the left and a title centred in the whole
 * bar. Callers fill in the title text and the back click handler after construction.
 */
package com.zentero.qcoinpay.payview.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentero.qcoinpay.utils.ViewUtil;

public class TitleBar extends RelativeLayout {
    private final TextView backView;
    private final TextView titleView;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF7F7F7);
        // The minimum height is 48dp. The back label below is 48dp wide and fills the bar's
        // height, so at the minimum height its touch area is square.
        setMinimumHeight(ViewUtil.dip2px(context, 48.0f));
        backView = new TextView(context);
        backView.setText("<");
        backView.setTextSize(20);
        backView.setTextColor(0xFF333333);
        backView.setGravity(Gravity.CENTER);
        LayoutParams backParams = new LayoutParams(ViewUtil.dip2px(context, 48.0f), LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(backView, backParams);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(0xFF333333);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT centres the title on the full bar width, not on the space to the right
        // of the back label.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The handler is attached to the back label only, so taps elsewhere on the bar do nothing.
     */
    public void setBackListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }
}
