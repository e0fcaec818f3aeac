/*
 * Tests NetConnTestTask, which requests a URL and writes the outcome text and the URL it used into
 * the map it was given. The test polls the map until the status key appears.
 */
package com.qihoo.gamecenter.sdk.common.connectivity.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selbera.qctf.stub.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NetConnTestTaskTest {

    private static HashMap probe(String url) throws Exception {
        HashMap params = new HashMap();
        new NetConnTestTask(params, url, "net_test", RuntimeEnvironment.getApplication()).execute();
        // Polls up to about 5 seconds, idling the main looper, until the task writes
        // err_retry_status.
        for (int i = 0; i < 500 && !params.containsKey("err_retry_status"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return params;
    }

    @Test
    public void aStatus200IsSuccessAnythingElseFailure() throws Exception {
        VendorServer.start();
        HashMap ok = probe("https://connect-test.example/");
        assertEquals("网络请求成功", ok.get("err_retry_status"));
        assertEquals("https://connect-test.example/", ok.get("err_retry_url"));
        // A path the stub does not answer with status 200 gives the failure status text.
        assertEquals("网络请求失败", probe("https://connect-test.example/missing").get("err_retry_status"));
        // With a null URL, the task falls back to the plain http address of the test host.
        assertEquals("http://connect-test.example/", probe(null).get("err_retry_url"));
    }
}
