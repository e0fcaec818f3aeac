/*
 * Robolectric tests for the core helpers: version-code and device-id lookups, signature matching
 * against a list of allowed MD5 hashes, APK install intents, debug-only assertions, and the
 * display and app-context helpers. Each test sets up its state on the running test application
 * through Robolectric shadows.
 */
package com.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIds() {
        // The test app's own package reports version code 120. An unknown package yields -1 rather
        // than an exception.
        assertEquals(120, DeviceIdUtils.getVersionCode(app, "com.selbera.qctf.qihoo"));
        assertEquals(-1, DeviceIdUtils.getVersionCode(app, "no.such.app"));

        // Once the phone-state permission is granted and a device id is set, getImei returns the
        // MD5 of the id in lower case, so "ABC123" is hashed as "abc123".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("ABC123");
        assertEquals(HashUtils.md5("abc123"), DeviceIdUtils.getImei(app));

        String stored = DeviceIdUtils.getStoredDeviceId(app);
        // The stored id is 32 characters long, the length of a hex MD5 string, and is saved in the
        // default shared preferences under app_store_imei.
        assertEquals(32, stored.length());
        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(app).getString("app_store_imei", ""));
    }

    @Test
    public void signatureMatchesOnlyTheGivenList() {
        PackageInfo info = new PackageInfo();
        info.packageName = "signed.app";
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // Installs a package whose only signature is the bytes 1, 2, 3, so the expected MD5 can be
        // computed independently on the next line.
        shadowOf(app.getPackageManager()).installPackage(info);
        String md5 = HashUtils.md5(new byte[] {1, 2, 3});
        assertTrue(PackageSignatureVerifier.isSignatureValid("signed.app", Collections.singletonList(md5)));
        // Both an empty list and a null list reject a signature that would otherwise match.
        assertFalse(PackageSignatureVerifier.isSignatureValid("signed.app", Collections.emptyList()));
        assertFalse(PackageSignatureVerifier.isSignatureValid("signed.app", null));
    }

    @Test
    public void installerOpensForAnExistingApkOnly() throws Exception {
        // A path with no file behind it returns false and starts no activity.
        assertFalse(ApkInstaller.install(app, "/no/such/file.apk"));
        assertNull(shadowOf(app).getNextStartedActivity());

        File apk = File.createTempFile("game", ".apk");
        assertTrue(ApkInstaller.install(app, apk.getPath()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("file://" + apk.getPath(), intent.getDataString());
    }

    @Test
    public void assertsThrowOnlyInDebugBuilds() {
        // Without FLAG_DEBUGGABLE, a false condition returns without throwing.
        ThreadAssert.assertCondition(false);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            // In a debuggable app, a RuntimeException from either call satisfies the test. fail()
            // throws an AssertionError, which the catch does not take, so reaching it fails the
            // test.
            ThreadAssert.assertCurrentThread("main");
            ThreadAssert.assertCondition(false);
            fail();
        } catch (RuntimeException expected) {
        } finally {
            // Clearing the flag in finally restores the non-debuggable state even when an
            // assertion fails.
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void displayAndContext() {
        // Nulling the cached metrics forces dpToPx to read them again under the hdpi qualifier,
        // where 3dp at density 1.5 rounds to 5px.
        DisplayUtils.displayMetrics = null;
        assertEquals(5, DisplayUtils.dpToPx(3));
        // With the stored context cleared, getAppContext falls back to the running application.
        AppContextHolder.setAppContext(null);
        assertSame(app, AppContextHolder.getAppContext());
    }
}
