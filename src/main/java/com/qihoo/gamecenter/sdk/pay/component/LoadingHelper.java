/*
 * Keeps at most one non-cancelable progress dialog in the single enum instance. show first closes
 * any open dialog, and hide and dismiss both close it and clear the reference.
 */
package com.qihoo.gamecenter.sdk.pay.component;

import android.app.Activity;
import android.app.ProgressDialog;

// The pay module's one modal progress dialog with a text.
public enum LoadingHelper {
    INSTANCE;

    private ProgressDialog dialog;

    public void show(Activity activity, String text) {
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(text);
        dialog.setCancelable(false);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void hide() {
        dismiss();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
