/*
 * Builds signed request URLs and holds the DES, MD5, hex and random-ID helpers they rely on.
 * buildSignedMap adds an "rkey" entry to params and signs params plus headers with buildSign. It
 * then DES-encrypts that signature together with postExtra through encryptParams and
 * Base64-encodes the result into the "signid". buildSignedUrl joins the query string and the
 * signid into one URL. Every DES call here uses the secret's bytes both as the key and as the IV.
 */
package com.qihoo.gamecenter.sdk.common.https.net;

import android.text.TextUtils;
import android.util.Base64;

import com.core.util.HashUtils;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.KeyEncoder;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 使用说明：
 * 
 * 构建带签名的URL：CryptoUtils.buildSignedUrl；
 *
 */
public class CryptoUtils {
	/**
	 * To build a signed and encrypted url.
	 * @param headers 参与签名但不加密。
	 * @param params 参与签名，最后生成url形式
	 * @param appSecret 用于签名和加密
	 *
	 * @return url
	 */
	public static String buildSignedUrl(String url, HashMap headers, HashMap params, HashMap postExtra, String appSecret) {
		// Returns an empty string unless the map has exactly two entries. A map returned by
		// buildSignedMap always holds exactly "url" and "signid", so in practice the signid is
		// appended.
		StringBuilder sb = new StringBuilder();
		HashMap map = buildSignedMap(url, headers, params, postExtra, appSecret);
		if (map != null && map.size() == 2) {
			String signedUrl = (String)map.get("url");
			String signId = (String)map.get("signid");
			sb.append(signedUrl);
			sb.append("&");
			sb.append(TextUtils.isEmpty(signId) ? "signid=" : "signid=" + URLEncoder.encode(signId));
		}
		
		return sb.toString();
	}
	
	/**
	 * To build a signed and encrypted url map with two keys: url and signId.
	 * @param headers 参与签名但不加密。
	 * @param params 参与签名，最后生成url形式
	 * @param appSecret 用于签名和加密
	 *
	 * @return url_map
	 */
	public static HashMap buildSignedMap(String url, HashMap headers, HashMap params, HashMap postExtra, String appSecret) {
		if (params == null) {
			params = new HashMap();
		}
		HashMap signedUrlMap = new HashMap();
		String postSign;
		// build signature with params and headers if any
		byte[] secretRc4 = KeyEncoder.encode(appSecret.getBytes());
		// When params was passed in, this writes into the caller's own map, so rkey is still there
		// after the call. It is signed and placed in the query string like any other parameter.
		params.put("rkey", new String(Base64.encode(secretRc4, 0)));
		// Headers are merged into a copy, so they affect the signature without reaching the query
		// string. On a duplicate key the header value wins because it is added last.
		if (headers != null && !headers.isEmpty()) {
			HashMap signMap = new HashMap();
			signMap.putAll(params);
			signMap.putAll(headers);
			postSign = buildSign(signMap);
		} else {
			postSign = buildSign(params);
		}
		
		HashMap signedParamMap = new HashMap();
		signedParamMap.put("sign", postSign);
		if (postExtra != null && !postExtra.isEmpty()) {
			signedParamMap.putAll(postExtra);
		}
		
		byte[] encryptPostParam = encryptParams(signedParamMap, appSecret);
		String signId = new String(Base64.encode(encryptPostParam, 0));

		StringBuilder sb = new StringBuilder();
		// The url is followed directly by the first parameter with no separator, so the caller's
		// url must already end in "?" or "&". Params always holds rkey here, so the query is never
		// empty.
		sb.append(url);
		
		if(params != null && params.size() > 0) {
			Iterator ite = params.entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry entry = (Map.Entry)ite.next();
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();
				if (!TextUtils.isEmpty(key)) {
					String keyValue = TextUtils.isEmpty(value) ? key + "=" : key + "=" + URLEncoder.encode(value);
					sb.append(keyValue);
				}
				if(ite.hasNext()) {
					sb.append("&");
				}
			}
		}
		
		signedUrlMap.put("url", sb.toString());
		signedUrlMap.put("signid", signId);

