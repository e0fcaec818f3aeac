/*
 * Shows the system-message list in a host activity for a logged-in user. run turns away users
 * without a cookie and requests a title-less window with a progress feature before any content is
 * set. It then applies the orientation from the intent and installs SysMessageActivityControl
 * through a reflective setActivityControl call. The control builds SystemMessageWindow on create.
 * On focus change it triggers sendNoNewMessageBroadcast, which refreshes the list and announces
 * that no new message is pending, once per launcher.
 */
package com.qihoo.gamecenter.sdk.support.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.support.systemmessage.ui.SystemMessageWindow;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.support.utils.OrientationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SysMessageLauncher implements Dispatcher.ActivityLauncher {
	private Activity activity;
	private Intent intent;
	private SystemMessageWindow messageWindow;
	/**
	 * Guards sendNoNewMessageBroadcast so repeated focus changes neither refresh the list again
	 * nor resend the broadcast.
	 */
	private boolean noNewMessageSent = false;
	/**
	 * Read from the screen_orientation extra in run and passed to both OrientationUtil and the
	 * message window.
	 */
	private boolean landscape = false;
	private class SysMessageActivityControl extends BaseActivityControl {
		
		public SysMessageActivityControl(ActivityHost host) {
			super(host);
		}
		@Override
		public void onBackPressedControl() {
			DebugLog.debug("SysMessageLayer", "onBackPressedControl");
			super.onBackPressedControl();
		}
		@Override
		public void onCreateControl(Bundle savedInstanceState) {
			super.onCreateControl(savedInstanceState);
			DebugLog.debug("SysMessageLayer", "onCreateControl Entry!");
			// 没有指定背景图时清除activity的background
			if (!intent.hasExtra("ui_background_pictrue")) {
				activity.getWindow().setBackgroundDrawable(null);
			}
			// Closing the window finishes the host activity.
			messageWindow = new SystemMessageWindow(activity, new SystemMessageWindow.CloseListener() {
				@Override
				public void onClose() {
					DebugLog.debug("SysMessageLayer", "onWindowCloseClick Entry!");
					activity.finish();
				}
			}, landscape);
			activity.setContentView(messageWindow);
		}

		@Override
		public void onDestroyControl() {
			super.onDestroyControl();
			if (null != messageWindow) {
				messageWindow.release();
			}
		}

		@Override
		public void onPauseControl() {
			super.onPauseControl();
		}

		@Override
		public void onResumeControl() {
			super.onResumeControl();
		}

		@Override
		public void onWindowFocusChangedControl(boolean focus) {
			super.onWindowFocusChangedControl(focus);
			// Relies on messageWindow having been built in onCreateControl, which the host calls
			// before focus changes.
			sendNoNewMessageBroadcast();
		}
	}
    /**
     * 发送没有新的弹出消息广播，同时更新一次消息列表
     */
    private void sendNoNewMessageBroadcast(){
    	if(noNewMessageSent){
    		return;
    	}
    	messageWindow.restoreList();//恢复列表
    	// Reads the intent field here; from the next declaration on, the local broadcast Intent
    	// shadows it.
    	String msg = intent.getStringExtra("sysmsg_list_expand_msg");
    	messageWindow.setExpandMsg(msg);//消息列表展开注意提示语
        messageWindow.refreshList(); //刷新消息列表
        Intent intent = new Intent("action_no_new_system_message");
        intent.putExtra("packagename", activity.getPackageName());
        activity.sendBroadcast(intent);
        noNewMessageSent = true;
    }

	@Override
	public void run(ActivityHost act, Intent intent) {
		this.activity = (Activity) act;
		this.intent = intent;
		// An empty or null cookie counts as logged out: a toast is shown and the host finishes
		// before any window feature is requested.
		if(TextUtils.isEmpty(CurrentUser.getCookie())){
			ToastUtil.show(activity, "请登录后使用此功能", Toast.LENGTH_SHORT, Gravity.BOTTOM);
			activity.finish();
			return;
		}
		
		// 窗口没有标题
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 窗口有进度条
		activity.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// A null intent keeps landscape false.
		if(this.intent != null){
        	landscape = this.intent.getBooleanExtra("screen_orientation", false);
        }
        OrientationUtil.setOrientation(landscape, activity);
		try {
			Method method = activity.getClass().getDeclaredMethod("setActivityControl", ActivityHost.class);
			// A reflective failure is only logged, and the host is left without this control.
			method.invoke(activity, new SysMessageActivityControl(act));
		}
		catch (SecurityException e) {
			DebugLog.error("SysMessageLayer",e.toString());
		}
		catch (NoSuchMethodException e) {
			DebugLog.error("SysMessageLayer",e.toString());
		}
		catch (IllegalArgumentException e) {
			DebugLog.error("SysMessageLayer",e.toString());
		} catch (IllegalAccessException e) {
			DebugLog.error("SysMessageLayer",e.toString());
		} catch (InvocationTargetException e) {
			DebugLog.error("SysMessageLayer",e.toString());
		}
	}
}
