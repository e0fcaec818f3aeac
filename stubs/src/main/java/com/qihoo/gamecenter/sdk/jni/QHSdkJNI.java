// Stand-in for the vendor's native library slot com.qihoo.gamecenter.sdk.jni.QHSdkJNI (plain Java, no .so).
package com.qihoo.gamecenter.sdk.jni;

/**
 * Holds the encrypted login cookie string in memory for the life of the process.
 */
public class QHSdkJNI {
    private static volatile String data;

    public static void setData_So(String value) {
        data = value;
    }

    public static String getData_So() {
        return data;
    }
}
