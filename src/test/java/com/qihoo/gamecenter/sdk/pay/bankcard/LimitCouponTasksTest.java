/*
 * Tests the risk-limit, coupon, mobile-password and zfbdk status tasks against VendorServer. The
 * helpers queryLimit, setMobilePayPwdLimit and couponStates each run one task with a Tasks
 * callback and the escrow hook. This lets tests chain a write with a read-back: they set a limit
 * and query it again, or they verify the mobile pay password to get the token that a later limit
 * change needs. Coupons are seeded through PayTaskRoutes.issueCoupon and VendorServer's stored
 * JSON before the query runs.
 */
package com.qihoo.gamecenter.sdk.pay.bankcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.pay.CouponInfo;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.qihoo.gamecenter.sdk.pay.password.MobilePwdVerifier;
import com.selbera.qctf.stub.PayTaskRoutes;
import com.selbera.qctf.stub.VendorServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LimitCouponTasksTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = Tasks.login();
    }

    /**
     * Runs QueryRiskLimitTask for the logged-in user with "1" as its third param and returns the
     * parsed result; await throws if no answer comes within 20 seconds.
     */
    private QueryRiskLimitTask.QueryRiskLimitResult queryLimit() throws Exception {
        Tasks<QueryRiskLimitTask.QueryRiskLimitResult> cb = new Tasks<>();
        new QueryRiskLimitTask(ctx, cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute(Tasks.QID, Tasks.TOKEN, "1");
        return cb.await().result;
    }

    @Test
    public void queryRiskLimitReadsTheDefaults() throws Exception {
        QueryRiskLimitTask.QueryRiskLimitResult limit = queryLimit();
        assertTrue(limit.isSuccess());
        assertEquals(20000, limit.getPinAmount());
        assertFalse(limit.isLimitSwitchOn());
        assertTrue(limit.isMobilePwdSet());
        // The default answer offers three amounts, and the pin amount 20000 is the first of them.
        assertArrayEquals(new long[]{20000, 50000, 100000}, limit.getValidAmounts());
    }

    @Test
    public void setRiskLimitIsReadBack() throws Exception {
        Tasks<SetRiskLimitTask.SetRiskLimitResult> cb = new Tasks<>();
        new SetRiskLimitTask(ctx, cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute(Tasks.QID, Tasks.TOKEN, "50000");
        assertTrue(cb.await().result.isSuccess());
        // The follow-up query reads 50000 back, so the set call changed what the server stores and
        // not just the local result.
        assertEquals(50000, queryLimit().getPinAmount());
    }

    /**
     * Sends amount 100000, "1" and the given password token; the result is true only when the
     * server accepts the token.
     */
    private boolean setMobilePayPwdLimit(String pwdToken) throws Exception {
        Tasks<SetMobilePayPwdLimitTask.SetRiskLimitResult> cb = new Tasks<>();
        new SetMobilePayPwdLimitTask(ctx, cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute(Tasks.QID, Tasks.TOKEN, "100000", "1", pwdToken);
        return cb.await().result.isSuccess();
    }

    @Test
    public void setRiskLimit2TakesOnlyTheTokenOfTheMobilePwdCheck() throws Exception {
        // A token that did not come from a password check is refused.
        assertFalse(setMobilePayPwdLimit("pwdtok"));
        // Storing the password under qcoin_mobile_pwd plus the QID lets the verifier below succeed
        // with "258037".
        VendorServer.set("qcoin_mobile_pwd:" + Tasks.QID, "258037");
        Tasks<Object> verified = new Tasks<>();
        new MobilePwdVerifier(ctx).verify(new Intent().putExtra("pay_pwd", "258037").putExtra("qihoo_user_id", Tasks.QID),
                new PayFlow.StatusCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onStatus(PayFlow.PayStatus status, String orderId, String msg) {
                        // The verifier reports through onStatus, and its msg is kept as the
                        // callback's msg, which the next call then sends as the password token.
                        verified.onResult(0, msg, (Object) status);
                    }
                });
        assertTrue(setMobilePayPwdLimit(verified.await().msg));
        QueryRiskLimitTask.QueryRiskLimitResult limit = queryLimit();
        assertEquals(100000, limit.getPinAmount());
        // After the accepted change, both the amount and the limit switch read back as set.
        assertTrue(limit.isLimitSwitchOn());
    }

    /**
     * Runs QueryCouponTask for the given QID with params "1", "0", "0" and maps each returned
     * CouponInfo to its state string, in the order the server lists them.
     */
    private List<String> couponStates(String qid) throws Exception {
        Tasks<QueryCouponTask.CouponQueryResult> cb = new Tasks<>();
        new QueryCouponTask(ctx, cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute(qid, Tasks.TOKEN, "1", "0", "0");
        List<String> states = new ArrayList<>();
        for (Object coupon : cb.await().result.getCoupons()) {
            states.add(((CouponInfo) coupon).getState());
        }
        return states;
    }

    @Test
    public void queryCouponMapsTheStatusesOfTheUsersCoupons() throws Exception {
        // One coupon is issued for each server status from 1 to 5, then a sixth with status 1 and
        // 1 as its last argument; they come back as using, used, invalid, future and discard for
        // statuses 1 to 5, and soon for the sixth.
        for (int status = 1; status <= 5; status++) {
            PayTaskRoutes.issueCoupon(Tasks.QID, status, 30);
        }
        PayTaskRoutes.issueCoupon(Tasks.QID, 1, 1);
        assertEquals("[using, used, invalid, future, discard, soon]", couponStates(Tasks.QID).toString());
        // Coupons belong to the QID they were issued to, so another user gets an empty list.
        assertEquals("[]", couponStates("10087").toString());
    }

    @Test
    public void queryCouponKeepsACouponWithoutValidApps() throws Exception {
        PayTaskRoutes.issueCoupon(Tasks.QID, 2, 30);
        PayTaskRoutes.issueCoupon(Tasks.QID, 3, 30);
        ((JSONArray) VendorServer.get("coupons:" + Tasks.QID)).getJSONObject(0).remove("valid_apps");
        // The first stored coupon lost its valid_apps field but still appears, and both states
        // keep their issue order.
        assertEquals("[used, invalid]", couponStates(Tasks.QID).toString());
    }

    @Test
    public void queryCouponTotalCountsTheUsersCouponsPerStatus() throws Exception {
        // One coupon with status 1 and two with status 2 give a using total of "1" and a used
        // total of "2"; the totals come back as strings.
        PayTaskRoutes.issueCoupon(Tasks.QID, 1, 30);
        PayTaskRoutes.issueCoupon(Tasks.QID, 2, 30);
        PayTaskRoutes.issueCoupon(Tasks.QID, 2, 30);
        Tasks<QueryCouponTotalTask.CouponTotalResult> cb = new Tasks<>();
        new QueryCouponTotalTask(ctx, cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute(Tasks.QID, Tasks.TOKEN);
        QueryCouponTotalTask.CouponTotalResult total = cb.await().result;
        assertEquals("1", total.getUsingTotal());
        assertEquals("2", total.getUsedTotal());
        assertEquals("1", total.getValidCoupons());
    }

    @Test
    public void queryMobilePwdReadsThePasswordsTheUserSet() throws Exception {
        VendorServer.set("qcoin_mobile_pwd:" + Tasks.QID, "258037");
        Tasks<QueryMobilePwdTask.MobilePwdResult> cb = new Tasks<>();
        new QueryMobilePwdTask(ctx, cb) {
            @Override
            protected Map getPostParams(Context c, String... p) {
                return Tasks.escrow(super.getPostParams(c, p), encryptKey, cryptKey);
            }
        }.execute(Tasks.QID);
        QueryMobilePwdTask.MobilePwdResult pwd = cb.await().result;
        assertTrue(pwd.isSuccess());
        assertTrue(pwd.isMobilePwdSet());
        // Only the mobile password was stored, so the qcoin password flag stays unset.
        assertFalse(pwd.isQcoinPwdSet());
    }

    @Test
    public void zfbdkStatusStoresTheSignStatePerUser() throws Exception {
        // For each state of the zfbdk_signed flag, the sign url is empty only when the flag is
        // signed. The task also writes "true" or "false" under "zfbdk" plus the QID in the
        // com.qihoo.sdk.setdefault preferences.
        for (boolean signed : new boolean[]{false, true}) {
            VendorServer.set("zfbdk_signed", signed);
            Tasks<ZfbdkStatusTask.ZfbdkStatusResult> cb = new Tasks<>();
            // No escrow hook is added here; the task runs as it is.
            new ZfbdkStatusTask(ctx, cb).execute(Tasks.QID);
            assertEquals(signed, cb.await().result.getSignUrl().isEmpty());
            assertEquals(String.valueOf(signed), ctx.getSharedPreferences("com.qihoo.sdk.setdefault", 0)
                    .getString("zfbdk" + Tasks.QID, null));
        }
    }
}
