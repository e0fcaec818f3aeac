package com.qihoo.gamecenter.sdk.pay;

// The pay flow's result types: the status of a payment step and the callbacks that carry it.
public class PayFlow {

    public enum PayStatus {
        SUCCESS,
        FAILURE,
        ORDER_FAILURE,
        ONGOING,
        LOCERROR,
        TOKEN_INVALID,
        QT_INVALID,
        NO_MOBILE_PAY_PWD,
        MOBILE_PAY_PWD_ERROR,
        MOBILE_PAY_PWD_ERROR_LOCK,
        VERIFY_MOBILE_PAY_PWD_SUCCESS
    }

    public interface PayCallback {
        void onResult(boolean busy, String msg);

        void onResult(PayStatus status, String orderId, String msg);

        // the order is placed and the user signs it in the Alipay app
        void onResult(String orderId, boolean signing, String msg);
    }

    public interface StatusCallback {
        void onStart();

        void onStatus(PayStatus status, String orderId, String msg);
    }
}
