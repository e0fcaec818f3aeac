package com.qihoo.gamecenter.sdk.pay.component;

import android.app.Dialog;
import android.content.Context;

// Base of the pay module's dialogs: it remembers the one shown, so it can be closed from outside.
public class PayDialog extends Dialog {
    private static PayDialog current;

    public PayDialog(Context context) {
        super(context);
    }

    public static PayDialog getCurrent() {
        return current;
    }

    @Override
    public void show() {
        super.show();
        current = this;
    }

    @Override
    public void dismiss() {
        if (current == this) {
            current = null;
        }
        super.dismiss();
    }
}
