/*
 * Loads the FAQ list for a logged-in user and expects a success code with one entry.
 */
package com.qihoo.gamecenter.sdk.support.cservice.faq;

import static org.junit.Assert.assertEquals;

import com.qihoo.gamecenter.sdk.pay.bankcard.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqTaskTest {

    @Test
    public void loadsTheFaqList() throws Exception {
        Tasks<Object> cb = new Tasks<>();
        new FaqTask(Tasks.login(), null).request(cb);
        // what is 0 on success, and the parsed answer is then available in cb.json.
        assertEquals(0, cb.await().what);
        assertEquals(1, cb.json.getJSONArray("data").length());
    }
}
