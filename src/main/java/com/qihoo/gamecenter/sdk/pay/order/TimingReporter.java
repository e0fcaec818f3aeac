/*
 * Reports, as small JSON strings, the time since the last resetTimer call, kept in one static
 * start time shared by all callers. buildStatParams subtracts that start from the current time; if
 * resetTimer was never called the start is 0, so t is the whole epoch time.
 */
package com.qihoo.gamecenter.sdk.pay.order;

import com.qihoo.gamecenter.sdk.common.util.ResultBuilder;

import java.util.HashMap;
import java.util.Map;

public class TimingReporter {
    
    private static long startTime;
    
    public static String buildStatParams(String uiName) {
        Map<String, Object> list = new HashMap<String, Object>();
        list.put("ui", uiName);
        long endTime = System.currentTimeMillis();
        list.put("t", endTime - startTime);
        return ResultBuilder.toJsonString(list);
    }
    
    public static void resetTimer() {
        startTime = System.currentTimeMillis();
    }
    
    public static String buildUiParams(String uiName) {
        Map<String, Object> list = new HashMap<String, Object>();
        list.put("ui", uiName);
        return ResultBuilder.toJsonString( list );
    }

}
