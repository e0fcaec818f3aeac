/*
 * Encrypts and decrypts strings with DES/CBC/PKCS5Padding, carrying the ciphertext as Base64 text,
 * and generates keys of the length these methods need. The bytes of the key string serve as both
 * the DES key and the IV, so encrypt and decrypt must be given the same key text. A failure in
 * either method returns null instead of throwing.
 */
package com.qihoo.request.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {

    /**
     * Six random bytes Base64-encode, with no padding or line breaks, to exactly 8 ASCII
     * characters, which matches the 8-byte IV that DES CBC needs from key.getBytes().
     */
    public static String randomKey() {
        byte[] random = new byte[6];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.NO_WRAP);
    }

    public static String encrypt(String encrStr, String key) {
        if (TextUtils.isEmpty(encrStr) || TextUtils.isEmpty(key)) {
            return null;
        }

        String encrypted = null;
        byte[] dataContent = encrStr.getBytes();
        byte[] keyContent = key.getBytes();
        if(dataContent != null && dataContent.length > 0 && keyContent != null && keyContent.length > 0){
            try {
                SecretKeySpec keySpec = null;
                IvParameterSpec iv = null;
                Cipher cipher = null;
                // DES CBC needs an 8-byte IV, so a key whose bytes are not exactly 8 long makes
                // init throw, and the catch leaves the result null.
                iv = new IvParameterSpec(keyContent);
                keySpec = new SecretKeySpec(keyContent, "DES");
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
                byte[] encontent = cipher.doFinal(dataContent);
                if (encontent != null && encontent.length > 0) {
                    // Base64.DEFAULT inserts a line break every 76 characters and ends the text
                    // with a newline; decrypt decodes with the same flag.
                    encrypted = new String(Base64.encode(encontent, Base64.DEFAULT));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return encrypted;
    }

    public static String decrypt(String decrStr, String key) {
        if (TextUtils.isEmpty(decrStr) || TextUtils.isEmpty(key)) {
            return null;
        }

        String result = null;
        try {
            // Invalid Base64, a wrong key or bad padding ends in the catch, and the method returns
            // null.
            byte[] dataContent = Base64.decode(decrStr, Base64.DEFAULT);
            if(dataContent != null && dataContent.length > 0){
                SecretKeySpec keySpec = null;
                IvParameterSpec iv = null;
                Cipher cipher = null;
                iv = new IvParameterSpec(key.getBytes());
                keySpec = new SecretKeySpec(key.getBytes(), "DES");
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
                byte[] decontent = cipher.doFinal(dataContent);
                if (decontent != null && decontent.length > 0) {
                    // The bytes become text in the platform default charset, the same charset
                    // getBytes uses in encrypt.
                    result = new String(decontent);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

}
