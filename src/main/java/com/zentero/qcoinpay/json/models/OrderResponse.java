package com.zentero.qcoinpay.json.models;

import org.json.JSONObject;

// The data of the server's answer to creating an order.
public class OrderResponse {
    public final PayOrder order;

    public OrderResponse(JSONObject data) {
        order = PayOrder.fromJson(data);
    }
}
