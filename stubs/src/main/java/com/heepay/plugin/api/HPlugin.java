// Stand-in for the Heepay WeChat-pay plug-in (not served by any registry): no WeChat payment takes place.
package com.heepay.plugin.api;

import android.app.Activity;
import android.util.Log;

public class HPlugin {

    // params: "<transid>,<agent id>,<token>,<type>". The plug-in reports nothing back to its caller;
    // the cashier asks the server about the order, which stays unpaid.
    public static void pay(Activity activity, String params) {
        String[] parts = params == null ? new String[0] : params.split(",");
        Log.i("HPlugin", (parts.length == 4 ? "cancelled, transid " + parts[0] : "bad params " + params));
    }
}
