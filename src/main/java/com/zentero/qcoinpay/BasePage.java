/*
 * Base for the full-screen pages the controller stacks. initPage builds a root layout with a 48dp
 * title bar on top and a content area below it, filled by the subclass's initTitleBar and
 * initContent. Because the content is placed BELOW the bar's id, initTitleBar must give the bar an
 * id. getRootView returns null until initPage has run, and exit hands over to the subclass's
 * onExit.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;

import com.zentero.qcoinpay.payview.customview.TitleBar;
import com.zentero.qcoinpay.utils.ViewUtil;

/**
 * A full-screen page of the module: a title bar over a content area. Subclasses call initPage
 * themselves once their own fields are set.
 */
public abstract class BasePage {
    protected Activity activity;
    protected String direction;
    private RelativeLayout rootLayout;

    public BasePage(Activity activity) {
        this.activity = activity;
    }

    protected void initPage() {
        rootLayout = new RelativeLayout(activity);
        rootLayout.setBackgroundColor(0xFFF5F5F5);
        // Clickable, so touches on the page are consumed and don't reach views beneath it in the
        // stacking frame.
        rootLayout.setClickable(true);
        TitleBar titleBar = initTitleBar();
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-1, ViewUtil.dip2px(activity, 48.0f));
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(titleBar, titleParams);
        RelativeLayout content = new RelativeLayout(activity);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, -1);
        contentParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        rootLayout.addView(content, contentParams);
        initContent(content, activity.getResources().getConfiguration());
    }

    public View getRootView() {
        return rootLayout;
    }

    // The Back key leaves the page through the subclass's own exit.
    public void exit() {
        onExit();
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    protected abstract TitleBar initTitleBar();

    public abstract void initContent(RelativeLayout content, Configuration configuration);

    protected abstract void onExit();
}
