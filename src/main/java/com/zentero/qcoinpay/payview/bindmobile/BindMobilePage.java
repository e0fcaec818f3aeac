/*
 * Shows the bind-mobile form: a hint line, a labelled phone-number row and a next button, rebuilt
 * for portrait or landscape. initContent puts a ScrollView around contentLayout, then
 * onConfigurationChanged maps the orientation to "IS_PORT" or "IS_LAND". updateViewByDirection
 * clears contentLayout and calls buildPortLayout or buildLandLayout. The form views are created
 * once, cached in fields and re-attached on every rebuild. Only their padding, size and position
 * rules change. Typing in the phone field turns the next button on or off, and a click sends the
 * trimmed number to bindMobileAct.checkAccountExist.
 */
package com.zentero.qcoinpay.payview.bindmobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.zentero.framework.listener.BaseClickListener;
import com.zentero.qcoinpay.BasePage;
import com.zentero.qcoinpay.common.DrawableFactory;
import com.zentero.qcoinpay.common.LocaleStrings;
import com.zentero.qcoinpay.common.LocaleStrings.StringKey;
import com.zentero.qcoinpay.main.BindMobileAct;
import com.zentero.qcoinpay.payview.customview.InputEditText;
import com.zentero.qcoinpay.payview.customview.TitleBar;
import com.zentero.qcoinpay.utils.ViewUtil;

public class BindMobilePage extends BasePage {

    /**
     * Log tag for the DebugLog calls in this class.
     */
    private static final String TAG = "BindMobileActPage";
    /**
     * Sole child of scrollView, and the only container emptied on an orientation change;
     * formLayout is re-added to it on each rebuild.
     */
    private RelativeLayout contentLayout;
    private ScrollView scrollView;
    private TextView bindHintText;
    /**
     * Cached form container holding the hint, the phone row and the next button; the same instance
     * is reused in both orientations.
     */
    private RelativeLayout formLayout;
    private TextView nextButton;
    /**
     * Cached phone field; its text is what getPhoneNumber returns and what the next button
     * submits.
     */
    private InputEditText phoneInput;
    private RelativeLayout phoneRowLayout;
    private TextView phoneLabel;
    /**
     * Owner of this page; it supplies bindLabel and receives the next-step, back and exit calls.
     */
    private BindMobileAct bindMobileAct;

    /**
     * Keep the assignment of bindMobileAct ahead of initPage(): the layout builders and listeners
     * in this class dereference it.
     */
    public BindMobilePage(Activity activity, BindMobileAct bindMobileAct) {
        super(activity);
        this.bindMobileAct = bindMobileAct;
        this.initPage();
    }

    // Rebuilds the layout only when the orientation actually changed.
    private void updateViewByDirection(String newDirection) {

        // Any other string is logged and ignored, so the current layout stays as it is.
        if (("IS_PORT".equals(newDirection)) || ("IS_LAND".equals(newDirection))) {
            // Skips a rebuild when the direction is unchanged. On the first call, if the inherited
            // direction is still null, equals returns false and a layout is built.
            if (!newDirection.equals(this.direction)) {
                this.direction = newDirection;
                // Detaches formLayout, which the builders re-add; a view with a parent cannot be
                // added again, so this must come before buildPortLayout or buildLandLayout.
                this.contentLayout.removeAllViews();
                if ("IS_PORT".equals(this.direction)) {
                    buildPortLayout();
                } else {
                    buildLandLayout();
                }
            }
        } else {
            DebugLog.log(TAG, "illegal param for updateViewByDirection!");
        }
    }

