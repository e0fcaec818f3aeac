/*
 * Checks the request crypto helpers. RSA wraps a short key, DES round-trips text with random
 * eight-character keys, and CryptoUtils.buildSignedUrl adds rkey, sign and signid parameters. Each
 * signed-URL part is then checked by recomputing it from the inputs.
 */
package com.qihoo.gamecenter.sdk.common.https.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.core.util.HashUtils;
import com.qihoo.gamecenter.sdk.common.util.KeyEncoder;
import com.qihoo.request.crypto.DesUtil;
import com.qihoo.request.crypto.RsaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void rsaWrapsAKeyWithThe1024BitKey() {
        String k = RsaUtil.encrypt("k1234567");
        assertNotNull(k);
        // A 1024-bit RSA key gives 1024 / 8 = 128 bytes of ciphertext, so the decoded length pins
        // the key size.
        assertEquals(128, Base64.decode(k, 0).length);
    }

    @Test
    public void desRoundTripsAndDecryptLetsPlainJsonThrough() {
        String enc = DesUtil.encrypt("数据 data", "k1234567");
        assertEquals("数据 data", DesUtil.decrypt(enc, "k1234567"));
        // CryptoUtils.decrypt returns text that is already JSON unchanged instead of trying to
        // decrypt it.
        assertEquals("{\"errno\":0}", CryptoUtils.decrypt("{\"errno\":0}", "k1234567"));
    }

    @Test
    public void randomKeysAreEightCharactersNotOnlyHex() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            String key = DesUtil.randomKey();
            // Eight bytes from getBytes means eight single-byte characters, the length DES needs
            // for its key; each key must also round-trip a short query.
            assertEquals(8, key.getBytes().length);
            assertEquals("q=1", DesUtil.decrypt(DesUtil.encrypt("q=1", key), key));
            all.append(key);
        }
        // Across 32 keys, 256 characters in all, at least one must fall outside lowercase hex, so
        // the keys are not just hex strings; the joined keys serve as the failure message.
        assertFalse(all.toString(), all.toString().matches("[0-9a-f]*"));
    }

    @Test
    public void signedUrlCarriesRkeySignAndSignid() {
        HashMap params = new HashMap();
        params.put("appid", "100");
        params.put("nonce", "n1");
        HashMap headers = new HashMap();
        headers.put("mid", "m9");
        HashMap extra = new HashMap();
        extra.put("ver", "2");
        // The arguments are the base URL, headers, query params, extra values and the DES key,
        // which is also the key that decrypts signid below.
        Uri url = Uri.parse(CryptoUtils.buildSignedUrl("https://api.example/x?", headers, params, extra, "s3cret12"));

        String rkey = url.getQueryParameter("rkey");
        // rkey is the Base64 of the KeyEncoder-wrapped key; applying KeyEncoder.encode to the
        // decoded bytes gives the key back.
        assertEquals("s3cret12", new String(KeyEncoder.encode(Base64.decode(rkey, 0))));
        // The expected sign is the MD5 of name-value pairs from params and headers joined in
        // alphabetical name order (appid, mid, nonce), with rkey and its value last.
        String sign = HashUtils.md5("appid100" + "midm9" + "noncen1" + "rkey" + rkey);
        // signid decrypts with the same DES key into a query that must hold both the computed sign
        // and the extra ver=2 value.
        String signed = CryptoUtils.decrypt(url.getQueryParameter("signid"), "s3cret12");
        assertTrue(signed, signed.contains("sign=" + sign) && signed.contains("ver=2"));
    }
}
