/*
 * Keeps HTTPS certificate bytes per host in one shared-preferences file and hands them back for
 * connections. saveCer writes a Base64 string under a host key, and getCer reads it back for the
 * same key. If that is missing, getCer falls back to the entry stored under "default", and then to
 * the byte array compiled into the class. shouldUpdateCer limits refreshes to one per 24 hours by
 * keeping the last check time in the same file, and the version getter and setter store a version
 * string there too. The object holds no per-instance state, so every caller sees the same
 * persisted data through the singleton.
 */
package com.qihoo.gamecenter.sdk.common.https;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;

/**
 * 获取根据下发指令更新到本地的证书配置
 */
public class CertConfigStore {

	/**
	 * Created eagerly when the class loads; the class keeps nothing in instance fields, so this
	 * object only gives callers a single entry point.
	 */
	private static CertConfigStore instance = new CertConfigStore();

	/**
	 * Returns the same instance on every call; no locking is needed because the field is assigned
	 * once during class initialization.
	 */
	public static CertConfigStore getInstance() {
		return instance;
	}

	/**
	 * The host string is itself the preference key, so getCer only finds this value when it is
	 * called with exactly the same string. Saving under the key "default" sets the fallback used
	 * by hosts that have no entry of their own. The value is stored as given and only
	 * Base64-decoded on read, so a malformed string is not detected here.
	 */
	public void saveCer(Context ctx, String host, String cerBase64) {
		PrefsUtil.putString(ctx, host, cerBase64, "qihoo_https_cer_pre");
	}
	
	/**
	 * Returns true at most once per 24-hour window and records the current time whenever it does.
	 * A stored time of 0, the value when nothing has been saved, always yields true. Example: last
	 * = 1,000,000 and now = 50,000,000 gives a gap of 49,000,000 ms, so it returns false; at now =
	 * 87,400,001 the gap exceeds 86,400,000 and it returns true. If the clock has moved back so
	 * that now is before last, the gap is negative and the method keeps returning false until 24
	 * hours past the stored time.
	 */
	public boolean shouldUpdateCer(Context context) {
	    DebugLog.debug(TAG, "check should execUpdate cer");
	    long last = PrefsUtil.getLong(context, "https_cer_update_ts", 0L, "qihoo_https_cer_pre");
        long now = System.currentTimeMillis();
        DebugLog.debug(TAG, "last: ", last, " now: ", now);
        // The product 24 * 60 * 60 * 1000 is computed in int as 86,400,000, well inside the int
        // range, and then widened to long for the comparison.
        if (last > 0 && now - last <= 24 * 60 * 60 * 1000) {
            return false;
        } else {
            // 直接更新时间，忽略可能执行更新失败的情况，下次时间到了再更新
            PrefsUtil.putLong(context, "https_cer_update_ts", now, "qihoo_https_cer_pre");
            DebugLog.debug(TAG, "update ts: ", now, " return true");
            return true;
        }
	}