    /**
     * Portrait layout: the form has no padding and the hint gets its own 15dp side padding, so the
     * phone row spans the full width. The next button has a fixed width of 330dp and is centered.
     */
    private void buildPortLayout() {
        // The placeholder LayoutParams(0, 0) exists only so getLayoutParams() can be cast to
        // RelativeLayout.LayoutParams below; its sizes are overwritten on every build.
        if (this.formLayout == null) {
            this.formLayout = new RelativeLayout(this.activity);
            this.formLayout.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        // Detaches the cached hint, row and button so they can be added again without an
        // IllegalStateException for an already-parented child.
        this.formLayout.removeAllViews();
        this.formLayout.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams formParams = (RelativeLayout.LayoutParams) this.formLayout.getLayoutParams();
        formParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        formParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        formParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        this.contentLayout.addView(this.formLayout, formParams);

        if (this.bindHintText == null) {
            this.bindHintText = new TextView(this.activity);
            this.bindHintText.setId(ViewUtil.generateViewId());
            this.bindHintText.setTextColor(-6710887);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the size is 16dp-scaled; the same holds
            // for the other setTextSize(1, ...) calls.
            this.bindHintText.setTextSize(1, 16.0f);
            // A null or empty bindLabel falls back to the localized hint. The text is set only
            // when the view is first created, so a later change to bindLabel is not shown.
            if (TextUtils.isEmpty(this.bindMobileAct.bindLabel)) {
                this.bindHintText.setText(LocaleStrings.getString(StringKey.bind_mobile_hint1));
            } else {
                this.bindHintText.setText(this.bindMobileAct.bindLabel);
            }
            this.bindHintText.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) this.bindHintText.getLayoutParams();
        hintParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        hintParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        hintParams.topMargin = ViewUtil.dip2px(this.activity, 18.0f);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // Horizontal inset for the hint in portrait; in landscape the form's own padding gives the
        // same 15dp and the hint padding is reset to 0.
        this.bindHintText.setPadding(ViewUtil.dip2px(this.activity, 15.0f), 0, ViewUtil.dip2px(this.activity, 15.0f), 0);
        this.formLayout.addView(this.bindHintText, hintParams);

        if (this.phoneRowLayout == null) {
            this.phoneRowLayout = new RelativeLayout(this.activity);
            this.phoneRowLayout.setId(ViewUtil.generateViewId());
            this.phoneRowLayout.setBackgroundDrawable(DrawableFactory.createShapeDrawable(-1, 0, -2236963, 1));
            this.phoneRowLayout.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        // Detaches the label and input before they are re-added to this row.
        this.phoneRowLayout.removeAllViews();
        RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams) this.phoneRowLayout.getLayoutParams();
        rowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rowParams.height = ViewUtil.dip2px(this.activity, 51.0f);
        // The hint's id must already be set for the row to sit under it.
        rowParams.addRule(RelativeLayout.BELOW, this.bindHintText.getId());
        rowParams.topMargin = ViewUtil.dip2px(this.activity, 10.0f);
        this.phoneRowLayout.setPadding(ViewUtil.dip2px(this.activity, 15.0f), 0, ViewUtil.dip2px(this.activity, 15.0f), 0);
        this.formLayout.addView(this.phoneRowLayout, rowParams);

        if (this.phoneLabel == null) {
            this.phoneLabel = new TextView(this.activity);
            this.phoneLabel.setId(ViewUtil.generateViewId());
            this.phoneLabel.setTextSize(1, 16.0f);
            this.phoneLabel.setText(LocaleStrings.getString(StringKey.mobile_phone_number));
            this.phoneLabel.setTextColor(-16777216);
            this.phoneLabel.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) this.phoneLabel.getLayoutParams();
        labelParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        labelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        this.phoneRowLayout.addView(this.phoneLabel, labelParams);

        // The text listener is attached only once, when the input is created, so rebuilding the
        // layout never stacks more listeners on the field.
        if (this.phoneInput == null) {
            this.phoneInput = new InputEditText(this.activity);
            // Length cap applied through InputEditText.setMaxLength; the field also accepts only
            // the number input class set below.
            this.phoneInput.setMaxLength(11);
            this.phoneInput.setTextChangeListener(new InputEditText.TextChangeListener() {
                @Override
                public void onInputFilled() {
                    // Filled input enables the next button and empty input disables it; the button
                    // starts disabled when it is created.
                    BindMobilePage.this.nextButton.setEnabled(true);
                }

                @Override
                public void onInputEmpty() {
                    BindMobilePage.this.nextButton.setEnabled(false);
                }
            });

            this.phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            this.phoneInput.setId(ViewUtil.generateViewId());
            this.phoneInput.setTextSize(1, 16.0f);
            this.phoneInput.setTextColor(-13421773);
            this.phoneInput.setHintTextColor(-6710887);
            this.phoneInput.setHint(LocaleStrings.getString(StringKey.enter_mobile_hint));
            this.phoneInput.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        RelativeLayout.LayoutParams inputParams = (RelativeLayout.LayoutParams) this.phoneInput.getLayoutParams();
        inputParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        inputParams.height = ViewUtil.dip2px(this.activity, 45.0f);
        inputParams.leftMargin = ViewUtil.dip2px(this.activity, 15.0f);
        // The input fills the row to the right of the label.
        inputParams.addRule(RelativeLayout.RIGHT_OF, this.phoneLabel.getId());
        inputParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        this.phoneRowLayout.addView(this.phoneInput, inputParams);

        if (this.nextButton == null) {
            this.nextButton = new TextView(this.activity);
            this.nextButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onViewClick(View view) {
                    // Reads the field at click time, so the submitted number is whatever is in the
                    // input when the button is pressed, trimmed.
                    BindMobilePage.this.bindMobileAct.checkAccountExist(BindMobilePage.this.getPhoneNumber());
                }
            });
            this.nextButton.setBackgroundDrawable(
                    DrawableFactory.createButtonDrawable(-300544,
                            -3355444,
                            -2007296,
                            ViewUtil.dip2px(this.activity, 3.0f)));
            // Starts disabled until the text listener reports input; a cached button keeps its
            // current enabled state across rebuilds.
            this.nextButton.setEnabled(false);
            this.nextButton.setGravity(Gravity.CENTER);
            this.nextButton.setTextSize(1, 16.0f);
            this.nextButton.setTextColor(-1);
            this.nextButton.setText(LocaleStrings.getString(StringKey.next_step));
            this.nextButton.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) this.nextButton.getLayoutParams();
        buttonParams.width = ViewUtil.dip2px(this.activity, 330.0f);
        buttonParams.height = ViewUtil.dip2px(this.activity, 45.0f);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The row must already have its generated id, set when it was created, for this BELOW rule
        // to place the button under it.
        buttonParams.addRule(RelativeLayout.BELOW, this.phoneRowLayout.getId());
        buttonParams.topMargin = ViewUtil.dip2px(this.activity, 25.0f);
        this.formLayout.addView(this.nextButton, buttonParams);
    }

