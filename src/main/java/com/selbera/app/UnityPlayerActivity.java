/*
 * Hosts the Unity player as the whole content view and forwards lifecycle, input, focus,
 * configuration and memory events to it. Recharge receives create, resume, pause, stop, destroy,
 * activity results and every launch or new intent. UMGameAgent tracks resume and pause. The Back
 * key is sent to the game through UnitySendMessage, and onBackResult shows an exit confirmation
 * when passed false.
 */
package com.selbera.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.df.recharge.ExitCallback;
import com.df.recharge.Recharge;
import com.selbera.base.AppConfig;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		// Multi-key events go straight to the player; all other key events take the normal path
		// through onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	private View mViewB;
	/**
	 * Exposes the overlay container so other code can place views over the game.
	 */
	public View getViewB() {
		return mViewB;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Recharge.get().onActivityResult(requestCode,resultCode,data);
	}

	public void onBackResult(boolean isShowAd  ) {
		// true does nothing; false asks Recharge for an exit confirmation, and the activity
		// finishes only through onConfirmExit.
		if (!isShowAd){
			Recharge.get().exitConfirm(this, new ExitCallback() {
				@Override
				public void onConfirmExit() {
					finish();
				}
			});
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		// Must run before content is set, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// Overlay container added on top of the player, bottom-centre.
		if (mViewB == null) {
			mViewB = new FrameLayout(this);
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			mViewB.setLayoutParams(layoutParam);
			mUnityPlayer.addView(mViewB);
		}


		Recharge.get().onCreate(this, AppConfig.getConfig());

		Recharge.get().handleIntent(getIntent());
		UMGameAgent.init(this);
	}

	@Override protected void onDestroy() {
		// The player is destroyed before Recharge and the base class tear down.
		mUnityPlayer.destroy();
		Recharge.get().onDestroy(this);
		super.onDestroy();
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here and passed to the BackController object's TryBackToMain method
			// with an empty argument.
			UnityPlayer.UnitySendMessage("BackController","TryBackToMain","");
			return true;
		}
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back key-up is swallowed too, so neither half of the press reaches the player.
			return true;
		}
		return mUnityPlayer.injectEvent(event);
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Updates getIntent to the newest intent before Recharge handles it.
		setIntent(intent);
		Recharge.get().handleIntent(intent);
	}

	@Override protected void onPause() {
		super.onPause();
		Recharge.get().onPause(this);
		mUnityPlayer.pause();
		UMGameAgent.onPause(this);
	}

	@Override protected void onResume() {
		super.onResume();
		Recharge.get().onResume(this);
		mUnityPlayer.resume();
		UMGameAgent.onResume(this);
	}

	@Override protected void onStart() {
		super.onStart();
		mUnityPlayer.start();
	}

	@Override protected void onStop() {
		super.onStop();
		Recharge.get().onStop(this);
		mUnityPlayer.stop();
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the critical running level triggers the player's low-memory handling.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
}
