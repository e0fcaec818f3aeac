/*
 * Steps DispatcherManager.loadPushConfigure through network states, app ids and cache expiry,
 * checking the state code reported and how many requests reach VendorServer. network sets the
 * active connection and, when given, the Wi-Fi SSID. load optionally writes sdk_app_id into the
 * package meta-data, calls loadPushConfigure and waits for its callback. The single test depends
 * on call order, since each step relies on the cache and meta-data left by the one before.
 */
package com.qihoo.pushsdk.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.selbera.qctf.stub.VendorServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DispatcherManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The callback's list, config, success flag and state, in that order; null until the callback
     * runs.
     */
    private Object[] result;

    private void network(int type, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network so the manager sees no connection.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
    }

    private int load(String appId) throws Exception {
        if (appId != null) {
            // Writes into the live package info, so the value stays for later calls that pass
            // null.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("sdk_app_id", appId);
        }
        result = null;
        DispatcherManager.getInstance(app).loadPushConfigure((list, config, ok, state, fast) ->
                result = new Object[] {list, config, ok, state}, false);
        // Polls every 10 ms for up to ten seconds, idling the main looper. On timeout result stays
        // null and the array access below throws a NullPointerException.
        for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (Integer) result[3];
    }

    @Test
    public void loadPushConfigureStatesAndCache() throws Exception {
        VendorServer.start();
        VendorServer.reset();
        network(-1, null);
        // No network gives state 1.
        assertEquals(1, load(null));

        network(ConnectivityManager.TYPE_MOBILE, null);
        // A mobile network gives state 0 and one request with product 100000001, and the chosen
        // config is one of the returned list's entries.
        assertEquals(0, load(null));
        IpConfig config = (IpConfig) result[1];
        assertEquals("127.0.0.1", config.getIp());
        assertTrue(config.getPort() == 20001 || config.getPort() == 80);
        assertTrue(((ConfigList) result[0]).configs.contains(config));
        assertEquals(1, VendorServer.requests().size());
        assertEquals("100000001", VendorServer.requests().get(0).param("product"));

        // Same network again: the answer comes from cache and the request count stays at one.
        assertEquals(0, load(""));
        assertEquals(1, VendorServer.requests().size());

        network(ConnectivityManager.TYPE_WIFI, "home");
        // On Wi-Fi with a different app id the state is 3, and the next load gives 2; each sends a
        // request, making three.
        assertEquals(3, load("game"));
        assertEquals(2, load(""));
        assertEquals(3, VendorServer.requests().size());

        network(ConnectivityManager.TYPE_MOBILE, null);
        // Moving the clock 1 ms past the configured expiry forces a fresh fetch: state 0, a fourth
        // request, and port 20002 first in the new list.
        ShadowSystemClock.advanceBy(Duration.ofMillis(SettingsProvider.getInstance().getConfigExpireTime() + 1));
        assertEquals(0, load("1002"));
        assertEquals(4, VendorServer.requests().size());
        assertEquals(20002, ((ConfigList) result[0]).configs.get(0).getPort());
    }
}
