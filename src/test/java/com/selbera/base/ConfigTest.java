/*
 * Checks that Config takes the ad interval and item prices from the ad SDK's remote config when
 * one is set, and falls back to local values otherwise. It also checks that AnalyticsUtil passes
 * level and value events to the analytics agents.
 */
package com.selbera.base;

import static org.junit.Assert.assertEquals;

import com.fennevan.sdk.Sdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Sdk.get() is a process-wide singleton, so a config set by one test would otherwise still
     * apply in the next.
     */
    @After
    public void noRemoteConfig() {
        Sdk.get().setConfig(null);
    }

    @Test
    public void remoteValuesWinOverLocalOnes() throws Exception {
        assertEquals(30, Config.getAdInterval());
        assertEquals(500, Config.getPrice("钻石60个"));

        Sdk.get().setConfig(new JSONObject("{\"ad_interval\":45,\"price\":{\"钻石60个\":300}}"));
        assertEquals(45, Config.getAdInterval());
        assertEquals(300, Config.getPrice("钻石60个"));
        // The remote price map lacks this item, so the local 1000 still applies: the fallback
        // works per key, not per map.
        assertEquals(1000, Config.getPrice("钻石150个"));
    }

    @Test
    public void analyticsReachTheAgents() {
        UMGameAgent.calls.clear();
        MobclickAgent.events.clear();
        AnalyticsUtil.startLevel("3");
        AnalyticsUtil.failLevel("3");
        AnalyticsUtil.finishLevel("4");
        AnalyticsUtil.onEventValue("buy", Collections.singletonMap("item", "钻石10个"), 100);
        assertEquals(Arrays.asList("startLevel 3", "failLevel 3", "finishLevel 4"), UMGameAgent.calls);
        assertEquals(Arrays.asList("buy {item=钻石10个} 100"), MobclickAgent.events);
    }
}
