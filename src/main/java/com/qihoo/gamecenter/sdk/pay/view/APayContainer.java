package com.qihoo.gamecenter.sdk.pay.view;

import android.content.Context;
import android.widget.FrameLayout;

// The cashier's container view. wapOrderId and heepayOrderId hold the order of a WeChat payment
// that goes on outside the app (WAP page, Heepay), signing that an Alipay withholding contract is
// being signed.
public class APayContainer extends FrameLayout {
    public static String wapOrderId;
    public static String heepayOrderId;

    private boolean signing;

    public APayContainer(Context context) {
        super(context);
    }

    public void setSigning(boolean signing) {
        this.signing = signing;
    }
}
