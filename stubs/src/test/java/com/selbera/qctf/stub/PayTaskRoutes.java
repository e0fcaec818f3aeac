// Stand-in routes of the vendor's pay servers for the bank-card, coupon, limit, history and order tasks.
package com.selbera.qctf.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted requests post only k (the DES key wrapped with the vendor's RSA key, which this server cannot
 * open) and d (the signed query, DES). A test hands the key over with {@code VendorServer.set("deskey", key)},
 * as the vendor's server would unwrap it from k; without it d stays unread. Payments answer unpaid unless
 * {@code VendorServer.set("paid", true)}; the Alipay withholding answers unsigned unless "zfbdk_signed".
 * State (limits, unbound cards) lives in the server's switches, so reset() clears it.
 */
public class PayTaskRoutes {

    public static void register() {
        VendorServer.route("api.example/bankpay/query_card_no.json", r -> {
            String card = new JSONObject(inner(r).getOrDefault("quick_info", "{}")).optString("card_no");
            if (card.length() < 6) {
                return err(1, "无法识别的卡号");
            }
            boolean credit = card.startsWith("4") || card.startsWith("5");
            return ok().put("bank", card.startsWith("62") ? "银联" : credit ? "VISA" : "其他银行")
                    .put("bank_type", card.substring(0, 6)).put("cardtype", credit ? "credit" : "debit")
                    .put("channel_type", "quick").put("card_no", card).put("cardlastno", card.substring(card.length() - 4))
                    .put("max_money", credit ? 500000 : 200000).put("active", 1).put("highrisk", 0).put("sub_bank_code", card.substring(0, 4));
        });
        VendorServer.route("api.example/bankpay/confirmpay.json", r -> {
            String order = inner(r).get("order_id");
            return (VendorServer.isSet("paid") ? ok() : err(600101, "支付未完成")).put("order_id", order == null ? "" : order);
        });
        VendorServer.Handler cardOrder = r -> {
            String order = orderId(r.params);
            remember(r.param("user_id"), order, r.param("amount"));
            JSONObject out = ok().put("order_id", order).put("channel_type", "quick").put("smscodelen", 6);
            if (VendorServer.isSet("paid")) {
                return out.put("status", 1).put("pay_ret", "success");
            }
            return out.put("status", 0).put("pay_ret", "unpaid").put("need_send_sms", 1).put("has_send_sms", 1).put("interval", 60);
        };
        VendorServer.route("mgame.example/recharge/create_order.json", cardOrder);
        VendorServer.route("mgame.example/internal/mobile_pay.json", cardOrder);
        VendorServer.route("mgame.sdk.example/internal/mobile_pay.json", r -> {
            if (r.param("access_token") == null) {
                return err(4010201, "access_token无效");
            }
            // The Q/T cookies travel RSA-wrapped in pay_info1, which this server cannot open: a test says they expired.
            if (VendorServer.isSet("qt_expired")) {
                return err(4009911, "Q/T已过期");
            }
            if (!VendorServer.isSet("paid")) {
                return err(4009909, "360币余额不足");
            }
            String order = orderId(r.params);
            remember(r.param("user_id"), order, r.param("amount"));
            return ok().put("code", "success").put("order_id", order).put("paydata", "qcoin:" + r.param("amount"))
                    .put("record", new JSONObject().put("token", "t" + order).put("seckey", Integer.toHexString(order.hashCode())));
        });
        VendorServer.route("mgame.example/bankpay/getverify.json", r -> {
            String order = inner(r).get("order_id");
            return order == null ? err(1, "参数错误") : ok().put("order_id", order).put("interval", 60);
        });
        VendorServer.route("api.example/page/history_list_v2", r -> {
            Map<String, String> in = inner(r);
            Object orders = VendorServer.get("orders:" + in.get("user_id"));
            return ok().put("page", in.getOrDefault("page", "1")).put("data", orders == null ? new JSONArray() : orders);
        });
        VendorServer.route("mgame.sdk.example/feedback/my_list.json", r ->
                ok().put("user_id", r.param("user_id") == null ? "" : r.param("user_id")).put("data", new JSONArray()));
        VendorServer.route("support.vendor.example/feedback/faq.json", r -> ok().put("data", new JSONArray()
                .put(new JSONObject().put("q", "支付后没有到账怎么办？").put("a", "请稍候刷新，或联系客服。"))));
        VendorServer.route("mgame.sdk.example/coupon/query.json", r -> {
            String status = inner(r).get("status");
            JSONArray list = new JSONArray();
            for (JSONObject coupon : coupons()) {
                if (status == null || "0".equals(status) || status.equals(coupon.getString("coupon_status"))) {
                    list.put(coupon);
                }
            }
            return ok().put("time", day(0)).put("coupons", list);
        });
        VendorServer.route("mgame.sdk.example/coupon/query_total.json", r -> {
            int[] n = new int[6];
            for (JSONObject coupon : coupons()) {
                n[coupon.getInt("coupon_status")]++;
            }
            return ok().put("valid_coupons", String.valueOf(n[1]))
                    .put("total_coupon", new JSONObject().put("1", "" + n[1]).put("2", "" + n[2]).put("3", "" + n[3]));
        });
        VendorServer.route("mgame.sdk.example/mobile/query_mobilepwd.json", r -> ok()
                .put("has_mobilepwd", VendorServer.isSet("has_mobilepwd") ? "1" : "0")
                .put("has_qcoinpwd", VendorServer.isSet("has_qcoinpwd") ? "1" : "0"));
        VendorServer.route("mgame.example/bankpay/query_limit.json", r -> {
            Map<String, String> in = inner(r);
            JSONObject limit = (JSONObject) VendorServer.get("limit:" + in.get("user_id"));
            return ok().put("pin_amount", limit == null ? 20000 : limit.getLong("pin_amount"))
                    .put("limit_switch", limit == null ? 0 : limit.optInt("limit_switch", 1))
                    .put("has_mobilepwd", in.getOrDefault("has_mobilepwd", "0"))
                    .put("valid_amounts", new JSONArray().put(20000).put(50000).put(100000));
        });
        VendorServer.Handler setLimit = r -> {
            Map<String, String> in = inner(r);
            if (in.get("pin_amount") == null) {
                return err(1, "参数错误");
            }
            JSONObject limit = new JSONObject().put("pin_amount", Long.parseLong(in.get("pin_amount")));
            if (in.get("limit_switch") != null) {
                limit.put("limit_switch", Integer.parseInt(in.get("limit_switch")));
            }
            VendorServer.set("limit:" + in.get("user_id"), limit);
            return ok();
        };
        VendorServer.route("mgame.example/bankpay/set_limit.json", setLimit);
        VendorServer.route("mgame.sdk.example/bankpay/set_limit_v2.json", setLimit);
        VendorServer.route("mgame.example/bankpay/unbind_card.json", r -> {
            Map<String, String> in = inner(r);
            String bindId = new JSONObject(in.getOrDefault("quick_info", "{}")).optString("bind_id");
            if (!cards(in.get("user_id")).has(bindId)) {
                return new JSONObject().put("error_code", 1).put("error_msg", "未找到绑定的卡").put("bind_id", bindId);
            }
            VendorServer.set("unbound:" + bindId, true);
            return ok().put("error_msg", "").put("bind_id", bindId);
        });
        VendorServer.route("mgame.example/bankpay/bind_cards.json", r -> {
            JSONObject cards = cards(r.param("user_id"));
            JSONArray list = new JSONArray();
            for (java.util.Iterator<String> it = cards.keys(); it.hasNext(); ) {
                list.put(cards.get(it.next()));
            }
            return ok().put("cards", list);
        });
        // Not ready (warning 11) until the last retry asks with page_flag 1; then the bound cards are to be reloaded.
        VendorServer.route("mgame.example/bankpay/credit_query.json", r -> "1".equals(r.param("page_flag"))
                ? ok().put("warning", 0).put("text", "信用卡可用").put("reload_cards", 1)
                : ok().put("warning", 11).put("text", "查询中"));
        VendorServer.route("api.example/zfbpay/query_sign_status.json", r -> {
            boolean signed = VendorServer.isSet("zfbdk_signed");
            String m2 = r.param("m2") == null ? "" : r.param("m2");
            return ok().put("sign_data", new JSONObject().put("token", "zfb" + Integer.toHexString(m2.hashCode()))
                    .put("sign_url", signed ? "" : "https://pay-api.example/zfbpay/sign?m2=" + m2)
                    .put("account_id", signed ? "2088" + Math.abs(m2.hashCode()) : ""));
        });
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("error_code", 0);
    }

