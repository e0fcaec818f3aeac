/*
 * Holds the SDK's version code as a single shared constant.
 */
package com.qihoo.gamecenter.sdk.common;

public class SDKVersion {

    public static final int SDK_NEW_VERSION_CODE = 698;
}
