/*
 * Checks the HTTPS certificate updater against the stub server. A synchronous update must store
 * the server's version and certificate, return the resolved IP, and leave the version unchanged on
 * a repeat call. Async updates must hit the server at most once per day.
 */
package com.qihoo.gamecenter.sdk.support.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.https.CertConfigStore;
import com.selbera.qctf.stub.VendorServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpsCertUpdaterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        // Clears the requests recorded by earlier tests, so updates() counts only this test's
        // calls.
        VendorServer.reset();
    }

    /**
     * Counts the recorded requests whose path ends with /updatecertificate.
     */
    private int updates() {
        int n = 0;
        for (VendorServer.Request r : VendorServer.requests()) {
            n += r.path.endsWith("/updatecertificate") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void storesTheSentVersionAndCertificatesAndAnswersTheIp() {
        // Read before the update, so it is the certificate that ships built in.
        byte[] builtIn = CertConfigStore.getInstance().getCer(context, "openapi.gamecenter.example");
        assertEquals("127.0.0.1", HttpsCertUpdater.updateAndGetIp(context));
        String version = CertConfigStore.getInstance().getCerVersion(context);
        assertFalse(version.isEmpty());
        byte[] cert = CertConfigStore.getInstance().getCer(context, "openapi.gamecenter.example");
        assertFalse(Arrays.equals(builtIn, cert));
        // The certificate fetched for the host is also stored under the "default" key.
        assertArrayEquals(cert, CertConfigStore.getInstance().getCer(context, "default"));

        assertEquals("127.0.0.1", HttpsCertUpdater.updateAndGetIp(context));
        // A second update keeps the stored version the first one saved.
        assertEquals(version, CertConfigStore.getInstance().getCerVersion(context));
    }

    @Test
    public void asyncUpdateRunsAtMostOnceADay() throws Exception {
        HttpsCertUpdater.updateCertificateAsync(context);
        // Polls every 10 ms for up to 300 rounds, about 3 s, until the first async update has
        // reached the server.
        for (int i = 0; i < 300 && updates() == 0; i++) {
            Thread.sleep(10);
        }
        HttpsCertUpdater.updateCertificateAsync(context);
        // The second async call comes on the same day. After 200 ms there must still be only one
        // update request.
        Thread.sleep(200);
        assertEquals(1, updates());
    }
}
