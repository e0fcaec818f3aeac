package com.qihoo.gamecenter.sdk.common.key;

import com.qihoo.request.crypto.RsaUtil;

/**
 * Wraps a per-request DES key with the vendor's RSA public key (RsaUtil) for the "k" field.
 */
public class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();

    public static KeyManager getInstance() {
        return INSTANCE;
    }

    public String encrypt(String key) {
        return RsaUtil.encrypt(key);
    }

    public String getKey(String secret) {
        return encrypt(secret);
    }
}
