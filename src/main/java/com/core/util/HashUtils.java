/*
 * Hashes strings (as UTF-8) or bytes with MD5 and writes the 16-byte digest as 32 lower-case hex
 * characters; hash gives the same digest under another name.
 */
package com.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The one hashing class: MD5 as lower-case hex.
 */
public class HashUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask undoes Java's sign extension: byte 0xA7 shifts to -6, and & 0xF gives
                // 10, so the pair is 'a' then '7'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0xF];
                out[i * 2 + 1] = HEX[digest[i] & 0xF];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Made unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The hash the SDK signs and ids with. */
    public static String hash(String text) {
        return md5(text);
    }
}
