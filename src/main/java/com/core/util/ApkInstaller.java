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

/**
 * Launches a package installer for an APK file. If the preferred installer activity cannot be
 * started, it falls back to other candidates.
 */
public class ApkInstaller {
    static String TAG = "ApkUtils";

    // Maps package name to activity class name for every activity that handles the intent.
    private static HashMap queryActivities(Context paramContext, Intent paramIntent) {
        HashMap localHashMap;
        localHashMap = new HashMap();
        PackageManager localPackageManager;
        localPackageManager = paramContext.getPackageManager();
        if (localPackageManager != null) {
            try {
                // A later activity from the same package overwrites an earlier one, so each
                // package keeps one activity. Any exception ends the scan, and what was collected
                // so far is returned.
                Iterator iterator = localPackageManager.queryIntentActivities(paramIntent, 0).iterator();
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
                    if (resolveInfo != null) {
                        if (resolveInfo.activityInfo != null) {
                            if (!TextUtils.isEmpty(resolveInfo.activityInfo.packageName)) {
                                if (!TextUtils.isEmpty(resolveInfo.activityInfo.name)) {
                                    localHashMap.put(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localHashMap;
    }

    /**
     * Starts for result only when the context is an Activity. Otherwise the request code is
     * ignored. Any Throwable is logged and gives false, so the caller can try the next candidate.
     */
    private static boolean startInstallerActivity(Context paramContext, Intent paramIntent, int paramInt) {
        boolean bool = true;
        try {
            boolean flag = paramContext instanceof Activity;
            if (flag) {
                ((Activity) paramContext).startActivityForResult(paramIntent, paramInt);
                return bool;
            } else {
                paramContext.startActivity(paramIntent);
            }
        } catch (Throwable e) {
            InstallLogger.log("INSTALL: startInstallerActivity exception = " + e.toString());
            InstallLogger.report(10016);

            return false;

        }

        return bool;
    }

    public static boolean install(Context paramContext, String paramString) {
        return installForResult(paramContext, paramString, 0);
    }

    /**
     * Returns false only when the file does not exist. Every later path returns true, so true does
     * not show that an installer was started.
     */
    public static boolean installForResult(Context paramContext, String paramString, int paramInt) {
        DebugLog.d(TAG, "install " + paramString);
        InstallLogger.log("INSTALL: apkFilePath = " + paramString);
        if (!FileUtils.fileExists(paramString)) {
            InstallLogger.log("INSTALL: apkFilePath pathFileExist = false");
            InstallLogger.report(10012);
            return false;
        }
        File localObject = new File(paramString);
        // Only files under the app's own base directory get mode 755, so other processes such as
        // the installer can read them.
        if (localObject.getAbsolutePath().startsWith(AppPaths.getBaseDir(paramContext))) {
            FileUtils.chmod(localObject, "755");
        }
        // An invalid archive is logged and reported. It throws only in debug builds; otherwise the
        // install still goes ahead.
        if (!isValidApk(paramString)) {
            InstallLogger.log("INSTALL: apkFilePath is invalid apk");
            InstallLogger.report(10015);
            ThreadAssert.assertConditionWithMessage(false, "ApkUtils install error" + paramString);
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse("file://" + paramString), "application/vnd.android.package-archive");

        int i;
        if ((paramContext instanceof Activity)) {
            i = 65536;
        } else {
            i = 268500992;
        }
        intent.setFlags(i);
        // The first attempt targets the stock installer component explicitly.
        intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
        if (!startInstallerActivity(paramContext, intent, paramInt)) {
            // The second attempt clears the component so that the system resolves the intent
            // implicitly.
            intent.setComponent(null);
            if (!startInstallerActivity(paramContext, intent, paramInt)) {
                // Fall back to any system app that can handle the install intent.
                Iterator iterator = queryActivities(paramContext, intent).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (entry != null) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)
                                && !key.equalsIgnoreCase("com.android.packageinstaller")) {
                            PackageInfo packageInfo = findPackageInfo(paramContext, key);
                            // Only system apps are tried, and the first one that starts
                            // successfully ends the search.
                            if ((packageInfo != null) && isSystemApp(packageInfo.applicationInfo)) {
                                intent.setClassName(key, value);
                                if (startInstallerActivity(paramContext, intent, paramInt)) {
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
     * A null info is never a system app. Otherwise the app needs FLAG_SYSTEM and a source path
     * that starts with neither listed prefix.
     */
    public static boolean isSystemApp(ApplicationInfo paramApplicationInfo) {
        if (paramApplicationInfo == null) {
            return false;
        }

        // 0x1 = ApplicationInfo.FLAG_SYSTEM
        if (((paramApplicationInfo.flags & 0x1) > 0) && (!paramApplicationInfo.publicSourceDir.startsWith("data/app")) && (!paramApplicationInfo.publicSourceDir.startsWith("/data/app"))) {
            return true;
        }

        return false;
    }

    /**
     * True only when the file exists and the package manager can parse it as an archive. Any
     * Throwable gives false.
     */
    public static boolean isValidApk(String paramString) {
        boolean bool = false;
        try {
            if ((FileUtils.fileExists(paramString)) && (AppContextHolder.getAppContext().getPackageManager().getPackageArchiveInfo(paramString, 16384) != null)) {
                bool = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return bool;
    }

    /**
     * Case-insensitive membership test over the items split from the first string. Null items are
     * skipped, and a null or empty split gives false.
     */
    public static boolean containsItem(String paramString1, String paramString2) {
        String[] arrayOfString = splitItems(paramString1);
        if ((arrayOfString != null) && (arrayOfString.length > 0)) {
            int i = 0;
            int j = arrayOfString.length;
            while (i < j) {
                String str = arrayOfString[i];
                if ((str != null) && (str.equalsIgnoreCase(paramString2))) {
                    return true;
                }
                i += 1;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the package is not installed or the lookup fails.
     */
    public static int getVersionCode(String paramString) {
        int i = -1;
        try {
            PackageInfo localPackageInfo = AppContextHolder.getAppContext().getPackageManager().getPackageInfo(paramString, 0);
            if (localPackageInfo != null) {
                i = localPackageInfo.versionCode;
            }
        } catch (Exception | Error localException) {
            localException.printStackTrace();
        }
        return i;
    }

    /**
     * Returns null when the package is not found or the context has no package manager.
     */
    public static PackageInfo getPackageInfo(Context paramContext, String paramString, int paramInt) {
        PackageInfo localObject = null;
        PackageManager localPackageManager = paramContext.getPackageManager();
        if (localPackageManager != null) {
            try {
                localObject = localPackageManager.getPackageInfo(paramString, paramInt);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return localObject;
    }

    /**
     * Falls back to the package name when the package is not found. Returns an empty string only
     * if the lookup returns null.
     */
    public static String getAppLabel(Context paramContext, String paramString) {
        CharSequence label = paramString;
        PackageManager localPackageManager = paramContext.getPackageManager();
        try {
            ApplicationInfo localPackage = localPackageManager.getApplicationInfo(paramString, 0);
            if (localPackage != null) {
                label = localPackageManager.getApplicationLabel(localPackage);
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

    public static boolean isInstalled(Context paramContext, String paramString) {
        PackageInfo packageInfo = getPackageInfo(paramContext, paramString, 0);
        return packageInfo != null;
    }

    public static PackageInfo findPackageInfo(Context paramContext, String paramString) {
        return getPackageInfo(paramContext, paramString, 0);
    }

    public static String[] splitItems(String paramString) {
        return SplitUtils.split(paramString);
    }
}
