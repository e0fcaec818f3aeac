/*
 * Tests CreditConfig and PayConfig: the bound-card list that queryBindCards fills, the repeated
 * queries of queryCreditInfo, the bind_cards request that follows it, and how parseConfig reads a
 * config JSON. setUp logs in through Tasks and clears CreditConfig, whose card list and flags are
 * read through static calls and would otherwise carry over between tests.
 */
package com.qihoo.gamecenter.sdk.pay.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.gamecenter.sdk.pay.PayResults;
import com.qihoo.gamecenter.sdk.pay.bankcard.Tasks;
import com.qihoo.gamecenter.sdk.pay.data.BankCardInfo;
import com.selbera.qctf.stub.VendorServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditConfigTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = Tasks.login();
        CreditConfig.reset();
    }

    @Test
    public void queryBindCardsKeepsTheCardsOfTheUsersCardPayments() throws Exception {
        // Two payments with two card numbers bind two cards, and the second one, starting with
        // 4367, reads back as credit.
        Tasks.payByCard(ctx, "6222020200112233");
        Tasks.payByCard(ctx, "4367480012345678");
        Tasks<Object> cb = new Tasks<>();
        CreditConfig.queryBindCards(ctx, Tasks.QID, "1", "check", cb);
        assertEquals(0, cb.await().what);
        assertTrue(CreditConfig.isBindSucc());
        assertTrue(CreditConfig.hasMultipleCards());
        assertEquals("credit", ((BankCardInfo) CreditConfig.getBindCards().get(1)).getCardType());
        // The list is replaced by the result for another user, who has no cards.
        CreditConfig.queryBindCards(ctx, "10087", "1", "check", cb = new Tasks<>());
        cb.await();
        assertTrue(CreditConfig.getBindCards().isEmpty());
    }

    @Test
    public void queryCreditInfoAsksAgainOnWarning11() throws Exception {
        Tasks<Object> cb = new Tasks<>();
        // The lambda forwards the state, text and result into the Tasks callback.
        CreditConfig.queryCreditInfo(ctx, Tasks.QID, "1", "check", (state, text, r) -> cb.onResult(state, text, (Object) r));
        assertEquals(0, cb.await().what);
        List<VendorServer.Request> queries = VendorServer.requests().stream()
                .filter(r -> r.path.endsWith("credit_query.json")).collect(Collectors.toList());
        // Five credit_query.json requests are sent in total, and the fifth is the one with
        // page_flag 1.
        assertEquals(5, queries.size());
        assertEquals("1", queries.get(4).param("page_flag"));
    }

    @Test
    public void theCardReloadAsksWithThePayPlatformAndCheckUrl() throws Exception {
        Tasks<Object> cb = new Tasks<>();
        CreditConfig.queryCreditInfo(ctx, Tasks.QID, "1", "check", (state, text, r) -> cb.onResult(state, text, (Object) r));
        cb.await();
        // The bind_cards request comes after the callback fires, so the test waits for it
        // separately.
        PayResults.await(() -> Tasks.last().path.endsWith("bind_cards.json"));
        assertEquals("1", Tasks.last().param("pay_platform"));
        assertEquals("check", Tasks.last().param("check_url"));
    }

    @Test
    public void parseConfigReadsSwitchesAndBoundCards() {
        // The second card has no cardtype and is dropped, so one card remains; mobilepwd is_on 1
        // and hasmobilepwd 1 set the PayConfig flags.
        PayConfig.parseConfig("{\"error_code\":0,\"credit_verify_amount\":30000,\"module_config\":{\"switch\":"
                + "{\"mobilepwd\":{\"is_on\":1,\"limit_switch\":0,\"hasmobilepwd\":1}}},\"bind_cards\":{\"succ\":1,"
                + "\"cards\":[{\"bind_id\":\"b9\",\"cardtype\":\"debit\"},{\"bank\":\"no type\"}]}}");
        assertEquals(30000, PayConfig.getCreditVerifyAmount());
        assertTrue(PayConfig.isMobilePwdOn());
        assertEquals(1, PayConfig.getHasMobilePwd());
        assertTrue(CreditConfig.isBindSucc());
        assertEquals(1, CreditConfig.getBindCards().size());
    }
}
