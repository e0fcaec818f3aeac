/*
 * Builds a payment screen's root view: a RelativeLayout that, for the "MOBILE_QCOIN" type, holds a
 * scroll view wrapping a PayPasswordView panel, plus a small version label pinned bottom right.
 * setPayOrder must come before showPaymentType, because the panel state and the amount and flag
 * checks read payOrder fields. showPaymentType rebuilds the content only when the type changes,
 * and onConfigurationChanged re-places the version label using the new orientation.
 */
package com.zentero.qcoinpay.payview.layout;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentero.qcoinpay.common.LocaleStrings;
import com.zentero.qcoinpay.core.PayConfig;
import com.zentero.qcoinpay.json.models.OrderResponse;
import com.zentero.qcoinpay.json.models.PayOrder;
import com.zentero.qcoinpay.payview.customview.CustomScrollView;
import com.zentero.qcoinpay.utils.BuildInfo;
import com.core.util.DisplayUtils;

public class PayViewLayout {

	private Activity activity;

	public PayPasswordView channelPanel;

	private RelativeLayout rootLayout;

	private CustomScrollView scrollView;

	private TextView versionText;

	private RelativeLayout.LayoutParams versionParams;

	private PayConfig payConfig;

	private PayOrder payOrder;

	public String paymentType;

	public PayViewLayout(Activity activity, OrderResponse orderResp, PayConfig payConfig) {
		this.activity = activity;
		this.payConfig = payConfig;
		initViews();
	}

	/**
	 * Creates the label on the first call and reuses it after that; every call gives it fresh
	 * params with a right margin of 15dp in portrait or 25dp in landscape.
	 */
	private void updateVersionText(Configuration newConfig) {
		if (versionText == null) {
			versionText = new TextView(activity);
			versionText.setId(DisplayUtils.generateViewId());
			versionText.setSingleLine();
			versionText.setTextColor(0xff333333);
			versionText.setTextSize(10);
			String version = LocaleStrings.getString(LocaleStrings.StringKey.version_start) + BuildInfo.version;
			versionText.setText(version);
		} else {
			// Detaching first is required because Android throws if a view that already has a
			// parent is added again.
			rootLayout.removeView(versionText);
		}

		int padding = DisplayUtils.dpToPx(activity, 15);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			padding = DisplayUtils.dpToPx(activity, 25);
		}

		// Version label sits in the bottom right corner
		versionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		versionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		versionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		versionParams.rightMargin = padding;

		rootLayout.addView(versionText, versionParams);
	}

	public void initViews() {
		rootLayout = new RelativeLayout(activity);
		channelPanel = new PayPasswordView(activity, payConfig);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		updateVersionText(newConfig);
	}

	public void setPayOrder(PayOrder data) {
		payOrder = data;
	}

	public void showPaymentType(String paymentType) {
		// Repeating the current type returns early, so the panel is not rebuilt.
		if (this.paymentType != null && this.paymentType.equals(paymentType)) {
			return;
		}
		this.paymentType = paymentType;
		// This also drops the version label; updateVersionText re-adds it at the end.
		rootLayout.removeAllViews();

		// -1 is MATCH_PARENT for both width and height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
		if (paymentType.equals("MOBILE_QCOIN")) {
			channelPanel.bindPayInfo(payOrder);
			// Panel state chosen from the order's amount and channel flags
			int state = PayPasswordView.STATE_NO_MORE;
			// Example: amount "0" keeps STATE_NO_MORE. Amount "10" with neither flag "Y" and
			// channelType "2" gives STATE_NO_MOBILE_PWD. Amount "10", balance "5" and preferred
			// flag "Y" gives STATE_MOBILE_INPUT. Balance "20" keeps STATE_NO_MORE.
			if (!isAmountZero()) {
				if (hasNoPreferredChannel()) {
					if ("2".equals(payOrder.channelType)) {
						state = PayPasswordView.STATE_NO_MOBILE_PWD;
					} else {
						state = PayPasswordView.STATE_NO_PAY_PWD;
					}
				} else {
					if (isBalanceInsufficient()) {
						if (isPreferredChannelEnabled()) {
							state = PayPasswordView.STATE_MOBILE_INPUT;
						} else {
							state = PayPasswordView.STATE_PASSWORD_INPUT;
						}
					}
				}
			}
			channelPanel.showState(state);
			// A view can have only one parent, so the panel leaves the old scroll view before the
			// new one takes it.
			if (scrollView != null) {
				scrollView.removeView(channelPanel.getRootLayout());
			}
			scrollView = new CustomScrollView(activity);
			scrollView.addView(channelPanel.getRootLayout(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rootLayout.addView(scrollView, lp);
			channelPanel.setScrollView(scrollView);
		}

		Configuration configuration = DisplayUtils.getConfiguration(activity);
		updateVersionText(configuration);
	}

	public RelativeLayout getRootLayout() {
		return rootLayout;
	}

	public boolean isBalanceInsufficient() {
		// A balance equal to the amount counts as insufficient; non-numeric strings throw
		// NumberFormatException.
		return Float.parseFloat(payOrder.balance) <= Float.parseFloat(payOrder.amount);
	}

	public boolean isAmountZero() {
		return Float.parseFloat(payOrder.amount) == 0.0f;
	}

	public boolean hasNoPreferredChannel() {
		// True only when neither flag is exactly "Y".
		return !"Y".equals(payOrder.defaultChannelFlag) && !"Y".equals(payOrder.preferredChannelFlag);
	}

	public boolean isPreferredChannelEnabled() {
		return "Y".equals(payOrder.preferredChannelFlag);
	}
}
