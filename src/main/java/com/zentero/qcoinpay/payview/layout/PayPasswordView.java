/*
 * Builds a payment panel in code: a header with the amount, login name and coin balance, and below
 * it an action area that shows one of five states, which are text password entry, mobile-password
 * entry on a custom keyboard, a prompt to set the pay password, a prompt to set the mobile
 * password, and a no-more notice. bindPayInfo or layoutPage must run before showState, because
 * showState fills actionLayout and reads payInfo, and layoutPage creates the one and sets the
 * other on its first call. In the mobile state, tapping the input builds a KeyboardView and pins
 * it to the bottom of the controller's root view group; if the input would sit under it,
 * mobileLayout is padded and the scroll view moves up. When the keyboard completes, it hands its
 * secret to the mobile pay button, which passes it to the controller's clickBuy.
 * onConfigurationChanged resizes the root, rebuilds the page, shows the current state again and
 * reopens the keyboard for the new orientation.
 */
package com.zentero.qcoinpay.payview.layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safepay.keyboard.Keyboard;
import com.qihoo.safepay.keyboard.KeyboardView;
import com.qihoo.safepay.keyboard.bean.KeyboardInfo;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.zentero.framework.listener.BaseClickListener;
import com.zentero.qcoinpay.core.PayConfig;
import com.zentero.qcoinpay.style.ViewStyler;
import com.zentero.qcoinpay.common.DrawableFactory;
import com.zentero.qcoinpay.common.LocaleStrings;
import com.zentero.qcoinpay.common.LocaleStrings.StringKey;
import com.zentero.qcoinpay.json.models.PayOrder;
import com.zentero.qcoinpay.payview.customview.CustomScrollView;
import com.zentero.qcoinpay.payview.customview.TipView;
import com.zentero.qcoinpay.safeboard.MobileKeyBoardEditView;
import com.zentero.qcoinpay.utils.ScreenSize;
import com.zentero.qcoinpay.utils.ViewUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;

public class PayPasswordView
{
  /**
   * Values for currentState and showState's argument. currentState is set before any branch runs,
   * and onConfigurationChanged passes it back to showState to rebuild the same panel.
   */
  public static final int STATE_PASSWORD_INPUT = 0;
  public static final int STATE_MOBILE_INPUT = 1;
  public static final int STATE_NO_PAY_PWD = 2;
  public static final int STATE_NO_MOBILE_PWD = 3;
  public static final int STATE_NO_MORE = 4;
  public int currentState;
  private final String logTag = "ModuleQCion";
  private ViewStyler buttonStyler;
  private Activity activity;
  private TipView tipView;
  private PayConfig payController;
  private PayOrder payInfo;
  /**
   * Outermost view, handed out by getRootLayout. layoutPage adds one RelativeLayout to it on its
   * first call, and that RelativeLayout holds contentLayout and tipView.
   */
  private TouchInterceptLayout rootLayout;
  private LinearLayout contentLayout;
  /**
   * Holds the panel for the current state. Every showState branch empties it before adding its own
   * panel, and layoutPage empties it on each rebuild.
   */
  private LinearLayout actionLayout;
  private LinearLayout passwordLayout;
  private LinearLayout mobileLayout;
  private LinearLayout noMoreLayout;
  private EditText passwordEdit;
  /**
   * The mobile-password input. In this class only the entry length reaches it, through onChanged;
   * the secret itself is read from keyboardView on completion.
   */
  private MobileKeyBoardEditView mobilePwdView;
  private TextView payButton;
  private TextView mobilePayButton;
  /**
   * Computed once in initViews from the shorter screen side, so it keeps the same value after a
   * rotation.
   */
  private int buttonWidth;
  private int verticalMargin;
  private LinearLayout setPwdLayout;
  private LinearLayout setMobilePwdLayout;
  private KeyboardView keyboardView;
  /**
   * The orientation value the current Keyboard was built for. It starts at 0, so the first
   * showKeyboard call with any nonzero state builds a keyboard.
   */
  private int keyboardState = 0;
  /**
   * Set from keyboardView when entry completes and set to empty by resetKeyboard. The mobile pay
   * button shows an error toast instead of paying while it is empty.
   */
  private String password;
  private RelativeLayout mobileFindLayout;
  private RelativeLayout findPwdLayout;
  private CustomScrollView scrollView;
  private KeyboardView.OnKeyboardLegalActionListener keyboardListener = new KeyboardView.OnKeyboardLegalActionListener()
  {
    @Override
    public void onError(int errorType)
    {
      // maps the keyboard's error codes to the matching message
      LocaleStrings.StringKey key = StringKey.illegal_input_other;
      // Any code other than 200, 300 or 400 keeps the illegal_input_other message.
      switch (errorType)
      {
      case 200:
        key = StringKey.illegal_input_repeat;
        break;
      case 300:
        key = StringKey.illegal_input_loopup;
        break;
      case 400:
        key = StringKey.illegal_input_loopdown;
        break;
      }
      ToastUtil.show(PayPasswordView.this.activity.getApplicationContext(), LocaleStrings.getString(key));
    }

    @Override
    public void onChanged(int len)
    {
      PayPasswordView.this.mobilePwdView.setLength(len);
    }

    @Override
    public void onCompleted()
    {
      // The secret is stored before the click because the pay button's listener reads this field;
      // without this step it would still hold the empty value left by resetKeyboard.
      PayPasswordView.this.password = PayPasswordView.this.keyboardView.getSec();
      PayPasswordView.this.mobilePayButton.performClick();
      // Scrolls back to the top and, 500 ms later, removes the extra padding that shiftContent
      // added.
      PayPasswordView.this.resetScroll();
    }
  };
  private boolean keyboardInited = false;