	/**
	 * 根据不同url返回符合其要求的Ca证书，没有配置时使用默认证书。
	 */
	public byte[] getCer(Context ctx, String hostUrl) {
		// check https cer
		DebugLog.debug(TAG, "get cer for : ", hostUrl);
		// The lookup goes host entry, then the "default" entry, then the compiled-in array, and
		// each step runs only when the previous one gave nothing usable. A null or empty hostUrl
		// skips the host lookup and goes straight to "default".
		String cerBase64 = null;
		if (!TextUtils.isEmpty(hostUrl)) {
			cerBase64 = PrefsUtil.getString(ctx, hostUrl, "", "qihoo_https_cer_pre");
		}

		// An empty stored string counts as missing, so saving "" for a host makes that host use
		// the default entry.
		if (TextUtils.isEmpty(cerBase64)) {
			cerBase64 = PrefsUtil.getString(ctx, "default", "", "qihoo_https_cer_pre");
		}

		byte[] result = null;
		if (!TextUtils.isEmpty(cerBase64)) {
			// Base64.decode throws IllegalArgumentException on malformed input. Catching it leaves
			// result null, so a corrupt stored string falls through to the compiled-in array
			// instead of propagating an exception.
			try {
				byte[] encryptedCert = Base64.decode(cerBase64, 0);
				result = encryptedCert;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// A decode that yields zero bytes is treated like a missing entry. On this path the static
		// field itself is returned, so every fallback call hands out the same array object.
		if (result == null || result.length <= 0) {
			DebugLog.debug(TAG, "use default client hard code cer!");
			result = defaultCert;
		}

		return result;
	}
	
	/**
	 * Returns an empty string, not null, when no version has been saved.
	 */
	public String getCerVersion(Context ctx) {
	    return PrefsUtil.getString(ctx, "https_cer_ver", "", "qihoo_https_cer_pre");
	}

	public void setCerVersion(Context ctx, String version) {
	    // A null or empty version is ignored, so the previously saved version is kept.
	    if (TextUtils.isEmpty(version)) {
	        return;
	    }
	    
	    PrefsUtil.putString(ctx, "https_cer_ver", version, "qihoo_https_cer_pre");
	}

	/**
	 * Fallback returned by getCer only when neither the host entry nor the "default" entry decodes
	 * to a non-empty array. Its bytes are returned as they are; nothing in this class parses or
	 * checks them.
	 */
	private static final byte[] defaultCert = { 48, (byte) 130, 4, (byte) 243, 48, (byte) 130, 3, (byte) 219,
            (byte) 160, 3, 2, 1, 2, 2, 16, 21, (byte) 255, (byte) 246, 21, (byte) 156, (byte) 147, 125, (byte) 228, 60,
            (byte) 153, 46, (byte) 142, 61, (byte) 193, 54, (byte) 236, 48, 13, 6, 9, 42, (byte) 134, 72, (byte) 134,
            (byte) 247, 13, 1, 1, 5, 5, 0, 48, 79, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 67, 78, 49, 26, 48, 24, 6, 3,
            85, 4, 10, 19, 17, 87, 111, 83, 105, 103, 110, 32, 67, 65, 32, 76, 105, 109, 105, 116, 101, 100, 49, 36, 48,
            34, 6, 3, 85, 4, 3, 19, 27, 87, 111, 83, 105, 103, 110, 32, 67, 108, 97, 115, 115, 32, 51, 32, 79, 86, 32,
            83, 101, 114, 118, 101, 114, 32, 67, 65, 48, 30, 23, 13, 49, 53, 48, 51, 48, 50, 48, 52, 48, 51, 50, 48, 90,
            23, 13, 49, 54, 49, 50, 51, 49, 48, 52, 48, 51, 50, 48, 90, 48, 113, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2,
            67, 78, 49, 18, 48, 16, 6, 3, 85, 4, 8, 12, 9, (byte) 229, (byte) 140, (byte) 151, (byte) 228, (byte) 186,
            (byte) 172, (byte) 229, (byte) 184, (byte) 130, 49, 18, 48, 16, 6, 3, 85, 4, 7, 12, 9, (byte) 229,
            (byte) 140, (byte) 151, (byte) 228, (byte) 186, (byte) 172, (byte) 229, (byte) 184, (byte) 130, 49, 39, 48,
            37, 6, 3, 85, 4, 10, 12, 30, (byte) 229, (byte) 140, (byte) 151, (byte) 228, (byte) 186, (byte) 172,
            (byte) 229, (byte) 165, (byte) 135, (byte) 232, (byte) 153, (byte) 142, (byte) 231, (byte) 167, (byte) 145,
            (byte) 230, (byte) 138, (byte) 128, (byte) 230, (byte) 156, (byte) 137, (byte) 233, (byte) 153, (byte) 144,
            (byte) 229, (byte) 133, (byte) 172, (byte) 229, (byte) 143, (byte) 184, 49, 17, 48, 15, 6, 3, 85, 4, 3, 12,
            8, 42, 46, 51, 54, 48, 46, 99, 110, 48, (byte) 130, 1, 34, 48, 13, 6, 9, 42, (byte) 134, 72, (byte) 134,
            (byte) 247, 13, 1, 1, 1, 5, 0, 3, (byte) 130, 1, 15, 0, 48, (byte) 130, 1, 10, 2, (byte) 130, 1, 1, 0,
            (byte) 201, (byte) 252, 119, (byte) 201, 26, (byte) 145, 58, 91, (byte) 223, (byte) 218, 69, 86, 115,
            (byte) 231, (byte) 138, 17, 60, (byte) 153, 60, 110, (byte) 251, (byte) 231, 115, (byte) 199, (byte) 179,
            67, (byte) 133, (byte) 233, 25, (byte) 131, 33, 38, 24, 58, 83, (byte) 252, (byte) 245, 91, 71, 48,
            (byte) 148, (byte) 169, (byte) 207, (byte) 168, 124, 11, 23, (byte) 208, 17, 114, 2, (byte) 247, 38,
            (byte) 210, 72, (byte) 209, (byte) 163, 75, (byte) 225, 112, 51, (byte) 153, 71, 88, 36, 29, (byte) 188,
            52, (byte) 234, 27, 124, (byte) 179, (byte) 129, 52, (byte) 156, 1, 72, 125, 31, (byte) 193, 125, (byte) 173,
            (byte) 201, 84, (byte) 239, (byte) 208, (byte) 242, (byte) 190, (byte) 128, (byte) 157, (byte) 248, 75,
            (byte) 225, (byte) 247, (byte) 140, 122, (byte) 209, 110, 40, (byte) 158, (byte) 247, 41, 86, (byte) 168,
            (byte) 133, (byte) 239, 27, 93, (byte) 194, 53, (byte) 253, 6, (byte) 137, 3, 30, 121, 35, 27, (byte) 211,
            (byte) 149, 119, 43, (byte) 181, (byte) 215, (byte) 128, 47, 70, 113, (byte) 203, 107, 9, (byte) 173,
            (byte) 225, (byte) 212, 86, (byte) 143, 53, 40, (byte) 192, (byte) 243, (byte) 237, 37, 29, (byte) 145,
            (byte) 243, 52, 67, 54, 58, 122, 34, 52, 20, (byte) 225, 84, (byte) 225, 6, 91, 65, (byte) 193, 7, 111,
            (byte) 218, (byte) 187, (byte) 203, (byte) 190, 10, 116, (byte) 182, 1, (byte) 234, (byte) 173, 7, 55, 10,
            31, 93, (byte) 128, 6, (byte) 222, 122, 3, 2, (byte) 246, (byte) 172, (byte) 183, (byte) 216, 52, 37, 26,
            56, (byte) 246, 79, 115, 22, (byte) 147, 42, 51, (byte) 205, 8, (byte) 160, 124, 27, 54, 52, 85, 41,
            (byte) 195, 58, (byte) 144, (byte) 143, 63, (byte) 221, (byte) 254, 20, (byte) 131, 81, (byte) 138,
            (byte) 228, (byte) 174, (byte) 129, 106, (byte) 175, (byte) 160, 39, (byte) 149, (byte) 148, 19, 23, 124,
            (byte) 135, (byte) 221, (byte) 141, 95, (byte) 216, 59, 92, (byte) 172, (byte) 238, (byte) 249, (byte) 146,
            39, (byte) 146, (byte) 187, (byte) 245, (byte) 168, 19, (byte) 150, (byte) 252, 113, (byte) 197, 110, 0,
            76, (byte) 150, (byte) 153, 2, 3, 1, 0, 1, (byte) 163, (byte) 130, 1, (byte) 167, 48, (byte) 130, 1,
            (byte) 163, 48, 11, 6, 3, 85, 29, 15, 4, 4, 3, 2, 3, (byte) 168, 48, 29, 6, 3, 85, 29, 37, 4, 22, 48, 20,
            6, 8, 43, 6, 1, 5, 5, 7, 3, 2, 6, 8, 43, 6, 1, 5, 5, 7, 3, 1, 48, 9, 6, 3, 85, 29, 19, 4, 2, 48, 0, 48, 29,
            6, 3, 85, 29, 14, 4, 22, 4, 20, 40, 34, (byte) 194, (byte) 251, 77, (byte) 193, 97, (byte) 198, (byte) 219,
            0, 30, (byte) 204, 33, (byte) 228, 16, (byte) 211, (byte) 228, 8, 18, 5, 48, 31, 6, 3, 85, 29, 35, 4, 24,
            48, 22, (byte) 128, 20, 98, 46, (byte) 129, (byte) 217, (byte) 227, 66, 121, 20, (byte) 163, (byte) 205,
            (byte) 217, 84, (byte) 138, 110, (byte) 248, (byte) 222, (byte) 149, (byte) 170, (byte) 143, (byte) 152,
            48, 127, 6, 8, 43, 6, 1, 5, 5, 7, 1, 1, 4, 115, 48, 113, 48, 53, 6, 8, 43, 6, 1, 5, 5, 7, 48, 1,
            (byte) 134, 41, 104, 116, 116, 112, 58, 47, 47, 111, 99, 115, 112, 49, 46, 119, 111, 115, 105, 103, 110,
            46, 99, 111, 109, 47, 99, 108, 97, 115, 115, 51, 47, 115, 101, 114, 118, 101, 114, 47, 99, 97, 49, 48, 56,
            6, 8, 43, 6, 1, 5, 5, 7, 48, 2, (byte) 134, 44, 104, 116, 116, 112, 58, 47, 47, 97, 105, 97, 49, 46, 119,
            111, 115, 105, 103, 110, 46, 99, 111, 109, 47, 99, 108, 97, 115, 115, 51, 46, 115, 101, 114, 118, 101, 114,
            46, 99, 97, 49, 46, 99, 101, 114, 48, 57, 6, 3, 85, 29, 31, 4, 50, 48, 48, 48, 46, (byte) 160, 44,
            (byte) 160, 42, (byte) 134, 40, 104, 116, 116, 112, 58, 47, 47, 99, 114, 108, 115, 49, 46, 119, 111, 115,
            105, 103, 110, 46, 99, 111, 109, 47, 99, 97, 49, 45, 115, 101, 114, 118, 101, 114, 45, 51, 46, 99, 114,
            108, 48, 27, 6, 3, 85, 29, 17, 4, 20, 48, 18, (byte) 130, 8, 42, 46, 51, 54, 48, 46, 99, 110, (byte) 130, 6,
            51, 54, 48, 46, 99, 110, 48, 81, 6, 3, 85, 29, 32, 4, 74, 48, 72, 48, 8, 6, 6, 103, (byte) 129, 12, 1, 2,
            2, 48, 60, 6, 13, 43, 6, 1, 4, 1, (byte) 130, (byte) 155, 81, 1, 3, 2, 1, 2, 48, 43, 48, 41, 6, 8, 43, 6,
            1, 5, 5, 7, 2, 1, 22, 29, 104, 116, 116, 112, 58, 47, 47, 119, 119, 119, 46, 119, 111, 115, 105, 103, 110,
            46, 99, 111, 109, 47, 112, 111, 108, 105, 99, 121, 47, 48, 13, 6, 9, 42, (byte) 134, 72, (byte) 134,
            (byte) 247, 13, 1, 1, 5, 5, 0, 3, (byte) 130, 1, 1, 0, 102, 30, 41, 105, 120, (byte) 224, 69, 12, 108,
            (byte) 227, (byte) 136, (byte) 240, 20, 14, (byte) 238, 113, 39, (byte) 217, 77, 59, 65, 75, (byte) 249,
            (byte) 183, 96, 50, 81, 8, (byte) 134, 106, 77, 79, 22, 97, 45, 82, (byte) 208, 30, 1, 103, 29, 113,
            (byte) 185, (byte) 134, 63, 28, (byte) 207, 58, (byte) 201, 93, 36, (byte) 217, 98, 67, (byte) 188, 5, 0,
            (byte) 172, (byte) 173, 59, (byte) 247, (byte) 191, 5, (byte) 206, 126, (byte) 200, 43, (byte) 249, 53,
            115, (byte) 228, 85, 86, (byte) 140, 58, 19, 116, 53, 65, 80, (byte) 128, (byte) 230, (byte) 209, 0,
            (byte) 158, (byte) 204, (byte) 253, (byte) 213, (byte) 214, (byte) 248, 11, 67, 116, 43, 78, 87, 25,
            (byte) 165, 30, (byte) 192, 123, (byte) 190, (byte) 190, 25, 85, 51, (byte) 139, 92, (byte) 207, 60, 101,
            101, 114, (byte) 165, (byte) 187, (byte) 137, 122, 94, 17, (byte) 216, 118, (byte) 137, (byte) 148,
            (byte) 128, 30, 111, 70, (byte) 173, (byte) 173, (byte) 138, (byte) 153, 93, 55, (byte) 163, (byte) 134,
            (byte) 133, (byte) 243, (byte) 239, 7, 49, 125, (byte) 162, (byte) 204, 87, 103, 29, 67, 119, 62, 120,
            (byte) 245, (byte) 142, 22, (byte) 204, (byte) 187, (byte) 252, (byte) 215, (byte) 208, (byte) 196, 27,
            (byte) 236, 66, (byte) 130, (byte) 132, 89, (byte) 142, 16, (byte) 146, 16, (byte) 134, 61, (byte) 248,
            100, 99, 109, (byte) 247, (byte) 158, (byte) 130, (byte) 163, 76, (byte) 176, (byte) 174, 0, 80, 119, 61,
            42, (byte) 213, (byte) 169, (byte) 173, (byte) 245, 81, (byte) 231, (byte) 162, 68, (byte) 213, (byte) 202,
            (byte) 249, 66, (byte) 134, (byte) 140, (byte) 202, 88, (byte) 242, 33, (byte) 243, 97, (byte) 229, 38, 74,
            (byte) 235, (byte) 252, (byte) 233, (byte) 246, 107, (byte) 212, 29, (byte) 227, 63, (byte) 205, (byte) 210,
            (byte) 243, 77, (byte) 196, 19, (byte) 130, 15, 82, (byte) 204, 0, 61, (byte) 139, (byte) 249, (byte) 160,
            (byte) 239, 103, 34, (byte) 132, (byte) 198, (byte) 243, 22, 39, (byte) 214, (byte) 186, (byte) 226, (byte) 196, (byte) 235, (byte) 221, (byte) 202,
            6, (byte) 225, 54, (byte) 161, 50, 65, 121 };
	
	/**
	 * Log tag for all debug output of this class.
	 */
	private static final String TAG = "HttpsCerManager";
}
