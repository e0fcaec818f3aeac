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
 * State (limits, orders, bound cards, coupons) lives in the server's switches per user, so reset() clears it:
 * a card payment binds its card, a test issues coupons ({@link #issueCoupon}), and set_limit_v2 takes only
 * the token that the Q-coin server's password check issued to that user.
 */
public class PayTaskRoutes {

    public static void register() {
        VendorServer.route("api.example/bankpay/query_card_no.json", r -> {
            String card = new JSONObject(inner(r).getOrDefault("quick_info", "{}")).optString("card_no");
            if (!card.matches("\\d{12,19}")) {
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
            bind(r.param("user_id"), new JSONObject(r.params.getOrDefault("quick_info", "{}")).optString("card_no"));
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
            // With has_qcoinpwd the order is paid on the Q-coin screen, through QcoinRoutes' pay route.
            if (!VendorServer.isSet("paid") && !"1".equals(r.param("has_qcoinpwd"))) {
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
            if (in.get("user_id") == null) {
                return err(1, "参数错误");
            }
            JSONArray orders = list("orders:" + in.get("user_id")), page = new JSONArray();
            int n = Integer.parseInt(in.getOrDefault("page", "1")), size = Integer.parseInt(in.getOrDefault("page_size", "15"));
            for (int i = (n - 1) * size; i >= 0 && i < Math.min(orders.length(), n * size); i++) {
                page.put(orders.get(i));
            }
            return ok().put("page", n).put("total", orders.length()).put("data", page);
        });
        VendorServer.route("mgame.sdk.example/feedback/my_list.json", r ->
                ok().put("user_id", r.param("user_id") == null ? "" : r.param("user_id")).put("data", new JSONArray()));
        VendorServer.route("support.vendor.example/feedback/faq.json", r -> ok().put("data", new JSONArray()
                .put(new JSONObject().put("q", "支付后没有到账怎么办？").put("a", "请稍候刷新，或联系客服。"))));
        VendorServer.route("mgame.sdk.example/coupon/query.json", r -> {
            Map<String, String> in = inner(r);
            String status = in.get("status");
            if (in.get("user_id") == null) {
                return err(1, "参数错误");
            }
            JSONArray coupons = list("coupons:" + in.get("user_id")), list = new JSONArray();
            for (int i = 0; i < coupons.length(); i++) {
                if (status == null || "0".equals(status) || status.equals(coupons.getJSONObject(i).getString("coupon_status"))) {
                    list.put(coupons.get(i));
                }
            }
            return ok().put("time", day(0)).put("coupons", list);
        });
        VendorServer.route("mgame.sdk.example/coupon/query_total.json", r -> {
            String user = inner(r).get("user_id");
            if (user == null) {
                return err(1, "参数错误");
            }
            JSONArray coupons = list("coupons:" + user);
            int[] n = new int[6];
            for (int i = 0; i < coupons.length(); i++) {
                n[coupons.getJSONObject(i).getInt("coupon_status")]++;
            }
            return ok().put("valid_coupons", String.valueOf(n[1]))
                    .put("total_coupon", new JSONObject().put("1", "" + n[1]).put("2", "" + n[2]).put("3", "" + n[3]));
        });
        // The passwords the user set at the Q-coin server (QcoinRoutes).
        VendorServer.route("mgame.sdk.example/mobile/query_mobilepwd.json", r -> {
            String user = inner(r).get("user_id");
            return user == null ? err(1, "参数错误") : ok()
                    .put("has_mobilepwd", VendorServer.get("qcoin_mobile_pwd:" + user) != null ? "1" : "0")
                    .put("has_qcoinpwd", VendorServer.get("qcoin_pay_pwd:" + user) != null ? "1" : "0");
        });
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
        // Only with the token that verify_mobile_pwd issued to this user, once.
        VendorServer.route("mgame.sdk.example/bankpay/set_limit_v2.json", r -> {
            Map<String, String> in = inner(r);
            Object issued = VendorServer.get("qcoin_mobile_token:" + in.get("user_id"));
            if (issued == null || !issued.equals(in.get("token"))) {
                return err(2546, "支付密码验证已失效，请重新验证");
            }
            VendorServer.set("qcoin_mobile_token:" + in.get("user_id"), null);
            return setLimit.handle(r);
        });
        VendorServer.route("mgame.example/bankpay/unbind_card.json", r -> {
            Map<String, String> in = inner(r);
            String bindId = new JSONObject(in.getOrDefault("quick_info", "{}")).optString("bind_id");
            JSONArray cards = list("cards:" + in.get("user_id"));
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i).getString("bind_id").equals(bindId)) {
                    cards.remove(i);
                    return ok().put("error_msg", "").put("bind_id", bindId);
                }
            }
            return new JSONObject().put("error_code", 1).put("error_msg", "未找到绑定的卡").put("bind_id", bindId);
        });
        VendorServer.route("mgame.example/bankpay/bind_cards.json", r -> ok().put("cards", list("cards:" + r.param("user_id"))));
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

    /** A list kept in the server's switches (a user's orders, bound cards or coupons), made when first asked for. */
    private static synchronized JSONArray list(String key) {
        JSONArray list = (JSONArray) VendorServer.get(key);
        if (list == null) {
            VendorServer.set(key, list = new JSONArray());
        }
        return list;
    }

    private static synchronized void remember(String user, String order, String amount) throws Exception {
        list("orders:" + user).put(new JSONObject().put("order_id", order).put("amount", amount));
    }

    /** The card of a card payment stays bound to the user. */
    private static synchronized void bind(String user, String card) throws Exception {
        JSONArray cards = list("cards:" + user);
        String bindId = "b" + Math.abs((user + "|" + card).hashCode());
        if (card.length() >= 12 && !cards.toString().contains("\"" + bindId + "\"")) {
            cards.put(new JSONObject().put("bind_id", bindId).put("card_no", card)
                    .put("cardtype", card.startsWith("4") || card.startsWith("5") ? "credit" : "debit")
                    .put("cardlastno", card.substring(card.length() - 4)).put("channel_type", "quick").put("sub_bank_code", card.substring(0, 4)));
        }
    }

    /** Issues a coupon to a user, as the vendor's campaigns do; only a test's own call does (like "paid"). */
    public static synchronized void issueCoupon(String user, int status, int daysLeft) throws Exception {
        JSONArray coupons = list("coupons:" + user);
        coupons.put(new JSONObject().put("coupon_source", "活动").put("code", "C" + user + "-" + coupons.length())
                .put("balance", "100").put("coupon_limit", "1000").put("valid_begin", day(-10)).put("valid_end", day(daysLeft))
                .put("coupon_status", String.valueOf(status)).put("valid_apps", new JSONArray().put("all")));
    }

    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }
}
