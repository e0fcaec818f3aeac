/*
 * Checks how Task builds route and typed keys from a PushMessage, and that sorting tasks puts the
 * newest createdTime first.
 */
package com.qihoo.pushsdk.task;

import static org.junit.Assert.assertEquals;

import com.qihoo.pushsdk.message.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TaskTest {

    private static PushMessage msg(int type, String value) {
        return new PushMessage(type, Collections.singletonMap("", value));
    }

    @Test
    public void routeAndTypedKeysMatchAndTasksRunNewestFirst() {
        // Types 2 and 5 give "type:package", with the package taken after the @. Type 0 gives just
        // "0", and type 3 gives an empty string.
        assertEquals("2:com.game", Task.buildRouteKey(msg(2, "x@com.game")));
        assertEquals("5:com.game", new Task(msg(5, "x@com.game"), 0, null).key);
        assertEquals("0", Task.buildRouteKey(msg(0, null)));
        assertEquals("", Task.buildRouteKey(msg(3, "x@com.game")));
        // Typed keys map type 6 to 2 and type 7 to 5, with the whole value as the package; type 1
        // gives "0".
        assertEquals("2:com.game", Task.buildTypedKey(msg(6, "com.game")));
        assertEquals("5:com.game", Task.buildTypedKey(msg(7, "com.game")));
        assertEquals("0", Task.buildTypedKey(msg(1, null)));

        List<Task> tasks = new ArrayList<Task>();
        for (long time : new long[] {20, 10, 30}) {
            Task task = new Task("0", 0, null);
            task.createdTime = time;
            tasks.add(task);
        }
        // Inserted as 20, 10, 30; the natural order is by createdTime descending, so the sort
        // yields 30, 20, 10.
        Collections.sort(tasks);
        assertEquals(30, tasks.get(0).createdTime);
        assertEquals(20, tasks.get(1).createdTime);
        assertEquals(10, tasks.get(2).createdTime);
    }
}
