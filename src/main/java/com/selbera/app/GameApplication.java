/*
 * Initializes analytics, the shared config, the Recharge library and Sdk when the application
 * starts, but only in the main process. isMainProcess looks up this process id among the running
 * processes and compares its name with the package name.
 */
package com.selbera.app;

import android.app.ActivityManager;
import android.content.Context;
import android.deamon.sdk.Sdk;

import com.df.recharge.Recharge;
import com.selbera.base.AnalyticsUtil;
import com.selbera.base.AppConfig;
import com.umeng.sdk.impl.BaseApplication;

import java.util.List;

public class GameApplication extends BaseApplication {

	private boolean isMainProcess() {
		int pid = android.os.Process.myPid();

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> ps = activityManager.getRunningAppProcesses();
		if (ps != null) {
			for (ActivityManager.RunningAppProcessInfo p : ps) {
				if (p.pid == pid) {
					return p.processName.equals("com.selbera.qctf.qihoo");
				}
			}
		}
		// Reached when the list is null or has no entry for this pid; onCreate then skips all
		// initialization.
		return false;
	}

	@Override
public void onCreate() {
		super.onCreate();
		if (!isMainProcess()) {
			return;
		}
		AnalyticsUtil.init(this);// 初始化友盟

		setConfig(AppConfig.getConfig());

		Recharge.get().init(this, AppConfig.getConfig());

		Sdk.init(this);
	}
}
