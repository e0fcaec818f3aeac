/*
 * A ScrollView that stretches its content to fill the viewport whenever the content is shorter
 * than the view.
 */
package com.zentero.qcoinpay.payview.customview;

import android.content.Context;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
        setFillViewport(true);
    }
}