  public PayPasswordView(Activity activity, PayConfig payController)
  {
    // initViews only creates the root layout and the size values. Nothing is laid out until
    // bindPayInfo or layoutPage supplies an order.
    this.activity = activity;
    this.payController = payController;
    this.buttonStyler = ViewStyler.getInstance(activity);
    this.tipView = new TipView(this.activity);
    initViews();
  }

  /**
   * Portrait (1) puts a 1 px divider between the amount and the account info and uses a bordered
   * background. Landscape (2) ends with a 2 px bottom line instead.
   */
  private LinearLayout createHeader(Configuration configuration)
  {
    LinearLayout headerLayout = new LinearLayout(this.activity);
    headerLayout.setOrientation(1);
    LinearLayout amountLayout = new LinearLayout(this.activity);
    amountLayout.setOrientation(0);
    TextView amountLabel = new TextView(this.activity);
    amountLabel.setTextColor(-13421773);
    amountLabel.setTextSize(1, 16.0F);
    amountLabel.setText(LocaleStrings.getString(StringKey.pay_amount));
    amountLayout.addView(amountLabel);
    TextView amountText = new TextView(this.activity);
    amountText.setSingleLine();
    amountText.setTextColor(-300544);
    amountText.setTextSize(1, 30.0F);
    amountText.setText(this.payInfo.payAmount);
    amountLayout.addView(amountText);
    TextView yuanText = new TextView(this.activity);
    yuanText.setTextColor(-10066330);
    yuanText.setTextSize(1, 16.0F);
    yuanText.setText(LocaleStrings.getString(StringKey.tip_yuan));
    amountLayout.addView(yuanText);
    LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-1, -2);
    amountParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    // Landscape (2) gets a 10dp top margin; every other orientation value gets 15dp.
    amountParams.topMargin = (configuration.orientation == 2 ? ViewUtil.dip2px(this.activity, 10.0F) : ViewUtil.dip2px(this.activity, 15.0F));
    headerLayout.addView(amountLayout, amountParams);
    if (configuration.orientation == 1)
    {
      View divider = new ImageView(this.activity);
      divider.setBackgroundColor(-2236963);
      LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, 1);
      dividerParams.topMargin = ViewUtil.dip2px(this.activity, 15.0F);
      dividerParams.bottomMargin = ViewUtil.dip2px(this.activity, 15.0F);
      headerLayout.addView(divider, dividerParams);
    }
    // createAccountInfo reads payInfo, so payInfo must already be set when the header is built.
    headerLayout.addView(createAccountInfo(configuration), new LinearLayout.LayoutParams(-1, -2));
    if (configuration.orientation == 2)
    {
      headerLayout.setPadding(0, 0, 0, 0);
      View divider = new ImageView(this.activity);
      divider.setBackgroundColor(-3355444);
      headerLayout.addView(divider, new LinearLayout.LayoutParams(-1, 2));
    }
    else
    {
      headerLayout.setPadding(ViewUtil.dip2px(this.activity, 15.0F), 0, 0, 0);
      headerLayout.setBackgroundDrawable(DrawableFactory.createBorderDrawable(-1, 0, -2236963, 1));
    }
    return headerLayout;
  }

  /**
   * The state argument is an orientation value. A value different from keyboardState detaches and
   * rebuilds the keyboard. The same value only makes the existing view visible again, for example
   * after hideKeyboard set it to GONE.
   */
  private void showKeyboard(int state)
  {
    // The view and its listener are created once and reused for every later rebuild.
    if (this.keyboardView == null)
    {
      this.keyboardView = new KeyboardView(this.activity);
      this.keyboardView.setPadding(0, 1, 0, 0);
      this.keyboardView.setOnKeyboardLegalActionListener(this.keyboardListener);
    }
    if (this.keyboardState != state)
    {
      // This flag makes onConfigurationChanged reopen the keyboard after a rotation while the
      // mobile-password state is shown. It is never cleared here.
      this.keyboardInited = true;
      this.keyboardState = state;
      // Detaching first matters because addKeyboard adds the view to the root group again, and
      // Android refuses to add a view that already has a parent. This call also clears the entered
      // length and the stored password.
      resetKeyboard(true);
      resetScroll();
      // Builds the standard key layout for the given orientation value.
      KeyboardInfo info = KeyboardInfo.newStandardInstance(this.activity, state);
      Keyboard keyboard = new Keyboard(this.activity, info);
      this.keyboardView.setKeyboard(keyboard);
      // addKeyboard does not use its argument. The value returned is the screen y of the keyboard's
      // top edge, and updatePosition compares it with the input's screen y.
      int keyboardTop = addKeyboard(ViewUtil.dip2px(this.activity, 230.0F));
      DebugLog.log("ModuleQCion", "real_top_position is : " + keyboardTop);
      updatePosition(keyboardTop);
    }
    else
    {
      this.keyboardView.setVisibility(View.VISIBLE);
    }
  }

  private void buildPwdFindLink(final PayOrder order)
  {
    // Emptying the container first means a repeated call replaces the link instead of adding a
    // second one.
    this.findPwdLayout.removeAllViews();
    final TextView findText = new TextView(this.activity);
    findText.setTextSize(1, 15.0F);
    findText.setTextColor(-15964161);
    findText.setText(LocaleStrings.getString(StringKey.tip_findpassword));
    findText.setOnClickListener(new BaseClickListener()
    {
      @Override
      public void onViewClick(View view)
      {
        // The link is disabled before either branch runs. Only showNewWindow is handed the view,
        // as its last argument.
        findText.setEnabled(false);
        if (!TextUtils.isEmpty(order.resetToken))
          PayPasswordView.this.payController.showNewWindow("MOBILE_QCOIN_RESET", order.loginName, order.resetToken, order.resetSign, order.resetExtra, findText);
        else
          PayPasswordView.this.payController.clickSetMobilePwd(PayPasswordView.this.payInfo.mobilePwdToken, PayPasswordView.this.payInfo.mobilePwdSign, PayPasswordView.this.payInfo.mobilePwdExtra, false);
      }
    });
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    this.findPwdLayout.addView(findText, params);
    // INVISIBLE keeps the link's space in the layout, so the rows below do not move when it is
    // hidden.
    if ((TextUtils.isEmpty(order.resetToken)) && (TextUtils.isEmpty(order.resetSign)))
      findText.setVisibility(View.INVISIBLE);
  }

  private void updatePosition(int keyboardTop)
  {
    int[] location = new int[2];
    // Screen coordinates are used for the input because addKeyboard's value is also measured from
    // the top of the display.
    this.mobilePwdView.getLocationOnScreen(location);
    // The screen y of the input plus a 10dp gap is compared with the keyboard's top. For example,
    // y = 1500 plus 30 px at density 3 gives 1530. A 690 px keyboard on a 1920 px screen has its
    // top at 1230, so that is a shift of 300 px, and anything at or below 1230 needs no scroll.
    int bottom = location[1] + ViewUtil.dip2px(this.activity, 10.0F);
    DebugLog.log("ModuleQCion", "mMobilePwdView Bottom : " + bottom);
    if (bottom <= keyboardTop)
    {
      DebugLog.log("ModuleQCion", "updatePosition bottom <= keyboardtop");
      return;
    }
    shiftContent(bottom - keyboardTop);
  }

  /**
   * Builds the find link under the mobile input. Whether it shows is decided from the order passed
   * in, but the click reads the three mobile fields from payInfo and always passes true as the
   * last flag. The link is hidden if any one of the order's three mobile fields is empty.
   */
  private void buildMobileFindLink(PayOrder order)
  {
    this.mobileFindLayout.removeAllViews();
    TextView findText = new TextView(this.activity);
    findText.setTextSize(1, 15.0F);
    findText.setTextColor(-15964161);
    findText.setText(LocaleStrings.getString(StringKey.tip_findpassword));
    findText.setOnClickListener(new BaseClickListener()
    {
      @Override
      public void onViewClick(View view)
      {
        PayPasswordView.this.payController.clickSetMobilePwd(PayPasswordView.this.payInfo.mobilePwdToken, PayPasswordView.this.payInfo.mobilePwdSign, PayPasswordView.this.payInfo.mobilePwdExtra, true);
      }
    });
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    this.mobileFindLayout.addView(findText, params);
    if ((TextUtils.isEmpty(order.mobilePwdToken)) || (TextUtils.isEmpty(order.mobilePwdSign)) || (TextUtils.isEmpty(order.mobilePwdExtra)))
      findText.setVisibility(View.INVISIBLE);
  }

  private void shiftContent(int up)
  {
    DebugLog.log("ModuleQCion", "updateSelfParam up is : " + up);
    // a large bottom padding lets the scroll view move the input above the keyboard
    int padding = this.activity.getResources().getDisplayMetrics().heightPixels - ViewUtil.getStatusBarHeight(this.activity);
    // For example, on a 1920 px display with a 75 px status bar the padding is 1845 px, far more
    // than any overlap updatePosition can report.
    this.mobileLayout.setPadding(0, 0, 0, padding);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.gravity = 1;
    // Removing and re-adding the panel applies the new centered params. A call to removeView for a
    // view that is not a child does nothing, so the add still happens.
    this.actionLayout.removeView(this.mobileLayout);
    this.actionLayout.addView(this.mobileLayout, params);
    // The scroll animates over 500 ms to the overlap that updatePosition computed.
    ViewUtil.smoothScrollTo(this.activity, this.scrollView, up, 500);
  }

  /**
   * Pins the keyboard to the bottom edge of the root view group at full width and returns the
   * screen y of its top edge. The keyboard view must have no parent at this point.
   */
  private int addKeyboard(int top)
  {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
    // 80 is Gravity.BOTTOM, which pins the keyboard to the bottom edge of the frame.
    params.gravity = 80;
    this.payController.getRootViewGroup().addView(this.keyboardView, params);
    // The top is computed from the display height and the keyboard's own height, not read from the
    // view, because a view added here has not been laid out yet.
    return this.activity.getResources().getDisplayMetrics().heightPixels - this.keyboardView.getKeyboard().getHeight();
  }

  private void initViews()
  {
    this.rootLayout = new TouchInterceptLayout(this.activity);
    // The 8dp gap is used as the top margin between the stacked children of the state panels.
    this.verticalMargin = ViewUtil.dip2px(this.activity, 8.0F);
    this.buttonWidth = computeButtonWidth();
  }

  private int computeButtonWidth()
  {
    int margin = ViewUtil.dip2px(this.activity, 54.0F);
    // Taking the shorter side keeps buttons the same width in either orientation. For example, on
    // a 1080 x 1920 screen where 54dp is 162 px, the width is 1080 − 162 = 918 px.
    int shortSide = ScreenSize.getWidth(this.activity) > ScreenSize.getHeight(this.activity) ? ScreenSize.getHeight(this.activity) : ScreenSize.getWidth(this.activity);
    return shortSide - margin;
  }

  private void clickMobilePwdIfShown()
  {
    // This runs after a delay, so it checks again that the mobile state is still current and the
    // input is on screen. Only then does it simulate a tap, which opens the keyboard.
    if ((this.mobilePwdView != null) && (this.mobilePwdView.isShown()) && (this.currentState == STATE_MOBILE_INPUT))
      this.mobilePwdView.performClick();
  }

  public RelativeLayout getRootLayout()
  {
    return this.rootLayout;
  }

  /**
   * The password panel is rebuilt on every call with a new EditText, so any text already typed is
   * lost. The other panels are built on first use and reused after that. A state value outside 0
   * to 4 still updates currentState but leaves actionLayout unchanged.
   */
  public void showState(int state)
  {
    this.currentState = state;
    DebugLog.log("ModuleQCion", "showTargetContent state is : " + state);
    if (state == STATE_PASSWORD_INPUT)
    {
      if (this.passwordLayout == null)
      {
        this.passwordLayout = new LinearLayout(this.activity);
        this.passwordLayout.setOrientation(1);
      }
      else
      {
        this.passwordLayout.removeAllViews();
      }
      this.passwordEdit = new EditText(this.activity);
      int padding = ViewUtil.dip2px(this.activity, 15.0F);
      this.passwordEdit.setPadding(padding, 0, padding, 0);
      this.passwordEdit.setBackgroundDrawable(DrawableFactory.createBorderDrawable(-1, 0, -2236963, 1));
      this.passwordEdit.setSingleLine();
      this.passwordEdit.setTextColor(-10066330);
      this.passwordEdit.setTextSize(1, 16.0F);
      this.passwordEdit.setHint(LocaleStrings.getString(StringKey.tip_paypwd));
      this.passwordEdit.setHintTextColor(-6710887);
      // The typed characters are masked.
      this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      Configuration configuration = ViewUtil.getConfiguration(this.activity);
      // The field is 45dp tall in landscape and 50dp otherwise.
      int height = configuration.orientation == 2 ? ViewUtil.dip2px(this.activity, 45.0F) : ViewUtil.dip2px(this.activity, 50.0F);
      int margin = ViewUtil.dip2px(this.activity, 15.0F);
      LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(-1, height);
      editParams.setMargins(0, margin, 0, margin);
      this.passwordLayout.addView(this.passwordEdit, editParams);
      // A new link container is needed each time because the old one was removed by
      // passwordLayout.removeAllViews.
      this.findPwdLayout = new RelativeLayout(this.activity);
      buildPwdFindLink(this.payInfo);
      this.passwordLayout.addView(this.findPwdLayout, new LinearLayout.LayoutParams(-1, -2));
      this.payButton = new TextView(this.activity);
      this.payButton.setOnClickListener(new BaseClickListener()
      {
        @Override
        public void onViewClick(View view)
        {
          // The input is trimmed, so an entry made only of spaces counts as empty.
          String input = PayPasswordView.this.passwordEdit.getText().toString().trim();
          if (TextUtils.isEmpty(input))
          {
            // Adds the field's top within its panel to actionLayout's top within contentLayout.
            // contentLayout sits at the top of the RelativeLayout that also holds tipView, so the
            // tip lands at the field's height.
            PayPasswordView.this.showTip(PayPasswordView.this.passwordEdit.getTop() + PayPasswordView.this.actionLayout.getTop(), PayPasswordView.this.actionLayout.getLeft(),
                LocaleStrings.getString(StringKey.error_pwd_none));
            return;
          }
          // The typed password is sent with the last flag false; the mobile pay button sends its
          // password with true.
          PayPasswordView.this.payController.clickBuy(PayPasswordView.this.payButton, "MOBILE_QCOIN", null, input, null, false);
        }
      });
      this.payButton.setBackgroundDrawable(DrawableFactory.createButtonDrawable(-300544, -3355444, -2007296, ViewUtil.dip2px(this.activity, 3.0F)));
      this.payButton.setGravity(17);
      this.payButton.setTextColor(-1);
      this.payButton.setTextSize(1, 16.0F);
      this.payButton.setText(LocaleStrings.getString(StringKey.paymode_btn_nor));
      LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, ViewUtil.dip2px(this.activity, 45.0F));
      buttonParams.topMargin = ViewUtil.dip2px(this.activity, 25.0F);
      buttonParams.bottomMargin = ViewUtil.dip2px(this.activity, 25.0F);
      // In portrait the button is inset 15dp on each side. In landscape, layoutPage already gives
      // actionLayout 25dp side margins.
      if (configuration.orientation == 1)
      {
        buttonParams.leftMargin = ViewUtil.dip2px(this.activity, 15.0F);
        buttonParams.rightMargin = ViewUtil.dip2px(this.activity, 15.0F);
      }
      this.passwordLayout.addView(this.payButton, buttonParams);
      this.actionLayout.removeAllViews();
      this.actionLayout.addView(this.passwordLayout, new LinearLayout.LayoutParams(-1, -2));
      return;
    }
    if (state == STATE_MOBILE_INPUT)
    {
      // The input, the find link and the pay button are built once and keep their listeners after
      // later state changes and rotations.
      if (this.mobileLayout == null)
      {
        this.mobileLayout = new LinearLayout(this.activity);
        this.mobileLayout.setOrientation(1);
        this.mobilePwdView = new MobileKeyBoardEditView(this.activity);
        this.mobilePwdView.setOnClickListener(new BaseClickListener()
        {
          @Override
          public void onViewClick(View view)
          {
            // The keyboard follows the current orientation, so a tap after a rotation rebuilds it.
            PayPasswordView.this.showKeyboard(ViewUtil.getOrientation(PayPasswordView.this.activity));
          }
        });
        LinearLayout.LayoutParams pwdParams = new LinearLayout.LayoutParams(this.buttonWidth, ViewUtil.dip2px(this.activity, 45.0F));
        pwdParams.setMargins(0, this.verticalMargin, 0, 0);
        this.mobileLayout.addView(this.mobilePwdView, pwdParams);
        this.mobileFindLayout = new RelativeLayout(this.activity);
        buildMobileFindLink(this.payInfo);
        this.mobileLayout.addView(this.mobileFindLayout, new LinearLayout.LayoutParams(-1, -2));
        this.mobilePayButton = new TextView(this.activity);
        this.mobilePayButton.setOnClickListener(new BaseClickListener()
        {
          @Override
          public void onViewClick(View view)
          {
            // An empty value means the keyboard has not completed since the last reset.
            if (TextUtils.isEmpty(PayPasswordView.this.password))
            {
              ToastUtil.show(PayPasswordView.this.activity, LocaleStrings.getString(StringKey.mp_check_fail));
              return;
            }
            if (TextUtils.isEmpty(PayPasswordView.this.password))
              ToastUtil.show(PayPasswordView.this.activity, LocaleStrings.getString(StringKey.mp_check_fail));
            else
              PayPasswordView.this.payController.clickBuy(PayPasswordView.this.mobilePayButton, "MOBILE_QCOIN", null, PayPasswordView.this.password, null, true);
          }
        });
        this.buttonStyler.applyButtonStyle(this.mobilePayButton, -1073741814, -1073741813, -1073741814);
        this.mobilePayButton.setGravity(17);
        this.mobilePayButton.setTextColor(-1);
        this.mobilePayButton.setTextSize(16.0F);
        this.mobilePayButton.setText(LocaleStrings.getString(StringKey.paymode_btn_nor));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(this.buttonWidth, ViewUtil.dip2px(this.activity, 45.0F));
        buttonParams.topMargin = this.verticalMargin;
        this.mobileLayout.addView(this.mobilePayButton, buttonParams);
      }
      this.actionLayout.removeAllViews();
      this.actionLayout.addView(this.mobileLayout);
      // After 200 ms the input gets a simulated tap, which opens the keyboard with no tap from the
      // user.
      delayedClickCheck(200);
      return;
    }
    if (state == STATE_NO_MORE)
    {
      if (this.noMoreLayout == null)
      {
        this.noMoreLayout = new LinearLayout(this.activity);
        this.noMoreLayout.setOrientation(1);
        TextView titleText = new TextView(this.activity);
        titleText.setTextSize(16.0F);
        titleText.setTextColor(-2555904);
        titleText.setText(LocaleStrings.getString(StringKey.tip_nomore));
        this.noMoreLayout.addView(titleText);
        TextView detailText = new TextView(this.activity);
        detailText.setTextSize(12.0F);
        detailText.setTextColor(-7829368);
        // The middle text is wrapped in a font tag and parsed by Html.fromHtml, so it shows in a
        // darker colour than the text around it.
        detailText.setText(Html.fromHtml(LocaleStrings.getString(StringKey.tip_nomore2) + "<font color='#333333'>" + "pay.example" + "</font>" + LocaleStrings.getString(StringKey.tip_nomore3)));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(this.buttonWidth, ViewUtil.dip2px(this.activity, 45.0F));
        detailParams.topMargin = this.verticalMargin;
        this.noMoreLayout.addView(detailText, detailParams);
      }
      this.actionLayout.removeAllViews();
      this.actionLayout.addView(this.noMoreLayout);
      return;
    }
    if (state == STATE_NO_PAY_PWD)
    {
      if (this.setPwdLayout == null)
      {
        this.setPwdLayout = new LinearLayout(this.activity);
        this.setPwdLayout.setOrientation(1);
        final TextView setPwdButton = new TextView(this.activity);
        setPwdButton.setOnClickListener(new BaseClickListener()
        {
          @Override
          public void onViewClick(View view)
          {
            // The button is disabled before it is handed to showNewWindow, so a second tap cannot
            // start a second window from here.
            setPwdButton.setEnabled(false);
            PayPasswordView.this.payController.showNewWindow("MOBILE_QCOIN", PayPasswordView.this.payInfo.loginName, setPwdButton);
          }
        });
        this.buttonStyler.applyButtonStyle(setPwdButton, -1073741814, -1073741813, -1073741814);
        setPwdButton.setGravity(17);
        setPwdButton.setTextColor(-1);
        setPwdButton.setTextSize(16.0F);
        setPwdButton.setText(LocaleStrings.getString(StringKey.tip_setpaypwd));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(this.buttonWidth, ViewUtil.dip2px(this.activity, 45.0F));
        buttonParams.topMargin = this.verticalMargin;
        this.setPwdLayout.addView(setPwdButton, buttonParams);
        TextView tipText = new TextView(this.activity);
        tipText.setTextSize(12.0F);
        tipText.setTextColor(-7829368);
        tipText.setText(LocaleStrings.getString(StringKey.tip_nopaypwd));
        this.setPwdLayout.addView(tipText);
      }
      this.actionLayout.removeAllViews();
      this.actionLayout.addView(this.setPwdLayout);
      return;
    }
    if (state == STATE_NO_MOBILE_PWD)
    {
      if (this.setMobilePwdLayout == null)
      {
        this.setMobilePwdLayout = new LinearLayout(this.activity);
        this.setMobilePwdLayout.setOrientation(1);
        TextView setMobilePwdButton = new TextView(this.activity);
        setMobilePwdButton.setOnClickListener(new BaseClickListener()
        {
          @Override
          public void onViewClick(View view)
          {
            // Opens mobile password setup with the last flag false, the same call the
            // text-password find link makes when there is no reset token.
            PayPasswordView.this.payController.clickSetMobilePwd(PayPasswordView.this.payInfo.mobilePwdToken, PayPasswordView.this.payInfo.mobilePwdSign, PayPasswordView.this.payInfo.mobilePwdExtra, false);
          }
        });
        this.buttonStyler.applyButtonStyle(setMobilePwdButton, -1073741814, -1073741813, -1073741814);
        setMobilePwdButton.setGravity(17);
        setMobilePwdButton.setTextColor(-1);
        setMobilePwdButton.setTextSize(16.0F);
        setMobilePwdButton.setText(LocaleStrings.getString(StringKey.tip_setmobilepwd));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(this.buttonWidth, ViewUtil.dip2px(this.activity, 45.0F));
        buttonParams.topMargin = this.verticalMargin;
        this.setMobilePwdLayout.addView(setMobilePwdButton, buttonParams);
        TextView tipText = new TextView(this.activity);
        tipText.setTextSize(12.0F);
        tipText.setTextColor(-7829368);
        tipText.setText(LocaleStrings.getString(StringKey.tip_nomobilepwd));
        this.setMobilePwdLayout.addView(tipText);
      }
      this.actionLayout.removeAllViews();
      this.actionLayout.addView(this.setMobilePwdLayout);
    }
  }

  public void showTip(int top, int left, String message)
  {
    // top and left are pixels within the RelativeLayout that holds tipView. bringToFront places
    // the tip above contentLayout. The next touch on rootLayout hides it again through
    // TouchInterceptLayout.
    this.tipView.setTip(top, left, message);
    this.tipView.setVisibility(View.VISIBLE);
    this.tipView.bringToFront();
  }

  public void onConfigurationChanged(Configuration configuration)
  {
    // The order matters. The root is resized to the new metrics first; layoutPage then empties and
    // refills contentLayout for the new orientation; showState puts the current panel back into
    // the emptied actionLayout.
    ViewGroup rootViewGroup = this.payController.getRootViewGroup();
    DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
    rootViewGroup.getLayoutParams().width = displayMetrics.widthPixels;
    // The existing LayoutParams are changed in place, and the height leaves out the status bar.
    rootViewGroup.getLayoutParams().height = (displayMetrics.heightPixels - ViewUtil.getStatusBarHeight(this.activity));
    layoutPage(this.payInfo, configuration);
    showState(this.currentState);
    // The keyboard is rebuilt only if it has been opened at least once and the mobile-input state
    // is current.
    if (!this.keyboardInited || this.currentState != 1)
      return;
    if (configuration.orientation == 1)
    {
      // On a real rotation the new value differs from keyboardState, so showKeyboard detaches the
      // keyboard and builds it again instead of only showing it.
      showKeyboard(1);
    }
    else if (configuration.orientation == 2)
    {
      showKeyboard(2);
    }
  }

  public void bindPayInfo(PayOrder order)
  {
    // Uses the activity's current configuration. Only the first call stores the order as payInfo;
    // later calls rebuild with the stored one, and setPayInfo replaces it.
    layoutPage(order, ViewUtil.getConfiguration(this.activity));
  }

  /**
   * The first call creates the fixed containers and stores the order. Later calls empty
   * contentLayout and actionLayout and build the header again. actionLayout stays empty until
   * showState runs.
   */
  public void layoutPage(PayOrder order, Configuration configuration)
  {
    if (this.contentLayout == null)
    {
      this.payInfo = order;
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
      RelativeLayout relativeLayout = new RelativeLayout(this.activity);
      this.rootLayout.addView(relativeLayout, layoutParams);
      this.contentLayout = new LinearLayout(this.activity);
      this.contentLayout.setOrientation(1);
      RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, -2);
      relativeLayout.addView(this.contentLayout, contentParams);
      relativeLayout.addView(this.tipView);
      this.actionLayout = new LinearLayout(this.activity);
    }
    else
    {
      this.contentLayout.removeAllViews();
      this.actionLayout.removeAllViews();
    }
    // The same params object is used for the header and for actionLayout, so in landscape both get
    // 25dp side margins.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    int rightMargin;
    if (configuration.orientation == 2)
    {
      params.leftMargin = ViewUtil.dip2px(this.activity, 25.0F);
      rightMargin = ViewUtil.dip2px(this.activity, 25.0F);
    }
    else
    {
      rightMargin = 0;
      params.leftMargin = 0;
    }
    params.rightMargin = rightMargin;
    LinearLayout header = createHeader(configuration);
    this.contentLayout.addView(header, params);
    this.contentLayout.addView(this.actionLayout, params);
  }

  public void setScrollView(CustomScrollView scrollView)
  {
    // This is the scroll view that shiftContent and resetScroll move.
    this.scrollView = scrollView;
  }

  /**
   * Clears the length shown in the input, the keyboard's own entry and the stored password. With
   * true, it also detaches the keyboard from whichever group holds it, which showKeyboard needs
   * before re-adding it. With false, the view stays attached.
   */
  public void resetKeyboard(boolean removeKeyboard)
  {
    if (this.mobilePwdView != null)
      this.mobilePwdView.clear();
    if (this.keyboardView != null)
    {
      ViewParent parent = this.keyboardView.getParent();
      if ((parent != null) && (removeKeyboard))
        ((ViewGroup)parent).removeView(this.keyboardView);
      this.keyboardView.reset();
    }
    this.password = "";
  }

  public LinearLayout createAccountInfo(Configuration configuration)
  {
    LinearLayout accountLayout = new LinearLayout(this.activity);
    LinearLayout nameLayout = new LinearLayout(this.activity);
    nameLayout.setOrientation(0);
    TextView nameLabel = new TextView(this.activity);
    nameLabel.setTextColor(-13421773);
    nameLabel.setTextSize(1, 16.0F);
    nameLabel.setText(LocaleStrings.getString(StringKey.tip_logname));
    nameLayout.addView(nameLabel);
    TextView nameText = new TextView(this.activity);
    nameText.setTextColor(-10066330);
    nameText.setTextSize(1, 16.0F);
    nameText.setText(this.payInfo.loginName);
    nameLayout.addView(nameText);
    LinearLayout qcoinLayout = new LinearLayout(this.activity);
    qcoinLayout.setOrientation(0);
    TextView qcoinLabel = new TextView(this.activity);
    qcoinLabel.setTextColor(-13421773);
    qcoinLabel.setTextSize(1, 16.0F);
    qcoinLabel.setText(LocaleStrings.getString(StringKey.tip_qcoin_amount));
    qcoinLayout.addView(qcoinLabel);
    TextView qcoinText = new TextView(this.activity);
    qcoinText.setTextColor(-10066330);
    qcoinText.setTextSize(1, 16.0F);
    // The balance is turned into text with String.valueOf, then the unit string is appended.
    qcoinText.setText(String.valueOf(this.payInfo.qcoinAmount) + LocaleStrings.getString(StringKey.tip_ge));
    qcoinLayout.addView(qcoinText);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    // Landscape places name and balance side by side with 50dp between them. Portrait stacks them
    // with 15dp above the balance. Both get 15dp below the balance.
    if (configuration.orientation == 2)
    {
      accountLayout.setOrientation(0);
      params.leftMargin = ViewUtil.dip2px(this.activity, 50.0F);
    }
    else
    {
      accountLayout.setOrientation(1);
      params.topMargin = ViewUtil.dip2px(this.activity, 15.0F);
    }
    params.bottomMargin = ViewUtil.dip2px(this.activity, 15.0F);
    accountLayout.addView(nameLayout);
    accountLayout.addView(qcoinLayout, params);
    return accountLayout;
  }

  public void hideTip()
  {
    this.tipView.setVisibility(View.INVISIBLE);
  }

  /**
   * Sleeps on a background thread, then posts the check back with runOnUiThread, because views may
   * only be touched on the UI thread. If the sleep is interrupted, the exception is printed and
   * the check still runs, just sooner.
   */
  public void delayedClickCheck(final int delay)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Thread.sleep(delay);
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
        }
        PayPasswordView.this.activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            PayPasswordView.this.clickMobilePwdIfShown();
          }
        });
      }
    }).start();
  }

  public void setPayInfo(PayOrder order)
  {
    // Later click handlers and rebuilt headers read the new order. Panels built earlier, such as
    // the mobile find link, keep the visibility decided from the old order.
    this.payInfo = order;
  }

  public void resetScroll()
  {
    DebugLog.log("ModuleQCion", "enter clear position.");
    // Scrolls back to 0 over 500 ms. The padding is removed only after the same 500 ms, so the
    // scroll view still has room while it animates back. new Handler() binds to the calling
    // thread's looper, so this must run on the UI thread.
    ViewUtil.smoothScrollTo(this.activity, this.scrollView, 0, 500);
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        PayPasswordView.this.mobileLayout.setPadding(0, 0, 0, 0);
      }
    }
    , 500L);
  }

  public boolean isKeyboardShowing()
  {
    // hideKeyboard uses GONE, which keeps the view attached, so showKeyboard with the same state
    // only has to make it visible.
    return (this.keyboardView != null) && (this.keyboardView.getVisibility() == View.VISIBLE);
  }

  /**
   * Does not call resetKeyboard, so a partly entered password is still there when the keyboard is
   * shown again.
   */
  public void hideKeyboard()
  {
    if (this.keyboardView != null)
      this.keyboardView.setVisibility(View.GONE);
  }

  /**
   * Root container that hides the tip each time the framework asks it about a touch, before its
   * children handle the event. It returns the parent's decision, so touches still reach the
   * children as usual.
   */
  public class TouchInterceptLayout extends RelativeLayout
  {
    public TouchInterceptLayout(Context context)
    {
      super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
      PayPasswordView.this.hideTip();
      boolean result = super.onInterceptTouchEvent(event);
      DebugLog.log("ModuleQCion", "onInterceptTouchEvent = " + result);
      return result;
    }
  }
}
