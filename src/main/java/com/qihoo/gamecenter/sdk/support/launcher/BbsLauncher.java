/*
 * Opens the forum page inside a host activity, and run picks one of four routes: a game-union
 * plugin, a bulletin opener, a plugin-hosted full-screen web view, or an in-process BBSView. For
 * the last route, run installs BbsActivityControl on the host through a reflective
 * setActivityControl call. After that the host forwards lifecycle, back and activity-result events
 * to it. The control reads the launcher's activity, intent and fullScreen fields, so run must
 * store them before the host creates the view.
 */
package com.qihoo.gamecenter.sdk.support.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.ActivityContainer;
import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.res.StringRes;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.support.bbs.view.BBSView;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinUtil;
import com.qihoo.gamecenter.sdk.support.gameunionplugin.GameUnionPlugin;
import com.qihoo.gamecenter.sdk.support.utils.OrientationUtil;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class BbsLauncher implements Dispatcher.ActivityLauncher {
	private Activity activity;
	private Intent intent;
	/**
	 * Never set to true in this class, so BBSView is always built non-full-screen here.
	 */
	private boolean fullScreen = false;
	private class BbsActivityControl extends BaseActivityControl {
		private BBSView bbsView;
		/**
		 * Becomes true the first time focus arrives while bbsView exists, so onFirstFocus runs
		 * once per control.
		 */
		private boolean pageLoaded = false;

		public BbsActivityControl(ActivityHost host) {
			super(host);
		}
		@Override
		public void onActivityResultControl(int requestCode, int resultCode,
				Intent intent) {
			super.onActivityResultControl(requestCode, resultCode, intent);
			// 1: 文件选择的请求码
			if (requestCode == 1  && this.bbsView != null){
				// Request code 1 matches the code given to BBSView in onCreateControl. Only one of
				// the two pending callbacks is answered, and the single-Uri one is checked first.
				ValueCallback<Uri> mUploadMessage = bbsView.getUploadMsg();
				ValueCallback<Uri[]> mUploadMessage2 = bbsView.getUploadMsg2();
				if (resultCode == Activity.RESULT_OK) {
					if (null != mUploadMessage) {
						DebugLog.debug("BBS","5.0以下调用");
						// A result without data still answers the callback, with null.
						Uri result = intent == null ? null : intent.getData();
						mUploadMessage.onReceiveValue(result);
						// Clearing the callback after answering it lets the next file chooser
						// register a fresh one.
						bbsView.setUploadMsg(null);
					}else{
						if (null != mUploadMessage2) {
							DebugLog.debug("BBS","5.0及以上调用");
							Uri result = intent == null ? null : intent.getData();
							mUploadMessage2.onReceiveValue(new Uri[]{result});
							bbsView.setUploadMsg2(null);
						}
					}
				}else if(resultCode == Activity.RESULT_CANCELED){
					// On cancel the callback receives Uri.EMPTY instead of being left waiting; any
					// other result code leaves it pending.
					if(null!=mUploadMessage){
						mUploadMessage.onReceiveValue(Uri.EMPTY);
						bbsView.setUploadMsg(null);
					}
					else{
						if (null != mUploadMessage2){
							mUploadMessage2.onReceiveValue(new Uri[]{Uri.EMPTY});
							bbsView.setUploadMsg2(null);
						}
					}
				}
			}
		}
		@Override
		public void onBackPressedControl() {
			DebugLog.debug("BBS", "onBackPressedControl");
			if (null != bbsView) {
				// handleBack returns false when the view has nothing to go back to, and only then
				// is the activity finished. If bbsView is still null, the key is ignored.
				boolean goBack = bbsView.handleBack();
				if (!goBack) {
					DebugLog.debug("BBS", "onBackPressedControl  do finish.");
					if (activity != null) {
						activity.finish();
					}
				}
			}
		}

		@Override
		public void onCreateControl(Bundle savedInstanceState) {
			super.onCreateControl(savedInstanceState);
			// 没有指定背景图时清除activity的background
			if (!intent.hasExtra("ui_background_pictrue")) {
				activity.getWindow().setBackgroundDrawable(null);
			}
			bbsView = new BBSView(activity, intent, fullScreen);
			// Must equal the request code checked in onActivityResultControl.
			bbsView.setFileChooserActivityCode(1);
			activity.setContentView(bbsView);
		}

		@Override
		public void onDestroyControl() {
			super.onDestroyControl();
			if (null != bbsView) {
				bbsView.destroyView();
			}
		}

		@Override
		public void onPauseControl() {
			super.onPauseControl();
			if (null != bbsView) {
				bbsView.pauseView();
			}
		}

		@Override
		public void onResumeControl() {
			super.onResumeControl();
			if (null != bbsView) {
				bbsView.resumeView();
			}
		}

		@Override
		public void onWindowFocusChangedControl(boolean focus) {
			super.onWindowFocusChangedControl(focus);
			if (pageLoaded) {
				return;
			}
			// 只在第一次获得焦点时调用
			if (null != bbsView) {
				bbsView.onFirstFocus();
				pageLoaded = true;
			}
		}
		
        
	}
	
	/**
	 * 处理是否跳转到game union插件打开
	 * @return has want to start gameunion
	 */
	public boolean handleGameUnionUrl(Intent intent) {
		// Returns false without reporting when either the intent or the stored activity is null,
		// so run must store the activity first.
		if (intent != null && activity != null) {
			String url = intent.getStringExtra("page_url");
			String from = intent.getStringExtra("page_from");
			DebugLog.debug("BBS", "[startGameUnionPlugin] url = " + url + ", from=" + from);
			// The event is reported only when GameUnionPlugin.loadUrl accepts the URL; url and
			// from may be null in the params.
			if (GameUnionPlugin.loadUrl(activity, url)) {
				DebugLog.debug("BBS", "[startGameUnionPlugin] GameUnionPlugin.loadUrl");
				// 统计
				if (activity != null) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("url", url);
					params.put("from", from);
					EventReporter.report(activity, "360sdk_support_gameunion_plugin_call", params);
				}
				return true;
			}
		}
		return false;
	}
	@Override
	public void run(ActivityHost act, Intent intent) {
		this.activity = (Activity) act;
		this.intent = intent;
		// Without a network every route is skipped: a toast is shown and the host finishes.
		if (!LoginModuleUtils.isNetworkAvailable(activity)) {
			ToastUtil.show(activity,
					StringRes.getString(StringRes.StringKey.network_not_connected),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
			activity.finish();
			return;
		}
		
        String url = intent.getStringExtra("page_url");
        DebugLog.debug("BBS","start  bbs!!!!!!");

        // 如果使用游盟打开论坛，则直接关闭自己
        if(handleGameUnionUrl(intent)) {
			activity.finish();
			return;
		}

        // 公告类url使用另一种方式打开
        if(BulletinUtil.isBulletinUrl(url)){
            // Unlike the other early exits, this route does not finish the host activity.
            BulletinUtil.open(activity,url);
            return;

        }

        // The plugin web view is used only when the plugin works and its main version is at least
        // 900; otherwise control falls through to the local BBSView.
        if(ApkPluggingManager.getInstance().isPluginCanWork()
				&& ApkPluggingManager.getInstance().getMainPluginV() >= 900){
			DebugLog.debug("BBS","打开的是插件的webview");
			ApkPluggingManager.getInstance().startPluginFullScreenWebview(this.intent, this.activity, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					DebugLog.debug("BBS","关闭了插件webview");
					// After the plugin page closes, the container callback and finish run 100 ms
					// later, on a Handler bound to the thread that called onFinished.
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							DebugLog.debug("BBS","关闭ContainerActivity");
							((ActivityContainer) activity).execCallback(null);
							activity.finish();
						}
					},100);
				}
			});
			return;
		}

        // The first argument is the landscape flag, as in SysMessageLauncher, so the forum opens
        // non-landscape.
        OrientationUtil.setOrientation(false, activity);
		try {
			// getDeclaredMethod finds only a method declared on the host's own class, not an
			// inherited one. Any reflective failure is only logged, and the host is left without
			// this control.
			Method method = activity.getClass().getDeclaredMethod(
					"setActivityControl", ActivityHost.class);
			method.invoke(activity, (new BbsActivityControl(act)));
		} catch (SecurityException e) {
			DebugLog.error("BBS", e.toString());
		} catch (NoSuchMethodException e) {
			DebugLog.error("BBS", e.toString());
		} catch (IllegalArgumentException e) {
			DebugLog.error("BBS", e.toString());
		} catch (IllegalAccessException e) {
			DebugLog.error("BBS", e.toString());
		} catch (InvocationTargetException e) {
			DebugLog.error("BBS", e.toString());
		}
	}

}
