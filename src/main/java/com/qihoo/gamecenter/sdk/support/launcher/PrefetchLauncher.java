/*
 * Runs the post-login background work. It records the user's qid for statistics and starts the
 * prefetch flow with the dispatcher callback. It then refreshes features and system messages,
 * starts the bulletin and competition pollers when the plugin cannot host them, and initializes
 * third-party sharing.
 */
package com.qihoo.gamecenter.sdk.support.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinManager;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.MatchInfoPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.PrizeInfoPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.RankingPoller;
import com.qihoo.gamecenter.sdk.support.feature.FeatureManager;
import com.qihoo.gamecenter.sdk.support.prefetch.PrefetchFlow;
import com.qihoo.gamecenter.sdk.support.share3rd.Share3rdHelper;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.sdkplugging.host.ApkPluggingManager;
import com.qihoo.stat.QHStatDo;

public class PrefetchLauncher implements Dispatcher.PrefetchCallback {

	@Override
	public void execute(Context ct, Intent intent, IDispatcherCallback callback) {
		
		DebugLog.debug("Prefetch", "begin prefetch task... ");
		QHStatDo.set360Qid(CurrentUser.getQid(), "YOUR_STAT_APP_KEY");
        Configuration mConfiguration = ct.getResources().getConfiguration(); //获取设置的配置信息
		// Orientation is read from the context's current configuration, so it reflects the screen
		// at the moment of the call.
		boolean landscape = (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE); //横屏
		// 预加载
		PrefetchFlow.start(ct, CurrentUser.getQid(), landscape, callback);

		// Only PrefetchFlow receives the dispatcher callback; the steps from here on neither use
		// it nor signal it.
		FeatureManager.getInstance(ct.getApplicationContext()).update(true);

		// 拉取系统消息新消息提醒
		SystemMessageManager.getInstance(ct).fetchNewMessages();
		// This is the same version threshold of 900 that BbsLauncher uses to prefer the plugin web
		// view. Below it, or with no working plugin, polling runs in this process.
		if (!ApkPluggingManager.apkPluginIsWork()
				|| ApkPluggingManager.getInstance().getMainPluginV() < 900) {
			//公告轮询
			BulletinManager.getInstance().startPolling(true, "登陆后");
			CompetitionPoller.getInstance().startPolling(true);
			RankingPoller.getInstance().startPolling(true);
			MatchInfoPoller.getInstance().start();
			PrizeInfoPoller.getInstance().start();
		}
		new Share3rdHelper().init(ct);

		try {
			// Any exception from this call is discarded, so execute still completes.
			ApkPluggingManager.openShiMingZhiUi(intent);
		} catch (Exception e) {
		}
	}

}
