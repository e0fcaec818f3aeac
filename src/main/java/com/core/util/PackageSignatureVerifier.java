/*
 * Decides whether an installed package carries a known signing certificate. It compares lowercased
 * MD5 hashes of the package's signatures with a caller list, or with a built-in default list.
 */
package com.core.util;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PackageSignatureVerifier {
    private static String TAG = "AndroidPermissionUtils";
    private static final ArrayList DEFAULT_SIGNATURES;

    static {
        DEFAULT_SIGNATURES = new ArrayList();
        // Stored lowercased because the check uses List.contains, which is case-sensitive.
        DEFAULT_SIGNATURES.add("3093DC0F7CE2079D807D78A798231E9B".toLowerCase());
        DEFAULT_SIGNATURES.add("CA45263BC938DA16EF1B069C95E61BA2".toLowerCase());
    }

    // Checks the package's signature hashes against the given list, or the default list when it is null.
    public static boolean isSignatureValid(String paramString, List paramList) {
        boolean flag = false;
        try {
            // 64 = PackageManager.GET_SIGNATURES
            PackageInfo packageInfo = AppContextHolder.getAppContext().getPackageManager().getPackageInfo(paramString, 64);
            if ((packageInfo != null) && (packageInfo.signatures != null)) {
                int i = 0;
                for (; ; ) {
                    if (i >= packageInfo.signatures.length) {
                        break;
                    }
                    // One matching signature is enough. A non-null list, even an empty one,
                    // replaces the defaults entirely, and its entries must be lowercase hex to
                    // match.
                    String signatureHash = HashUtils.md5(packageInfo.signatures[i].toByteArray()).toLowerCase();
                    if (paramList != null) {
                        if (paramList.contains(signatureHash)) {
                            return true;
                        }

                    } else if (DEFAULT_SIGNATURES.contains(signatureHash)) {
                        return true;
                    }
                    i += 1;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (DebugLog.isDebug()) {
                e.printStackTrace();
            }
        }

        // Returns false when the package is missing, has no signatures, or no hash matches.
        return flag;
    }

}
