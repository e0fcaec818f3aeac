/*
 * Maps function codes to what serves them: LAUNCHERS to factories of screen launchers for
 * ContainerActivity, and TASKS to factories of screenless work built from a Context. Both tables
 * are filled once in the static block, and each lookup builds a new object. A code sits in only
 * one table, so getLauncher returns null for a task code and getTask returns null for a screen
 * code; ContainerActivity then reports a task code as unknown.
 */
package com.qihoo.gamecenter.sdk.common;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.login.plugin.realname.AntiAddictionLauncher;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.login.plugin.realname.RealNameLauncher;
import com.qihoo.gamecenter.sdk.pay.modules.AccountSettingModule;
import com.qihoo.gamecenter.sdk.pay.modules.AlipaySignControl;
import com.qihoo.gamecenter.sdk.support.launcher.BbsLauncher;
import com.qihoo.gamecenter.sdk.support.launcher.PrefetchLauncher;
import com.qihoo.gamecenter.sdk.support.launcher.QuitLauncher;
import com.qihoo.gamecenter.sdk.support.launcher.SysMessageLauncher;
import com.qihoo.gamecenter.sdk.support.launcher.WebPageLauncher;
import com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo.BindSinaWeiboLayer;
import com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo.CheckBindSinaWeiboTask;
import com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo.SinaWeiboShareTask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The screens of the container activity, by the "function_code" of its intent.
 */
public class Dispatcher {

    /** Fills the container activity for one function code. */
    public interface ActivityLauncher {
        /**
         * ContainerActivity passes itself as host during its onCreate, before any content; run may
         * call setActivityControl on it.
         */
        void run(ActivityHost host, Intent intent);
    }

    /** Work without a screen. Implementers override one of the two names. */
    public interface PrefetchCallback {
        /**
         * Each default calls the other, so an implementer that overrides neither loops until
         * StackOverflowError; overriding one breaks the cycle, and either name then works.
         */
        default void execute(Context context, Intent intent, IDispatcherCallback callback) {
            start(context, intent, callback);
        }

        default void start(Context context, Intent intent, IDispatcherCallback callback) {
            execute(context, intent, callback);
        }
    }

    public static final int FUNCTION_QUIT = 2080;
    public static final int FUNCTION_ACCOUNT_SETTING = 2090;
    public static final int FUNCTION_ALIPAY_SIGN = 2091;
    public static final int FUNCTION_SYSTEM_MESSAGE = 2081;
    public static final int FUNCTION_PREFETCH = 2082;
    public static final int FUNCTION_CHECK_BIND_SINA_WEIBO = 2083;
    public static final int FUNCTION_SINA_WEIBO_SHARE = 2084;

    private static final Map<Integer, Function<Context, PrefetchCallback>> TASKS = new HashMap<Integer, Function<Context, PrefetchCallback>>();
    private static final Map<Integer, Supplier<ActivityLauncher>> LAUNCHERS = new HashMap<Integer, Supplier<ActivityLauncher>>();

    static {
        LAUNCHERS.put(FUNCTION_QUIT, QuitLauncher::new);
        LAUNCHERS.put(263, WebPageLauncher::new);
        LAUNCHERS.put(2049, BbsLauncher::new);
        LAUNCHERS.put(2071, BindSinaWeiboLayer::new);
        LAUNCHERS.put(FUNCTION_SYSTEM_MESSAGE, SysMessageLauncher::new);
        LAUNCHERS.put(260, RealNameLauncher::new);
        LAUNCHERS.put(2052, AntiAddictionLauncher::new);
        LAUNCHERS.put(FUNCTION_ACCOUNT_SETTING, AccountSettingModule::new);
        // The cast holds only when the host is a ContainerActivity, as it is when
        // ContainerActivity runs its launcher; that activity's onCreate then creates the control.
        LAUNCHERS.put(FUNCTION_ALIPAY_SIGN, () -> (host, intent) ->
                ((ContainerActivity) host).setActivityControl(new AlipaySignControl(host, intent)));
        // The context is not passed to PrefetchLauncher; the two Weibo tasks take it in their
        // constructors.
        TASKS.put(FUNCTION_PREFETCH, context -> new PrefetchLauncher());
        TASKS.put(FUNCTION_CHECK_BIND_SINA_WEIBO, CheckBindSinaWeiboTask::new);
        TASKS.put(FUNCTION_SINA_WEIBO_SHARE, SinaWeiboShareTask::new);
    }

    /** A new task (work without a screen) for the code, or null when the code has a screen or none. */
    public static PrefetchCallback getTask(int functionCode, Context context) {
        // For example, FUNCTION_PREFETCH gives a new PrefetchLauncher, and FUNCTION_QUIT gives
        // null.
        Function<Context, PrefetchCallback> task = TASKS.get(functionCode);
        return task == null ? null : task.apply(context);
    }

    /** A new launcher for the code, or null for an unknown code. */
    public static ActivityLauncher getLauncher(int functionCode) {
        // For example, FUNCTION_QUIT gives a new QuitLauncher; a code in neither table gives null.
        Supplier<ActivityLauncher> launcher = LAUNCHERS.get(functionCode);
        return launcher == null ? null : launcher.get();
    }
}
