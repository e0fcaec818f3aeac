/*
 * Checks that ContainerActivity, started with a function code it does not handle, answers its
 * registered callback exactly once with an error and finishes.
 */
package com.qihoo.gamecenter.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.CallbackRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {

    @Test
    public void unknownCodeAnswersOnceWithAnErrorAndFinishes() {
        List<String> answers = new ArrayList<String>();
        // The callback id returned by CallbackRegistry links the activity to the answers list.
        Intent intent = new Intent().putExtra("function_code", 99999)
                .putExtra("callback_id", CallbackRegistry.register(answers::add));
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // This later execCallback adds nothing, so the only answer is the error carrying errno -1.
        activity.execCallback("again");
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).contains("\"errno\":-1"));
    }
}
