/*
 * Shows the quit-game view inside a host activity. run records the activity, the intent and a stat
 * parameter. It then installs QuitActivityControl on the host through a reflective
 * setActivityControl call and has GameExitHelper watch the activity. The host later calls
 * onCreateControl, which builds QuitView and reports the show event.
 */
package com.qihoo.gamecenter.sdk.support.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.support.exit.GameExitHelper;
import com.qihoo.gamecenter.sdk.support.quit.view.QuitView;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.stat.QHStatDo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class QuitLauncher implements Dispatcher.ActivityLauncher {
	private Activity activity;
	private Intent intent;
	/**
	 * Created once per launcher and reused, so each run overwrites activityId before
	 * onCreateControl reports it.
	 */
	private HashMap<String, String> statParams;


	private class QuitActivityControl extends BaseActivityControl {
		private QuitView quitView;
		public QuitActivityControl(ActivityHost host) {
			super(host);
		}
		@Override
		public void onBackPressedControl() {
			// Relies on onCreateControl having already built quitView. The quit is reported with
			// code 0 before the default back handling runs.
			quitView.onBack();
			quitView.reportQuit(activity, 0, "返回键/X关闭");
			
			super.onBackPressedControl();
		}
		
		@Override
		public void onCreateControl(Bundle savedInstanceState) {
			super.onCreateControl(savedInstanceState);
			// 没有指定背景图时清除activity的background
			if (!intent.hasExtra("ui_background_pictrue")) {
				activity.getWindow().setBackgroundDrawable(null);
			}
			quitView = new QuitView(activity, intent);
			quitView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// The show event goes to two channels: a QHStatDo event with no params, and
			// EventReporter with statParams.
			activity.setContentView(quitView);
			
			//统计
			QHStatDo.event("360sdk_quit_show", null); //外发统计事件
			
			//事件统计
			EventReporter.report(activity, "360sdk_quit_show", statParams);
		}
	}
	
	public QuitLauncher() {
		statParams = new HashMap<String, String>();
	}

	@Override
	public void run(ActivityHost act, Intent intent) {
		this.activity = (Activity) act;
		this.intent = intent;
		// 统计退出游戏有效曝光量
		statParams.put("activityId", PrefsUtil.getString(activity, "quit_show_activity_id"));
		// 设置退出view
		try {
			// A reflective failure is only logged; GameExitHelper still watches the activity
			// afterwards.
			Method method = activity.getClass().getDeclaredMethod("setActivityControl", ActivityHost.class);
			method.invoke(activity, (new QuitActivityControl(act)));
		} 
		catch (SecurityException e) {
			DebugLog.error("Quit",e.toString());
		}
		catch (NoSuchMethodException e) {
			DebugLog.error("Quit",e.toString());
		}
		catch (IllegalArgumentException e) {
			DebugLog.error("Quit",e.toString());
		} catch (IllegalAccessException e) {
			DebugLog.error("Quit",e.toString());
		} catch (InvocationTargetException e) {
			DebugLog.error("Quit",e.toString());
		}
		GameExitHelper.watch(this.activity);
	}
}
