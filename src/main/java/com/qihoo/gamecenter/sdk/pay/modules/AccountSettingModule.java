/*
 * Installs a lifecycle controller on the host activity that shows the account-setting view. run
 * keeps the host, cast to Activity, and its intent in fields, then reflectively calls the host's
 * setActivityControl with an inner controller; any reflection failure is only logged and no
 * controller is set. The controller's callbacks all use those shared fields: create builds the
 * view, resume refreshes it, back presses reach the view first, and two action codes restart the
 * activity.
 */
package com.qihoo.gamecenter.sdk.pay.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.pay.accountsetting.view.AccountSettingMainContentView;
import com.qihoo.gamecenter.sdk.pay.component.LoadingHelper;
import com.qihoo.gamecenter.sdk.pay.component.PayDialog;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AccountSettingModule implements Dispatcher.ActivityLauncher {

	private Intent payIntent;
	private Activity activity;
	private AccountSettingMainContentView settingView;

	@Override
	public void run(ActivityHost activityHost, Intent intent) {

		this.activity = (Activity) activityHost;
		this.payIntent = intent;

		try {
			// getDeclaredMethod sees only methods declared on the host's own class, so an
			// inherited setActivityControl ends in the NoSuchMethodException branch.
			Method m = activity.getClass().getDeclaredMethod("setActivityControl", ActivityHost.class);
			AccountSettingControl control = new AccountSettingControl(activityHost);
			m.invoke(activity, control);
		} catch (SecurityException e) {
			DebugLog.info("Account", e.toString());
		} catch (NoSuchMethodException e) {
			DebugLog.info("Account", e.toString());
		} catch (IllegalArgumentException e) {
			DebugLog.info("Account", e.toString());
		} catch (IllegalAccessException e) {
			DebugLog.info("Account", e.toString());
		} catch (InvocationTargetException e) {
			DebugLog.info("Account", e.toString());
		}
	}

	private class AccountSettingControl extends BaseActivityControl {

		public AccountSettingControl(ActivityHost activityHost) {
			super(activityHost);
		}

		@Override
		public void onCreateControl(Bundle savedInstanceState) {

			super.onCreateControl(savedInstanceState);

			if (savedInstanceState != null) {
				// Saved state is merged into the stored intent so the rebuilt view reads the same
				// extras; saved keys overwrite same-named extras.
				payIntent.putExtras(savedInstanceState);
			}

			settingView = new AccountSettingMainContentView(activity, payIntent);
			activity.setContentView(settingView);

		}

		@Override
		public void onPauseControl() {
			super.onPauseControl();
		}

		@Override
		public void onResumeControl() {

			// settingView is assigned only in onCreateControl, so this relies on create having run
			// first.
			settingView.refresh();

			super.onResumeControl();
		}

		@Override
		public void onBackPressedControl() {

			// Default back handling runs only when the view returns false.
			if (!settingView.handleBackPressed()) {
				super.onBackPressedControl();
			}
		}

		@Override
		public void onDestroyControl() {
			super.onDestroyControl();
		}

		@Override
		public void onNewIntentControl(Intent intent) {

			super.onNewIntentControl(intent);
			if (intent == null) {
				return;
			}
			int code = intent.getIntExtra("action_code", -1);
			switch (code) {
				case 4010201:
				case 4009911:
					// 关闭弹窗并以新的 intent 重新打开页面
					LoadingHelper.INSTANCE.dismiss();
					if (PayDialog.getCurrent() != null) {
						PayDialog.getCurrent().dismiss();
					}
					// Finishing before starting the incoming intent replaces this instance with
					// one built from the new extras.
					activity.finish();
					activity.startActivity(intent);
					break;
				default:
					break;
			}
		}

		@Override
		public void onActivityResultControl(int requestCode, int resultCode, Intent data) {

			super.onActivityResultControl(requestCode, resultCode, data);

			DebugLog.debug("Account", "onActivityResult");
		}
	}
}