		return signedUrlMap;
	}

	/**
	 * Joins entries as key=value with "&" in HashMap iteration order, without URL encoding, and
	 * treats null values as "". Returns null whenever encryptDes fails.
	 */
	public static byte[] encryptParams(HashMap paramsHashMap, String encryptKey) {
		byte[] encryptParamByte = null;

		StringBuilder result = new StringBuilder();
		if(paramsHashMap != null && paramsHashMap.size() > 0) {
			Iterator ite = paramsHashMap.entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry entry = (Map.Entry)ite.next();
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();
				if (value == null) {
					value = "";
				}

				if (!TextUtils.isEmpty(key)) {
					String keyValue = key + "=" + value;
					result.append(keyValue);
				}
				if(ite.hasNext()) {
					result.append("&");
				}
			}
		}

		byte[] des_params_buff = null;
		String encryptParamStr = result.toString();
		encryptParamByte = encryptParamStr.getBytes();
		byte[] encryptKeyByte = encryptKey.getBytes();
		des_params_buff = encryptDes(encryptParamByte, encryptKeyByte);
		encryptParamByte = des_params_buff;

		return encryptParamByte;
	}
	
	public static byte[] encryptDes(byte[] data, byte[] key) {
        byte[] encryptData = null;
        if (data != null && data.length > 0) {
            try {
                // DES-CBC requires an 8-byte IV, so a key whose byte length is not 8 makes init
                // throw. Any failure, or empty input, yields null instead of an exception.
                IvParameterSpec zeroIv = new IvParameterSpec(key);
                SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, zeroIv);
                encryptData = cipher.doFinal(data);
            } catch (Throwable e) {
                e.printStackTrace();
                DebugLog.error("Utils", "encryptDES error: ", e);
            }
        }
        return encryptData;
    }
	
	public static byte[] decryptDes(byte[] data, byte[] key) {
        byte[] decryptData = null;
        if (data != null && data.length > 0) {
            try {
                IvParameterSpec zeroIv = new IvParameterSpec(key);
                SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, zeroIv);
                decryptData = cipher.doFinal(data);
            } catch (Throwable e) {
            }
        }
        return decryptData;
    }

	/**
	 * Concatenates each key with its value (no separator), sorts those strings, joins them and
	 * takes the MD5 through HashUtils. Sorting makes the result independent of HashMap order.
	 * Example: {b="2", a="1"} gives "b2" and "a1", which sort to "a1","b2" and are hashed as
	 * "a1b2". Entries with empty keys are dropped.
	 */
	public static String buildSign(HashMap params) {
		if (params == null) {
			params = new HashMap();
		}

		List<String> encodeStrList = new ArrayList<String>();
		Iterator ite = params.entrySet().iterator();
		while(ite.hasNext()) {
			Map.Entry entry = (Map.Entry)ite.next();
			String key = (String)entry.getKey();

			String value = (String)entry.getValue();
			value = (value == null) ? "" : value;
			if (!TextUtils.isEmpty(key)) {
				String keyValue = key + value;
				encodeStrList.add(keyValue);
			}
		}

		Collections.sort(encodeStrList);
		
		StringBuilder result = new StringBuilder();
		for (String appendStr: encodeStrList) {
			result.append(appendStr);
		}

		String keyValueStr = result.toString();
		
		String md5 = HashUtils.md5(keyValueStr);

		return md5;
	}

	/**
	 * Takes the first 8 of randomHex's 32 characters, or the first 8 digits of its timestamp
	 * fallback.
	 */
	public static String randomShortId() {
		return randomHex().substring(0, 8);
	}

	/**
	 * Generates random hex string. Similar to {@link #randomUuid()} but shorter.
	 */
	public static String randomHex() {
		// 16 random bytes become 32 uppercase hex characters. If SHA1PRNG is unavailable, the
		// current time in milliseconds is returned as decimal text instead.
		try {
			SecureRandom digest = SecureRandom.getInstance("SHA1PRNG");
			byte[] random = new byte[16]; // 128 bits
			digest.nextBytes(random);
			return toHex(random);
		} catch (NoSuchAlgorithmException e) {
			return Long.toString(System.currentTimeMillis());
		}
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xf0 before the unsigned shift stops negative bytes from
			// sign-extending: byte -89 (0xA7) gives index 10, then 7, which prints "A7".
			sb.append(HEX_DIGITS[(data[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Generates random UUIDs such as <code>abcd061b-1e21-45aa-b5fa-2799f04c2ac3</code>.
	 */
	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	public static String encrypt(String plain, String key) {
		byte[] enc = plain == null ? null : encryptDes(plain.getBytes(), key.getBytes());
		return enc == null ? null : new String(Base64.encode(enc, 0));
	}

	public static String decrypt(String content, String key) {
		return decryptBase64Des(content, key);
	}

	/**
	 * When decoding or decryption fails, the text is tried as JSON and returned in JSONObject's
	 * reformatted form; if that also fails, the input comes back unchanged. A null from decryptDes
	 * makes the String constructor throw, which also takes this path, so plain JSON responses pass
	 * through.
	 */
	public static String decryptBase64Des(String encryptTxt, String encryptKey) {
		String result;
		try {
			byte[] data = Base64.decode(encryptTxt, 0);
			byte[] key = encryptKey.getBytes();
			byte[] dec = decryptDes(data, key);
			result = new String(dec, "UTF-8"); 
		} catch (Exception ex) {
			try {
				JSONObject json = new JSONObject(encryptTxt);
				result = json.toString();
			} catch (Exception e) {
				result = encryptTxt;
			}
		}
		return result;
	}
}
