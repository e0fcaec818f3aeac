/*
 * Checks the CertConfigStore singleton with the Robolectric application context. Certificates are
 * kept per host, and a blank version string leaves the saved version in place. The update check
 * answers true at most once per day, tracked by a timestamp in preferences.
 */
package com.qihoo.gamecenter.sdk.common.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertConfigStoreTest {

    @Test
    public void keepsCertificatesPerHostTheVersionAndADailyUpdate() {
        Context ctx = RuntimeEnvironment.getApplication();
        CertConfigStore store = CertConfigStore.getInstance();
        store.saveCer(ctx, "api.example", "AQID");
        assertArrayEquals(new byte[]{1, 2, 3}, store.getCer(ctx, "api.example"));
        // A host with nothing saved still returns a non-empty array; only its first byte is pinned
        // here.
        assertEquals(0x30, store.getCer(ctx, "other.example")[0]);

        store.setCerVersion(ctx, "v2");
        // An empty version comes after "v2" so the next assertion can show that it is ignored
        // rather than stored.
        store.setCerVersion(ctx, "");
        assertEquals("v2", store.getCerVersion(ctx));

        assertTrue(store.shouldUpdateCer(ctx));
        // The second check, made right after the first, must return false, so the first check has
        // to note when it ran.
        assertFalse(store.shouldUpdateCer(ctx));
        // Writing a timestamp 25 hours old into the same key and preferences file that the store
        // reads makes the next check due again without waiting a day.
        PrefsUtil.putLong(ctx, "https_cer_update_ts", System.currentTimeMillis() - 25 * 3600 * 1000L, "qihoo_https_cer_pre");
        assertTrue(store.shouldUpdateCer(ctx));
    }
}
