/*
 * Click listener that hands every click to the subclass's onViewClick.
 */
package com.zentero.framework.listener;

import android.view.View;

public abstract class BaseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        onViewClick(view);
    }

    public abstract void onViewClick(View view);
}
