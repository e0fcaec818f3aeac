// Stand-in for the iapppay SDK's result listener (not served by any registry).
package com.iapppay.alpha.interfaces.callback;

public interface IPayResultCallback {
    void onPayResult(int resultCode, String signValue, String resultInfo);
}