    /**
     * Landscape layout: the 15dp inset moves from the hint onto formLayout, so the row and button
     * are inset too. The button stretches to the padded width instead of using a fixed 330dp.
     */
    private void buildLandLayout() {
        if (this.formLayout == null) {
            this.formLayout = new RelativeLayout(this.activity);
            this.formLayout.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        this.formLayout.removeAllViews();
        // For example, with this padding, a MATCH_PARENT child such as the next button ends 15dp
        // short of each form edge.
        int sidePadding = ViewUtil.dip2px(this.activity, 15.0f);
        this.formLayout.setPadding(sidePadding, 0, sidePadding, 0);
        RelativeLayout.LayoutParams formParams = (RelativeLayout.LayoutParams) this.formLayout.getLayoutParams();
        formParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        formParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        formParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        this.contentLayout.addView(this.formLayout, formParams);

        if (this.bindHintText == null) {
            this.bindHintText = new TextView(this.activity);
            this.bindHintText.setId(ViewUtil.generateViewId());
            this.bindHintText.setTextColor(-6710887);
            this.bindHintText.setTextSize(1, 16.0f);
            if (TextUtils.isEmpty(this.bindMobileAct.bindLabel)) {
                this.bindHintText.setText(LocaleStrings.getString(StringKey.bind_mobile_hint1));
            } else {
                this.bindHintText.setText(this.bindMobileAct.bindLabel);
            }
            this.bindHintText.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        // Clears any portrait-era padding on the cached hint, since formLayout now carries the
        // inset.
        this.bindHintText.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) this.bindHintText.getLayoutParams();
        hintParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        hintParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        hintParams.topMargin = ViewUtil.dip2px(this.activity, 18.0f);
        this.formLayout.addView(this.bindHintText, hintParams);

        if (this.phoneRowLayout == null) {
            this.phoneRowLayout = new RelativeLayout(this.activity);
            this.phoneRowLayout.setId(ViewUtil.generateViewId());
            this.phoneRowLayout.setBackgroundDrawable(DrawableFactory.createShapeDrawable(-1, 0, -2236963, 1));
            this.phoneRowLayout.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        // Detaches the cached label and input so the row can re-add them in this orientation.
        this.phoneRowLayout.removeAllViews();
        RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams) this.phoneRowLayout.getLayoutParams();
        rowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rowParams.height = ViewUtil.dip2px(this.activity, 51.0f);
        rowParams.addRule(RelativeLayout.BELOW, this.bindHintText.getId());
        rowParams.topMargin = ViewUtil.dip2px(this.activity, 10.0f);
        this.phoneRowLayout.setPadding(ViewUtil.dip2px(this.activity, 15.0f), 0, ViewUtil.dip2px(this.activity, 15.0f), 0);
        this.formLayout.addView(this.phoneRowLayout, rowParams);

        if (this.phoneLabel == null) {
            this.phoneLabel = new TextView(this.activity);
            this.phoneLabel.setId(ViewUtil.generateViewId());
            this.phoneLabel.setTextSize(1, 16.0f);
            this.phoneLabel.setText(LocaleStrings.getString(StringKey.mobile_phone_number));
            this.phoneLabel.setTextColor(-16777216);
            this.phoneLabel.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) this.phoneLabel.getLayoutParams();
        labelParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        labelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        this.phoneRowLayout.addView(this.phoneLabel, labelParams);

        // Same one-time creation and listener wiring as in portrait; whichever orientation builds
        // first creates the field.
        if (this.phoneInput == null) {
            this.phoneInput = new InputEditText(this.activity);
            this.phoneInput.setMaxLength(11);
            this.phoneInput.setTextChangeListener(new InputEditText.TextChangeListener() {
                @Override
                public void onInputFilled() {
                    BindMobilePage.this.nextButton.setEnabled(true);
                }

                @Override
                public void onInputEmpty() {
                    BindMobilePage.this.nextButton.setEnabled(false);
                }
            });
            this.phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            this.phoneInput.setId(ViewUtil.generateViewId());
            this.phoneInput.setTextSize(1, 16.0f);
            this.phoneInput.setTextColor(-13421773);
            this.phoneInput.setHintTextColor(-6710887);
            this.phoneInput.setHint(LocaleStrings.getString(StringKey.enter_mobile_hint));
            this.phoneInput.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        RelativeLayout.LayoutParams inputParams = (RelativeLayout.LayoutParams) this.phoneInput.getLayoutParams();
        inputParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        inputParams.height = ViewUtil.dip2px(this.activity, 45.0f);
        inputParams.leftMargin = ViewUtil.dip2px(this.activity, 15.0f);
        inputParams.addRule(RelativeLayout.RIGHT_OF, this.phoneLabel.getId());
        inputParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        this.phoneRowLayout.addView(this.phoneInput, inputParams);

        if (this.nextButton == null) {
            this.nextButton = new TextView(this.activity);
            this.nextButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onViewClick(View view) {
                    BindMobilePage.this.bindMobileAct.checkAccountExist(BindMobilePage.this.getPhoneNumber());
                }
            });
            this.nextButton.setBackgroundDrawable(
                    DrawableFactory.createButtonDrawable(-300544,
                            -3355444,
                            -2007296,
                            ViewUtil.dip2px(this.activity, 3.0f)));
            this.nextButton.setEnabled(false);
            this.nextButton.setGravity(Gravity.CENTER);
            this.nextButton.setTextSize(1, 16.0f);
            this.nextButton.setTextColor(-1);
            this.nextButton.setText(LocaleStrings.getString(StringKey.next_step));
            this.nextButton.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) this.nextButton.getLayoutParams();
        // Fills the padded form width; the portrait builder gives the same cached params a fixed
        // width instead.
        buttonParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        buttonParams.height = ViewUtil.dip2px(this.activity, 45.0f);
        buttonParams.addRule(RelativeLayout.BELOW, this.phoneRowLayout.getId());
        buttonParams.topMargin = ViewUtil.dip2px(this.activity, 25.0f);
        this.formLayout.addView(this.nextButton, buttonParams);
    }

