/*
 * Installs an APK file by launching an install activity, alongside package-manager helpers.
 * installForResult checks that the file exists, opens up its file mode when it lies under the
 * app's base directory, and checks that it parses as an archive. It then builds a VIEW intent for
 * the file URI and tries three launch routes in order through startInstallerActivity: the stock
 * installer component, the implicit intent, and each system app that queryActivities reports.
 * Failures are logged and reported through InstallLogger. The other helpers wrap PackageManager
 * lookups and return null, -1 or false when a package is absent.
 */
package com.core.util;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.core.util.stat.InstallLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApkInstaller {
    static String TAG = "ApkUtils";

    // Maps package name to activity class name for every activity that handles the intent.
    private static HashMap queryActivities(Context context, Intent intent) {
        // The map is keyed by package name, so it keeps one activity per package: when a package
        // has several handlers, the last one seen overwrites the others. Entries with an empty
        // package or class name are skipped. An exception keeps whatever was collected before it.
        HashMap activities;
        activities = new HashMap();
        PackageManager packageManager;
        packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                Iterator iterator = packageManager.queryIntentActivities(intent, 0).iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
                    if (resolveInfo != null) {
                        if (resolveInfo.activityInfo != null) {
                            if (!TextUtils.isEmpty(resolveInfo.activityInfo.packageName)) {
                                if (!TextUtils.isEmpty(resolveInfo.activityInfo.name)) {
                                    activities.put(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return activities;
    }

    /**
     * Returns false only when starting throws, after the failure has been logged and reported. An
     * Activity context starts the intent for a result with requestCode. Any other context uses
     * startActivity and ignores requestCode.
     */
    private static boolean startInstallerActivity(Context context, Intent intent, int requestCode) {
        boolean bool = true;
        try {
            boolean flag = context instanceof Activity;
            if (flag) {
                ((Activity) context).startActivityForResult(intent, requestCode);
                return bool;
            } else {
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            InstallLogger.log("INSTALL: startInstallerActivity exception = " + e.toString());
            InstallLogger.report(10016);

            return false;

        }

        return bool;
    }

    public static boolean install(Context context, String apkPath) {
        return installForResult(context, apkPath, 0);
    }

    public static boolean installForResult(Context context, String apkPath, int requestCode) {
        DebugLog.d(TAG, "install " + apkPath);
        InstallLogger.log("INSTALL: apkFilePath = " + apkPath);
        // A missing file returns false before any intent is built.
        if (!FileUtils.fileExists(apkPath)) {
            InstallLogger.log("INSTALL: apkFilePath pathFileExist = false");
            InstallLogger.report(10012);
            return false;
        }
        File apkFile = new File(apkPath);
        // Mode 755 lets other users read the file. It is applied only to APKs under the app's own
        // base directory.
        if (apkFile.getAbsolutePath().startsWith(AppPaths.getBaseDir(context))) {
            FileUtils.chmod(apkFile, "755");
        }
        // An invalid archive trips the assertion, which throws only when DebugLog.isDebug() is
        // true; otherwise the install attempt carries on.
        if (!isValidApk(apkPath)) {
            InstallLogger.log("INSTALL: apkFilePath is invalid apk");
            InstallLogger.report(10015);
            ThreadAssert.assertConditionWithMessage(false, "ApkUtils install error" + apkPath);
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");

        // The flags depend on the context type, matching how startInstallerActivity launches the
        // intent: for a result from an Activity, or with plain startActivity otherwise.
        int i;
        if ((context instanceof Activity)) {
            i = 65536;
        } else {
            i = 268500992;
        }
        intent.setFlags(i);
        intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
        if (!startInstallerActivity(context, intent, requestCode)) {
            // Clearing the component makes the intent implicit, so the system resolves a handler
            // for the second attempt.
            intent.setComponent(null);
            if (!startInstallerActivity(context, intent, requestCode)) {
                // Fall back to any system app that can handle the install intent.
                Iterator iterator = queryActivities(context, intent).entrySet().iterator();
                // HashMap order is unspecified, so which system handler is tried first is not
                // fixed. The stock installer package is skipped because its explicit attempt has
                // already thrown by this point. The loop returns at the first handler that starts
                // without throwing.
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (entry != null) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)
                                && !key.equalsIgnoreCase("com.android.packageinstaller")) {
                            PackageInfo packageInfo = findPackageInfo(context, key);
                            if ((packageInfo != null) && isSystemApp(packageInfo.applicationInfo)) {
                                intent.setClassName(key, value);
                                if (startInstallerActivity(context, intent, requestCode)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return true;
            }
        }

        return true;
    }

    /**
     * True only when FLAG_SYSTEM is set and the public source path is outside data/app. A flagged
     * app whose APK sits under data/app therefore counts as non-system. A null info gives false.
     */
    public static boolean isSystemApp(ApplicationInfo appInfo) {
        if (appInfo == null) {
            return false;
        }

        // 0x1 = ApplicationInfo.FLAG_SYSTEM
        if (((appInfo.flags & 0x1) > 0) && (!appInfo.publicSourceDir.startsWith("data/app")) && (!appInfo.publicSourceDir.startsWith("/data/app"))) {
            return true;
        }

        return false;
    }

    /**
     * True when the file exists and the package manager parses it as an archive; any Throwable
     * gives false. It uses the holder's application context, not a caller's context.
     */
    public static boolean isValidApk(String apkPath) {
        boolean bool = false;
        try {
            if ((FileUtils.fileExists(apkPath)) && (AppContextHolder.getAppContext().getPackageManager().getPackageArchiveInfo(apkPath, 16384) != null)) {
                bool = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return bool;
    }

    /**
     * Splits items with SplitUtils and compares each part to item ignoring case. Null parts are
     * skipped, and a null or empty split gives false. For example, if the split yields "a" and
     * "B", the item "b" returns true.
     */
    public static boolean containsItem(String items, String item) {
        String[] parts = splitItems(items);
        if ((parts != null) && (parts.length > 0)) {
            int i = 0;
            int j = parts.length;
            while (i < j) {
                String part = parts[i];
                if ((part != null) && (part.equalsIgnoreCase(item))) {
                    return true;
                }
                i += 1;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the package is missing or any Exception or Error occurs during the lookup.
     */
    public static int getVersionCode(String packageName) {
        int i = -1;
        try {
            PackageInfo packageInfo = AppContextHolder.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                i = packageInfo.versionCode;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Returns null when the context has no package manager or the package is not installed; other
     * exceptions propagate.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                packageInfo = packageManager.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return packageInfo;
    }

    /**
     * Falls back to packageName when the package is not found. A null label becomes the empty
     * string.
     */
    public static String getAppLabel(Context context, String packageName) {
        CharSequence label = packageName;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                label = packageManager.getApplicationLabel(appInfo);
            } else {
                label = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (label != null) {
            return label.toString();
        } else {
            return "";
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName, 0);
        return packageInfo != null;
    }

    public static PackageInfo findPackageInfo(Context context, String packageName) {
        return getPackageInfo(context, packageName, 0);
    }

    public static String[] splitItems(String items) {
        return SplitUtils.split(items);
    }
}
