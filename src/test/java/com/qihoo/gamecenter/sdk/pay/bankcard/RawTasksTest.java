/*
 * Tests tasks whose answer reaches the test as raw text or JSON rather than as a parsed result:
 * the order history page, the feedback list and the qcoin order. Each one runs against
 * VendorServer after Tasks.login and is awaited through a Tasks callback, and Tasks.last then
 * shows the request that was sent.
 */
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

    private JSONObject history(int count) throws Exception {
        Tasks<Object> cb = new Tasks<>();
        // HistoryRecordTask gets the count and an intent with Type "all"; the task object itself
        // is stored as deskey below.
        HistoryRecordTask task = new HistoryRecordTask(ctx, count, Tasks.payIntent().putExtra("Type", "all")) {
            @Override
            public String toString() {
                return cryptKey; // read by the stand-in as the request's key (see Tasks.escrow)
            }
        };
        VendorServer.set("deskey", task);
        // The listener gets the raw page text, which lands in the callback's msg; its content
        // field is itself a JSON string and is parsed a second time.
        task.setCallback(page -> cb.onResult(0, page, (Object) null));
        task.execute((Object[]) new String[0]);
        return new JSONObject(new JSONObject(cb.await().msg).getString("content"));
    }

    @Test
    public void historyHandsTheRawPageOfTheUsersOrdersToItsListener() throws Exception {
        Tasks.payByCard(ctx, "6222021234567890");
        // With one card payment on record, a count of 0 returns that one order and a count of 15
        // returns none.
        assertEquals(1, history(0).getJSONArray("data").length());
        assertEquals(0, history(15).getJSONArray("data").length());
        // The history request carries both the k and d params.
        assertTrue(Tasks.last().params.keySet().containsAll(java.util.Arrays.asList("k", "d")));
    }

    @Test
    public void feedbackListIsASignedGetWithTheLoginCookies() throws Exception {
        Tasks<Object> cb = new Tasks<>();
        new MyFeedbackListTask(ctx).request(cb);
        cb.await();
        // The feedback list answers through the HttpCallback overload, so its JSON is in cb.json
        // and not in result.
        assertEquals(Tasks.QID, cb.json.getString("user_id"));
        VendorServer.Request sent = Tasks.last();
        assertEquals("GET", sent.method);
        assertEquals(32, sent.param("sign").length());
        // The cookie header carries the Q cookie that Tasks.login saved.
        assertTrue(sent.header("cookie").contains("Q=qv1"));
    }

    @Test
    public void qcoinOrderIsUnpaidUntilPaid() throws Exception {
        Tasks<Object> unpaid = new Tasks<>();
        new QiHooCoinOrderTask(ctx, Tasks.payIntent()).request(unpaid);
        // Before the paid flag is set, the qcoin order answers with error_code 4009909, and the
        // request was sent with bank_code MOBILE_QCOIN.
        assertEquals(4009909, unpaid.await().json.getInt("error_code"));
        assertEquals("MOBILE_QCOIN", Tasks.last().param("bank_code"));
        VendorServer.set("paid", true);
        Tasks<Object> paid = new Tasks<>();
        new QiHooCoinOrderTask(ctx, Tasks.payIntent()).request(paid);
        assertEquals("success", paid.await().json.getString("code"));
        assertTrue(paid.json.getString("order_id").length() > 1);
    }
}
