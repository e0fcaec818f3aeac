/*
 * Encrypts a short string with RSA and PKCS#1 padding under the public key held as a Base64 X.509
 * string in encrypt, and returns Base64 text or null on any failure. loadPublicKey turns that
 * string into a key, and encrypt rebuilds a PublicKey from its encoding before use.
 */
package com.qihoo.request.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil
{
    public static String encrypt(String data_plain) {
        // Empty input returns null before the key is loaded.
        if (TextUtils.isEmpty(data_plain)) {
            return null;
        }

        String data_encrypted = null;
        try {
            String randomKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDYVdFA7AueC2diNT/RP+EksTpyv6JLJfT23c2O6TWY0IyLwjGe4VL48GPJhCQcbzzNbEbiMIjVSP0yOilosruoJaxBANLhsODZ5IfRAazGeXxe7rlIvFF8baXubmvL93HUFLvC7bcotE04pol15Aa1jfQzT6jpXZsoXuLPh+vzZwIDAQAB";

            RSAPublicKey publicKey = loadPublicKey(randomKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The loaded key is re-encoded and regenerated through a second KeyFactory; a null
            // from loadPublicKey makes getEncoded throw, and the catch turns that into a null
            // result.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey.getEncoded());
            PublicKey publicKey_base = keyFactory.generatePublic(keySpec);
            // PKCS#1 padding limits the plaintext to the modulus length minus 11 bytes, so longer
            // text makes doFinal throw and the method return null.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey_base);
            byte[] encontent_bytes = cipher.doFinal(data_plain.getBytes());
            if (encontent_bytes != null && encontent_bytes.length > 0) {
                // Base64.DEFAULT adds line breaks every 76 characters and a trailing newline to
                // the output.
                data_encrypted = new String(Base64.encode(encontent_bytes, Base64.DEFAULT));
            }
        } catch (Exception e) {
            data_encrypted = null;
        }
        return data_encrypted;
    }


    private static RSAPublicKey loadPublicKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        java.security.interfaces.RSAPublicKey of;
        // Malformed Base64 throws IllegalArgumentException, which is not declared here but is
        // caught in encrypt as an Exception.
        byte[] keybyte = Base64.decode(key, Base64.DEFAULT);
        if(keybyte != null && keybyte.length > 0){
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keybyte);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The cast holds because an RSA KeyFactory builds RSA public keys from an X.509 spec.
            of = (java.security.interfaces.RSAPublicKey) keyFactory.generatePublic(keySpec);
        }else{
            of = null;
        }
        return of;
    }
}
