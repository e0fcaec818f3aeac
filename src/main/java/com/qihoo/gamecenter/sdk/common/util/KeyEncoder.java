package com.qihoo.gamecenter.sdk.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a request secret for the rkey field: RC4 under this project's fixed transport key. RC4 is
 * its own inverse, so encode also unwraps.
 */
public class KeyEncoder {
    private static final byte[] TRANSPORT_KEY = "selbera-rkey-2024".getBytes();

    public static byte[] encode(byte[] secret) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TRANSPORT_KEY, "RC4"));
            return cipher.doFinal(secret);
        } catch (Exception e) {
            return null;
        }
    }
}
