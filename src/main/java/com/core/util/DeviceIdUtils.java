/*
 * Derives hashed device identifiers and reads package version codes. getImei hashes the telephony
 * device id with HashUtils.md5 and keeps the raw value in a static field. getStoredDeviceId hashes
 * the device id, the android_id setting and the ro.serialno property together. It saves the result
 * in default shared preferences under app_store_imei, so later calls reuse the stored value.
 */
package com.core.util;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceIdUtils {
    private static String cachedImei;
    private static String deviceImei = "appimei";

    /**
     * Returns -1 when the package is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            int i = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            return i;
        } catch (PackageManager.NameNotFoundException e) {
            if (DebugLog.isDebug())
                e.printStackTrace();

        }
        return -1;
    }


    //反射的情况，
    private static String getSerialNumber() {
        String serial = "";
        try {
            // Reads the system property through reflection on SystemProperties; any failure leaves
            // the empty string.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            serial = (String) systemProperties.getMethod("get", new Class[]{String.class}).invoke(systemProperties, new Object[]{"ro.serialno"});
        } catch (Exception e) {
        }
        return serial;
    }


    public static String getImei(Context context) {
        try {
            // "appimei" marks the value as unset. Once it is replaced by the lowercased device id
            // or "APP_DEFAULT_IMEI", later calls skip the telephony lookup. If the lookup throws,
            // the marker stays, its hash is returned, and the next call retries.
            if ("appimei".equals(deviceImei)) {
                String deviceId = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
                if (deviceId == null)
                    deviceImei = "APP_DEFAULT_IMEI";
                else
                    deviceImei = deviceId.toLowerCase();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return HashUtils.md5(deviceImei).toLowerCase();
    }

    public static String getStoredDeviceId(Context context) {
        try {
            cachedImei = PreferenceManager.getDefaultSharedPreferences(context).getString("app_store_imei", "");
            if (!TextUtils.isEmpty(cachedImei))
                return cachedImei;
            // A null device id is joined as the text "null". commit writes the preference
            // synchronously before returning.
            cachedImei = HashUtils.md5(((TelephonyManager) context.getSystemService("phone")).getDeviceId() + Settings.System.getString(context.getContentResolver(), "android_id") + getSerialNumber()).toLowerCase();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_store_imei", cachedImei).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cachedImei;
    }
}
