// Stand-in routes of the vendor's pay gateway for the Alipay, WeChat and Alipay-withholding channels.
package com.selbera.qctf.stub;

import org.json.JSONObject;

/**
 * The order URLs answer an order whose paydata the channel hands to its payment SDK: an Alipay
 * order string for bank_code ALIPAY, a WeChat order for WEIXIN, routed to the provider the switch
 * "weixin_channel" names (IPAY_WEIXIN unless a test sets another). The withholding order asks to
 * sign (sign_url) while "zfbdk_signed" is not set; without a signing step it answers unpaid (with
 * the order id) unless a test sets "paid". Nothing else here pays: the payment SDKs answer unpaid
 * and the WAP page says so.
 */
public class PayChannelRoutes {
    static final String WAP = "https://pay-api.example/weixin/wap.html?order_id=";

    public static void register() {
        VendorServer.Handler order = PayChannelRoutes::order;
        VendorServer.route("pay-api.example/internal/mobile_pay.json", order);
        VendorServer.route("pay-api.example/recharge/create_order.json", order);
        VendorServer.route("pay-api.example/simple/free_way_pay.json", order);
        VendorServer.route("pay-api.example/weixin/wap.html", r -> new VendorServer.Reply(200,
                "<html><body>订单 " + r.param("order_id") + " 未支付</body></html>")
                .header("Content-Type", "text/html; charset=utf-8"));
        VendorServer.route("mgame.sdk.example/internal/daikou_pay.json", r -> {
            JSONObject check = check(r);
            if (check != null) {
                return check;
            }
            String orderId = orderId(r);
            boolean sign = "1".equals(r.param("daikou_sign")) && !VendorServer.isSet("zfbdk_signed");
            if (!sign && !VendorServer.isSet("paid")) {
                return error(600101, "支付未完成").put("order_id", orderId);
            }
            String signUrl = sign ? "https://pay-api.example/zfbpay/sign?order_id=" + orderId : "";
            return new JSONObject().put("error_code", 0).put("order_id", orderId)
                    .put("paydata", new JSONObject().put("sign_url", signUrl).toString());
        });
    }

    private static Object order(VendorServer.Request r) throws Exception {
        JSONObject check = check(r);
        if (check != null) {
            return check;
        }
        String orderId = orderId(r);
        String bank = r.param("bank_code");
        if ("ALIPAY".equals(bank)) {
            String paydata = "out_trade_no=\"" + orderId + "\"&subject=\"" + r.param("product_name")
                    + "\"&total_fee=\"" + Long.parseLong(r.param("amount")) / 100.0 + "\"";
            return new JSONObject().put("error_code", 0).put("order_id", orderId).put("code", "success")
                    .put("paydata", paydata);
        }
        if ("WEIXIN".equals(bank)) {
            Object channel = VendorServer.get("weixin_channel");
            String type = channel == null ? "IPAY_WEIXIN" : channel.toString();
            JSONObject paydata = new JSONObject().put("channel_type", type)
                    .put("bank_trade_code", "T" + orderId).put("inner_trade_code", "I" + orderId)
                    .put("angent_id", "3000" + Math.abs(r.param("app_key").hashCode() % 1000))
                    .put("url", type.endsWith("_WAP") ? WAP + orderId : "")
                    .put("now_params", type.equals("NOW_WEIXIN_SDK") ? "mhtOrderNo=" + orderId
                            + "&mhtOrderAmt=" + r.param("amount") : "");
            return new JSONObject().put("error_code", 0).put("order_id", orderId).put("code", "S")
                    .put("paydata", paydata.toString());
        }
        return error(400, "不支持的支付方式");
    }

    // null when the order may be placed
    private static JSONObject check(VendorServer.Request r) throws Exception {
        if (r.param("user_id") != null && isEmpty(r.param("access_token"))) {
            return error(4010201, "access_token 无效");
        }
        if (isEmpty(r.param("app_key")) || isEmpty(r.param("sign"))) {
            return error(4009909, "签名错误");
        }
        try {
            if (Long.parseLong(r.param("amount")) <= 0) {
                return error(400, "金额错误");
            }
        } catch (RuntimeException e) {
            return error(400, "金额错误");
        }
        return null;
    }

    private static String orderId(VendorServer.Request r) {
        String who = r.param("user_id") != null ? r.param("user_id") : r.param("m2_id");
        return "2" + Math.abs((who + "|" + r.param("app_order_id") + "|" + r.param("amount")).hashCode());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("error_code", code).put("error", msg);
    }
}