    /**
     * Trims surrounding whitespace from the field's text; with an empty field this yields an empty
     * string, which is then sent on as is.
     */
    private String getPhoneNumber() {
        return this.phoneInput.getText().toString().trim();
    }

    @Override
    protected TitleBar initTitleBar() {
        // Logs entry to the title-bar setup under this class's tag.
        DebugLog.log(TAG, "enter initTileBar.");
        // The title bar gets a generated id, like the form views, so it can be referred to by id.
        TitleBar titleBar = new TitleBar(this.activity, null);
        titleBar.setTitle(LocaleStrings.getString(StringKey.bind_mobile));
        titleBar.setId(ViewUtil.generateViewId());
        titleBar.setBackListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                // The soft keyboard is hidden before control returns to bindMobileAct, so it does
                // not stay up over the previous screen.
                ViewUtil.hideKeyboard(BindMobilePage.this.activity);
                BindMobilePage.this.bindMobileAct.goBack();
            }
        });
        return titleBar;
    }

    // Any orientation other than landscape is laid out as portrait.
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Orientation 2 (landscape) gives "IS_LAND". Orientation 1 (portrait), 0 (undefined) or
        // any other value gives "IS_PORT", because the second test alone already admits every
        // value except 2.
        String direction = "";
        if ((configuration.orientation == 1)
                || (configuration.orientation != 2)) {
            direction = "IS_PORT";
        } else {
            direction = "IS_LAND";
        }
        updateViewByDirection(direction);
    }

    @Override
    public void initContent(RelativeLayout content, Configuration configuration) {
        // ScrollView lets the form scroll when it is taller than the screen, as it may be in
        // landscape; it holds contentLayout as its one direct child.
        this.scrollView = new ScrollView(this.activity);
        content.addView(this.scrollView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.contentLayout = new RelativeLayout(this.activity);
        this.scrollView.addView(this.contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Builds the first layout; contentLayout must already exist here because
        // updateViewByDirection calls removeAllViews on it.
        onConfigurationChanged(configuration);
    }

    @Override
    protected void onExit() {
        // Exit handling is delegated entirely to the owning bindMobileAct.
        this.bindMobileAct.handleExit();
    }

}
