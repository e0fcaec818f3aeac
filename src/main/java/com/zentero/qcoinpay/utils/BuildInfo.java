/*
 * Holds the version string as a public, non-final static field that any code can read or reassign.
 */
package com.zentero.qcoinpay.utils;

public class BuildInfo {
    public static String version = "1.0.0";
}
