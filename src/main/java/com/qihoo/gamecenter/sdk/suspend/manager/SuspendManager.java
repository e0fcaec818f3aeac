/*
 * Shows a floating icon with a menu over the host activity, and drives it from a handler plus
 * several async callbacks. init stores the context and activity, starts a config fetch and a
 * background manifest check, and hides any earlier icon. It then preloads on a worker thread and
 * requests float info back on the calling thread. That callback builds the FloatWindow, posts show
 * message 1 and registers the login receiver, which also posts message 1 after a successful login.
 * showFloat waits three seconds, then loadMenuFromServer rebuilds the icon through
 * showGameUnionUi. destroy hides everything and sets the destroyed field, so callbacks still in
 * flight drop their results.
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.stat.StatEvents;
import com.qihoo.gamecenter.sdk.common.stat.EventReporter;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginState;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinListPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinManager;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinPoller;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinStatusPoller;
import com.qihoo.gamecenter.sdk.support.utils.OrientationUtil;
import com.qihoo.gamecenter.sdk.suspend.data.cache.Preloader;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatInfoRequest;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatWindow;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatWindowManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatIconManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatMenuCallback;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.menu.IconMenuItem;
import com.qihoo.gamecenter.sdk.suspend.message.MessageStore;
import com.qihoo.gamecenter.sdk.suspend.personal.PersonalManager;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SuspendManager {
    private static Set pendingPackages = new HashSet();
    private static Set knownPackages = new HashSet();
    /**
     * Singleton slot; destroy nulls it, so the next getInstance builds a fresh object with new
     * instance fields while the static flags below keep their values.
     */
    private static SuspendManager instance = null;
    /**
     * Set by showFloat and cleared by hideGameUnionUi; showGameUnionUi draws nothing while it is
     * false.
     */
    private static boolean gameUnionVisible = false;
    /**
     * While true, showFloat returns before touching any state; reloadMenuConf does not check it.
     */
    private static boolean runGameHidden = false;
    /**
     * Holds the list passed to the last menu callback; hideGameUnionUi empties that same list
     * object and then drops the reference.
     */
    private static List gameUnionMenuItems = null;
    /**
     * True from the moment showFloat schedules the delayed load until that load runs; show
     * requests arriving in between only set the visible flag.
     */
    private static boolean floatPending = false;

    private SuspendManager() {
    }

    /**
     * Lazily creates the object; messageHandler is built during construction, so the thread making
     * the first call decides which looper runs the messages.
     */
    public static SuspendManager getInstance() {
        if (instance == null) {
            instance = new SuspendManager();
        }
        return instance;
    }


    /**
     * Stays null until init receives a non-null context; most methods return early or return an
     * empty package name while it is null.
     */
    private Context appContext = null;
    private Activity activity = null;


    /**
     * The context argument is unused; the icon is re-shown through the same handler path as init,
     * then the saved orientation is restored.
     */
    private void onLoginSuccess(Context context) {
        DebugLog.log("QAppCheck", "loginSuccess");
        sendShowFloatMessage();
        OrientationUtil.restore();
    }


    /**
     * Dispatches on what: 1 shows the float, 2 hides it, 3 reloads the menu and 4 goes to
     * hideUiWithRunGame; obj must be a FloatRequest for 1, 3 and 4.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 1:
                        DebugLog.log("QAppCheck", "receive  ON_SHOW_FLOAT_MSG");
                        showFloat((FloatRequest) message.obj);
                        break;
                    case 2:
                        DebugLog.log("QAppCheck", "ON_HIDE_FLOAT_MSG");
                        hideGameUnionUi();
                        break;
                    case 3:
                        DebugLog.log("QAppCheck", "RELOAD_FLOAT_MENU_ITEM_CONF");
                        reloadMenuConf((FloatRequest) message.obj);
                        break;
                    case 4:
                        DebugLog.log("QAppCheck", "HIDE_UI_WITH_RUN_GAME");
                        hideUiWithRunGame((FloatRequest) message.obj);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.log("QAppCheck", "ex: " + e.toString());
            } catch (Error e) {
                e.printStackTrace();
                DebugLog.log("QAppCheck", "err: " + e.toString());
            }
        }
    };

    private void hideUiWithRunGame(FloatRequest request) {
    }


    /**
     * Set from the menu callback and passed to the icon and to event reports; it is null until the
     * first menu load.
     */
    private FloatInfoRequest.FloatInfo floatInfo = null;
    /**
     * Created only in the float-info callback in init, and handed to FloatIconManager when the
     * icon is shown.
     */
    private FloatWindow floatWindow = null;
    private List extraItems = null;
    private boolean enabled = true;


    /**
     * Becomes true once the delayed menu load has run; init resets it to false.
     */
    private boolean shownAfterDelay = false;

    /**
     * Two show messages one second apart: the first sets floatPending and schedules a load; the
     * second sets the visible flag and returns; three seconds after the first, a single
     * loadMenuFromServer runs.
     */
    private void showFloat(final FloatRequest request) {
        if (appContext == null || request == null)
            return;

        if (isRunGameHidden()) {
            return;
        }

        // The flag is set before the debounce check. If message 2 clears it during the
        // three-second wait, the load still runs, but showGameUnionUi finds the flag false and
        // draws nothing.
        gameUnionVisible = true;

        if (floatPending)
            return;
        floatPending = true;


        // Posted on messageHandler, so the load and the flag resets run on that handler's looper
        // thread.
        this.messageHandler.postDelayed(new Runnable() {
            public void run() {
                loadMenuFromServer(request);
                floatPending = false;
                shownAfterDelay = true;
            }
        }, 3000L);
    }

    /**
     * Unlike showFloat, this runs at once and ignores the run-game-hidden flag and the pending
     * debounce.
     */
    private void reloadMenuConf(FloatRequest request) {
        if (appContext == null)
            return;
        loadMenuFromServer(request);
    }

    private void resetState() {
    }


    /**
     * Builds message 1 with the current time in milliseconds as the request timestamp; without a
     * context the package name is an empty string.
     */
    private void sendShowFloatMessage() {
        Message message = new Message();
        message.what = 1;
        String id = "" + System.currentTimeMillis();
        FloatRequest request = new FloatRequest();
        request.setPackageName(getCurrentPackageName());
        request.setTimestamp(id);
        message.obj = request;
        this.messageHandler.sendMessage(message);
    }

    //匿名广播接受者，接受登陆成功的广播
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no packagename extra, or an empty one, is accepted; a non-empty
            // name that differs from this app, ignoring case, is dropped.
            if (intent == null) return;
            boolean isSucc = intent.getBooleanExtra("login_success", false);
            String send_apk_pname = intent.getStringExtra("packagename");

            DebugLog.debug("QAppCheck", "   sender  pkg:" + send_apk_pname);

            if (!TextUtils.isEmpty(send_apk_pname) && !send_apk_pname.equalsIgnoreCase(SuspendManager.getInstance().getCurrentPackageName())) {
                DebugLog.debug("QAppCheck", "broadcast sender pname is not this app's . sender  pkg:"
                        , send_apk_pname, " , curPkg:" + SuspendManager.getInstance().getCurrentPackageName());
                return;
            }
            String token = LoginState.getToken();

            // The icon is re-shown only when the success extra is true and a login token is
            // present.
            if (isSucc && !TextUtils.isEmpty(token)) {
                onLoginSuccess(context);
            }

            DebugLog.log("logout_from_apk", "收到receive start:isSucc" + isSucc);

            // Plugins are told about every accepted broadcast, including failures and cases where
            // the icon was not re-shown.
            ApkPluggingManager.getInstance().notifyAllWorkPluginLoginStatusChange(isSucc);
        }
    };

    /**
     * Must run on a thread with a Looper, because it builds Handlers with the no-argument
     * constructor. A null context or activity keeps the one stored by an earlier call.
     */
    public void init(final Context context, Activity activity) {
        DebugLog.log("QAppCheck", " come to QAppCheck init().");

        if (context != null) {
            this.appContext = context;
        }

        if (activity != null){
            this.activity =  activity;
        }

        // This allows init after destroy(). The static flags (floatPending, runGameHidden) are
        // not reset here.
        destroyed = false;
        shownAfterDelay = false;

        // Called after appContext is assigned because fetchCommonConfig returns at once while it
        // is null.
        fetchCommonConfig();

        // Runs on its own thread; if appContext is still null there, the resulting exception is
        // caught and logged, and no toast is shown.
        checkManifestConfig();
        FloatIconManager.get(this.activity);
        // Clears any icon and menu left from an earlier session before the async chain starts.
        hideGameUnionUi();

        // Captures the calling thread's looper so the float-info request is issued back on that
        // thread after the preload finishes on the worker.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Preloader.preload(appContext);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FloatInfoRequest.request(context, new FloatInfoRequest.FloatInfoCallback() {
                            @Override
                            public void onResult(FloatInfoRequest.FloatInfo floatinfo) {
                                DebugLog.log("QAppCheck", "---------------------------4------------------ FloatInfoRequest.asyncHandle:" +
                                        destroyed + "   [FloatInfos:" + (floatinfo != null ? floatinfo.items.size() : "null") + "]");
                                // If destroy ran while the request was in flight, the result is
                                // dropped, and neither the window nor the receiver is set up.
                                if (destroyed)
                                    return;
                                FloatWindowManager.getInstance().setFloatInfo(floatinfo);
                                floatWindow = new FloatWindow(appContext);
                                sendShowFloatMessage();
                                // The receiver is registered only here, after float info arrives,
                                // and destroy unregisters it.
                                PersonalManager.register(appContext, loginReceiver);
                            }
                        });
                    }
                });
            }
        }).start();

        DebugLog.log("QAppCheck", "---------  init  end -------------.");
    }

    /**
     * Destroys the current icon before loading, so the old icon is gone while the request is
     * pending; the callback then stores the items and info and calls showGameUnionUi.
     */
    public void loadMenuFromServer(FloatRequest request) {
        DebugLog.log("QAppCheck", "loadConfFromServer destroyAndHide");
        FloatIconManager.get(this.activity).destroy();
        FloatWindowManager.getInstance().loadMenu(this.appContext, request, new FloatMenuCallback() {

            @Override
            public void onMenuConfReady(List menuItems, FloatRequest request,
                                        FloatInfoRequest.FloatInfo fi) {
                if (destroyed)
                    return;
                DebugLog.log("QAppCheck", "loadConfFromServer onMenuConfReady");
                gameUnionMenuItems = menuItems;

                floatInfo = fi;

                showGameUnionUi(request);
            }
        });
    }

    /**
     * Does nothing until init has received an activity.
     */
    public void updateFloatIconText(String text) {
        if (activity != null){
            FloatIconManager.get(this.activity).setText(text);
        }
    }

    public void setExtraItems(List extraItems) {
        this.extraItems = extraItems;
    }

    /**
     * Affects only later showFloat calls; an icon already on screen is not hidden.
     */
    public void setRunGameHidden(boolean runGameHidden) {
        SuspendManager.runGameHidden = runGameHidden;
    }

    // Components of the old suspend SDK must not be declared in the manifest; if one is, a toast is shown and the app is crashed.
    public void checkManifestConfig() {
        // Created on the calling thread so the toast and the crash are posted back to it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorInfo = "";
                try {
                    PackageManager pm = appContext.getPackageManager();
                    if (pm != null) {
                        // Services, activities and receivers are fetched in a single package
                        // query.
                        PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SERVICES | PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
                        if (packageInfo != null) {
                            ServiceInfo[] serviceInfoArray = packageInfo.services;
                            ActivityInfo[] activityInfoArray = packageInfo.activities;
                            ActivityInfo[] receiverInfoArray = packageInfo.receivers;
                            // Each loop stops at its first match, and later component kinds are
                            // scanned only while errorInfo is still empty, so at most one
                            // component is named.
                            if (serviceInfoArray != null && serviceInfoArray.length > 0) {
                                for (ServiceInfo serviceInfo : serviceInfoArray) {
                                    if (serviceInfo != null) {
                                        if ("com.qihoo.gamecenter.sdk.suspend.remote.QRemoteService".equals(serviceInfo.name)) {
                                            errorInfo = "检测到com.qihoo.gamecenter.sdk.suspend.remote.QRemoteService！";
                                            break;
                                        } else if ("com.qihoo.gamecenter.sdk.suspend.local.QLocalService".equals(serviceInfo.name)) {
                                            errorInfo = "检测到com.qihoo.gamecenter.sdk.suspend.local.QLocalService！";
                                            break;
                                        }
                                    }
                                }
                            }
                            if (TextUtils.isEmpty(errorInfo) && activityInfoArray != null && activityInfoArray.length > 0) {
                                for (ActivityInfo activityInfo : activityInfoArray) {
                                    if (activityInfo != null) {
                                        if ("com.qihoo.gamecenter.sdk.suspend.personal.PersonalActivity".equals(activityInfo.name)) {
                                            errorInfo = "检测到com.qihoo.gamecenter.sdk.suspend.personal.PersonalActivity！";
                                            break;
                                        }
                                    }
                                }
                            }
                            if (TextUtils.isEmpty(errorInfo) && receiverInfoArray != null && receiverInfoArray.length > 0) {
                                for (ActivityInfo receiverInfo : receiverInfoArray) {
                                    if (receiverInfo != null) {
                                        if ("com.qihoo.gamecenter.sdk.suspend.local.QBootReceiver".equals(receiverInfo.name)) {
                                            errorInfo = "检测到com.qihoo.gamecenter.sdk.suspend.local.QBootReceiver！";
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    DebugLog.error("QAppCheck", "checkManifestCfg error!", e.getLocalizedMessage());
                }
                // The message names the detected component and then lists all four components that
                // must be removed.
                if (!TextUtils.isEmpty(errorInfo)) {
                    showErrorThenCrash(handler, "SDK配置错误：" + errorInfo + "\n需要去掉Manifest中如下组件的相关配置：\n" +
                            "com.qihoo.gamecenter.sdk.suspend.remote.QRemoteService\n" +
                            "com.qihoo.gamecenter.sdk.suspend.local.QLocalService\n" +
                            "com.qihoo.gamecenter.sdk.suspend.personal.PersonalActivity\n" +
                            "com.qihoo.gamecenter.sdk.suspend.local.QBootReceiver");
                }
            }
        }).start();
    }

    /**
     * The toast is posted first; two seconds later a RuntimeException is thrown from a second
     * posted runnable on the same handler thread, which gives the toast time to appear.
     */
    private void showErrorThenCrash(final Handler handler, final String errorInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(appContext, errorInfo, Toast.LENGTH_LONG);
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                throw new RuntimeException(errorInfo);
                            }
                        }, 2000L);
            }
        });
    }

    /**
     * Draws only while the visible flag is set and the last menu load returned at least one item;
     * both early checks read the same static flag.
     */
    public void showGameUnionUi(FloatRequest request) {
        DebugLog.log("QAppCheck", "showGameUnionUi");
        if (!isGameUnionShowing())
            return;
        if (!isFloatShowing())
            return;

        if (appContext == null || gameUnionMenuItems == null
                || gameUnionMenuItems.size() <= 0) {
            return;
        }
        // An extra item flagged showMore is passed alongside the menu items.
        IconMenuItem more = new IconMenuItem();
        more.title = "更多";
        more.showMore = true;
        try {
            // Any Throwable from showing the icon ends in a toast. The event reports come after
            // the show call inside the try block, so they are skipped when the show fails.
            FloatIconManager.get(this.activity).show(gameUnionMenuItems, more,floatWindow, this.floatInfo);
            if (appContext != null) {
                HashMap map = new HashMap();
                // The icon URL is reported as an empty string when no float info has arrived.
                map.put("iconurl", floatInfo != null ? floatInfo.iconUrl : "");
                EventReporter.report(appContext,
                        "360sdk_support_base_floaticon_show", map);

                EventReporter.report(appContext, StatEvents.FLOAT_ICON_SHOW, map);
                HashMap data = new HashMap();
                data.put("from", "base_icon");
                // This report uses the activity rather than appContext as its context.
                EventReporter.report(this.activity, "360sdk_support_floaticon_show_total", data);

            }
        } catch (Throwable even) {
            ToastUtil.show(appContext, "由于activity初始化未完成，导致浮窗无法显示!");
            return;
        }

    }

    /**
     * Ignored until init has received an activity.
     */
    public void setFloatIconVisible(boolean visibility) {
        if(activity == null){
            return;
        }

        FloatIconManager.get(this.activity).setVisible(visibility);
    }

    /**
     * Returns the same value as getCurrentPackageName: the context's package name, or an empty
     * string.
     */
    public String getAppPackageName() {
        return appContext != null ? appContext.getPackageName() : "";
    }

    public List getExtraItems() {
        return extraItems;
    }

    public FloatInfoRequest.FloatInfo getFloatInfo() {
        return floatInfo;
    }

    public String getCurrentPackageName() {
        if (appContext == null)
            return "";
        return appContext.getPackageName();
    }

    /**
     * The callback checks appContext again and stores the message only when the loaded config
     * carries a non-empty one.
     */
    protected void fetchCommonConfig() {
        if (appContext == null)
            return;

        MenuConfigLoader.load(appContext, new MenuConfigLoader.Callback() {
            @Override
            public void onLoaded(MenuConfigLoader.MenuConfig menuConfig) {
                if (appContext == null) {
                    return;
                }
                if (menuConfig != null && !TextUtils.isEmpty(menuConfig.message)) {
                    MessageStore.save(appContext, menuConfig.message);
                }
            }
        });
    }

    /**
     * Builds the same kind of request as sendShowFloatMessage but calls reloadMenuConf directly on
     * the caller's thread, skipping the handler, the hidden flag and the delay.
     */
    public void reloadFloatMenu() {
        String id = "" + System.currentTimeMillis();
        FloatRequest request = new FloatRequest();
        request.setPackageName(getCurrentPackageName());
        request.setTimestamp(id);
        reloadMenuConf(request);
    }

    /**
     * Reads the same flag as isGameUnionShowing.
     */
    public boolean isFloatShowing() {
        return isGameUnionShowing();
    }

    public boolean isGameUnionShowing() {
        return gameUnionVisible;
    }

    public boolean isRunGameHidden() {
        return runGameHidden;
    }

    /**
     * An instance field, unlike the static flags: destroy sets it and init clears it, and the
     * float-info and menu callbacks check it before changing any state.
     */
    boolean destroyed = false;

    /**
     * Order matters: UI is hidden and the receiver unregistered while appContext is still set. The
     * singleton slot is cleared before destroyed is set, so this object's pending callbacks still
     * see the flag. The status poller is paused, while the other bulletin pollers are stopped.
     */
    public void destroy() {
        hideGameUnionUi();
        resetState();
        if (appContext != null) {
            PersonalManager.unregister(appContext, loginReceiver);
        }
        instance = null;

        destroyed = true;
        BulletinPoller.getInstance().stop();
        BulletinListPoller.getInstance().stop();
        BulletinStatusPoller.getInstance().setPaused(true);
        BulletinManager.getInstance().stop();
        // Tell the plugin host that the SDK is being destroyed
        if (ApkPluggingManager.getInstance().isPluginCanWork()) {
            ApkPluggingManager.getInstance().doPluggingCommand(1, 31, 19, null);
        }
    }

    /**
     * Reached from init, destroy and message 2. It clears the visible flag and the menu list, and
     * it destroys the icon only when an activity is known.
     */
    public void hideGameUnionUi() {
        gameUnionVisible = false;
        if (gameUnionMenuItems != null) {
            gameUnionMenuItems.clear();
        }
        gameUnionMenuItems = null;
        DebugLog.log("QAppCheck", "onMsgHideGameUnionUi destroyAndHide");
        if(activity != null && FloatIconManager.get(this.activity)!=null) {
            FloatIconManager.get(this.activity).destroy();
        }
    }

}