    private static JSONObject err(int code, String msg) throws Exception {
        return new JSONObject().put("error_code", code).put("error", msg);
    }

    /** The fields of d, read with the key a test handed over; empty when there is none or it does not fit. */
    static Map<String, String> inner(VendorServer.Request r) {
        Map<String, String> out = new HashMap<>();
        Object key = VendorServer.get("deskey");
        if (key == null || r.param("d") == null) {
            return out;
        }
        try {
            byte[] k = key.toString().getBytes(StandardCharsets.UTF_8);
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
            String query = new String(c.doFinal(Base64.getMimeDecoder().decode(r.param("d"))), StandardCharsets.UTF_8);
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (Exception e) {
            out.clear();
        }
        return out;
    }

    private static String orderId(Map<String, String> p) {
        return "7" + Math.abs((p.get("user_id") + "|" + p.get("app_order_id") + "|" + p.get("amount")).hashCode());
    }

    private static synchronized void remember(String user, String order, String amount) throws Exception {
        JSONArray orders = (JSONArray) VendorServer.get("orders:" + user);
        if (orders == null) {
            VendorServer.set("orders:" + user, orders = new JSONArray());
        }
        orders.put(new JSONObject().put("order_id", order).put("amount", amount));
    }

    /** Every user has two bound cards until one is unbound. */
    private static JSONObject cards(String user) throws Exception {
        JSONObject cards = new JSONObject();
        String[][] all = {{"b1" + user, "6222020200112233", "debit"}, {"b2" + user, "4367480012345678", "credit"}};
        for (String[] c : all) {
            if (!VendorServer.isSet("unbound:" + c[0])) {
                cards.put(c[0], new JSONObject().put("bind_id", c[0]).put("card_no", c[1]).put("cardtype", c[2])
                        .put("cardlastno", c[1].substring(12)).put("channel_type", "quick").put("sub_bank_code", c[1].substring(0, 4)));
            }
        }
        return cards;
    }

    /** One coupon per status 1..5, and one more of status 1 that ends tomorrow. */
    private static JSONObject[] coupons() throws Exception {
        JSONObject[] list = new JSONObject[6];
        for (int i = 0; i < 6; i++) {
            int status = i == 5 ? 1 : i + 1;
            list[i] = new JSONObject().put("coupon_source", "活动").put("code", "C" + i).put("balance", "" + (i + 1) * 100)
                    .put("coupon_limit", "1000").put("valid_begin", day(-10)).put("valid_end", day(i == 5 ? 1 : 30))
                    .put("coupon_status", String.valueOf(status)).put("valid_apps", new JSONArray().put("all"));
        }
        return list;
    }

    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }
}
