package com.qihoo.gamecenter.sdk.pay.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selbera.qctf.stub.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RawTasksTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = Tasks.login();
    }

    @Test
    public void historyHandsTheRawPageToItsListener() throws Exception {
        Tasks<Object> cb = new Tasks<>();
        HistoryRecordTask task = new HistoryRecordTask(ctx, 15, Tasks.payIntent().putExtra("Type", "all"));
        task.setCallback(page -> cb.onResult(0, page, (Object) null));
        task.execute((Object[]) new String[0]);
        cb.await();
        assertEquals(0, new JSONObject(cb.msg).getInt("error_code"));
        assertTrue(Tasks.last().params.keySet().containsAll(java.util.Arrays.asList("k", "d")));
    }

    @Test
    public void feedbackListIsASignedGetWithTheLoginCookies() throws Exception {
        Tasks<Object> cb = new Tasks<>();
        new MyFeedbackListTask(ctx).request(cb);
        cb.await();
        assertEquals(Tasks.QID, cb.json.getString("user_id"));
        VendorServer.Request sent = Tasks.last();
        assertEquals("GET", sent.method);
        assertEquals(32, sent.param("sign").length());
        assertTrue(sent.header("cookie").contains("Q=qv1"));
    }

    @Test
    public void qcoinOrderIsUnpaidUntilPaid() throws Exception {
        Tasks<Object> unpaid = new Tasks<>();
        new QiHooCoinOrderTask(ctx, Tasks.payIntent()).request(unpaid);
        assertEquals(4009909, unpaid.await().json.getInt("error_code"));
        assertEquals("MOBILE_QCOIN", Tasks.last().param("bank_code"));
        VendorServer.set("paid", true);
        Tasks<Object> paid = new Tasks<>();
        new QiHooCoinOrderTask(ctx, Tasks.payIntent()).request(paid);
        assertEquals("success", paid.await().json.getString("code"));
        assertTrue(paid.json.getString("order_id").length() > 1);
    }
}
