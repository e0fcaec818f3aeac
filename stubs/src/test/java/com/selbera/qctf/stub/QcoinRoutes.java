// Stand-in routes of the vendor's Q-coin server: order, pay with a password, set and verify the pay passwords.
package com.selbera.qctf.stub;

import org.json.JSONObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passwords live in the server's switches (cleared by reset), per qid: "qcoin_pay_pwd:QID",
 * "qcoin_mobile_pwd:QID", "qcoin_mobile:QID"; a test may set them as a user's stored account. A right mobile
 * password issues a new token ("qcoin_mobile_token:QID"), which the pay server's set_limit_v2 takes once.
 * Payments answer UNPAID unless the test set "paid".
 */
public class QcoinRoutes {
    private static final String BASE = "mgame.sdk.example/qcoin/";
    private static final AtomicInteger TRADES = new AtomicInteger();

    public static void register() {
        VendorServer.route(BASE + "verify_mobile_pwd.json", r -> {
            String qid = r.param("qid");
            String stored = (String) VendorServer.get("qcoin_mobile_pwd:" + qid);
            Object failed = VendorServer.get("qcoin_fails:" + qid);
            int fails = failed == null ? 0 : (Integer) failed;
            if (!loggedIn(r)) {
                return error("1008", "登录已失效");
            }
            if (stored == null) {
                return error("2537", "未设置手机支付密码");
            }
            if (fails >= 3) {
                return error("2544", "密码错误次数过多，已锁定");
            }
            if (!stored.equals(r.param("pay_pwd"))) {
                VendorServer.set("qcoin_fails:" + qid, fails + 1);
                return error(fails + 1 >= 3 ? "2544" : "2545", "手机支付密码错误");
            }
            VendorServer.set("qcoin_fails:" + qid, 0);
            String token = "mpt" + java.util.UUID.randomUUID().toString().replace("-", "");
            VendorServer.set("qcoin_mobile_token:" + qid, token);
            return ok(new JSONObject().put("token", token));
        });
        VendorServer.route(BASE + "set_pay_pwd.json", r -> {
            String qid = r.param("qid");
            String type = r.param("pwd_type");
            if (!loggedIn(r)) {
                return error("1008", "登录已失效");
            }
            if (r.param("pwd") == null || !r.param("pwd").matches("\\d{6}")) {
                return error("2506", "密码须为6位数字");
            }
            if ("mobile".equals(type)) {
                if (r.param("mobile") == null || !r.param("mobile").matches("1\\d{10}")) {
                    return error("2506", "手机号不正确");
                }
                VendorServer.set("qcoin_mobile:" + qid, r.param("mobile"));
                VendorServer.set("qcoin_mobile_pwd:" + qid, r.param("pwd"));
            } else {
                VendorServer.set("qcoin_pay_pwd:" + qid, r.param("pwd"));
            }
            return ok(new JSONObject().put("qid", qid).put("pwd_type", type));
        });
        VendorServer.route(BASE + "create_order.json", r -> {
            String qid = r.param("qid");
            if (!loggedIn(r)) {
                return error("1008", "登录已失效");
            }
            if ("recharge".equals(r.param("type"))) {
                return ok(new JSONObject().put("trade_id", "QR" + TRADES.incrementAndGet()).put("amount", r.param("amount"))
                        .put("pay_status", VendorServer.isSet("paid") ? "PAID" : "UNPAID"));
            }
            String token = r.param("token");
            if (token == null || r.param("seckey") == null) {
                return error("400", "订单信息不全");
            }
            String yuan = String.format(Locale.US, "%.2f", Long.parseLong(r.param("amount")) / 100.0);
            String qcoin = r.param("qcoin_amount") == null ? "0" : r.param("qcoin_amount");
            return ok(new JSONObject().put("trade_id", "QC" + token).put("amount", yuan).put("pay_amount", yuan)
                    .put("balance", qcoin).put("qcoin_amount", qcoin).put("login_name", r.param("login_name"))
                    .put("channel_type", VendorServer.get("qcoin_mobile:" + qid) != null ? "2" : "1")
                    .put("default_channel_flag", VendorServer.get("qcoin_pay_pwd:" + qid) != null ? "Y" : "N")
                    .put("preferred_channel_flag", VendorServer.get("qcoin_mobile_pwd:" + qid) != null ? "Y" : "N")
                    .put("reset_token", "rt" + token).put("reset_sign", "rs" + token).put("reset_extra", qid)
                    .put("mobile_pwd_token", "mt" + token).put("mobile_pwd_sign", "ms" + token).put("mobile_pwd_extra", qid));
        });
        VendorServer.route(BASE + "pay_order.json", r -> {
            String kind = "mobile".equals(r.param("pwd_type")) ? "qcoin_mobile_pwd:" : "qcoin_pay_pwd:";
            String stored = (String) VendorServer.get(kind + r.param("qid"));
            if (!loggedIn(r)) {
                return error("1008", "登录已失效");
            }
            if (stored == null) {
                return error("2537", "未设置支付密码");
            }
            if (!stored.equals(r.param("pwd"))) {
                return error("2545", "支付密码错误");
            }
            return ok(new JSONObject().put("trade_id", r.param("trade_id"))
                    .put("pay_status", VendorServer.isSet("paid") ? "PAID" : "UNPAID"));
        });
    }

    private static boolean loggedIn(VendorServer.Request r) {
        String cookie = r.header("cookie");
        return cookie != null && cookie.contains("Q=") && cookie.contains("T=");
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("errno", "0").put("errmsg", "").put("data", data);
    }

    private static JSONObject error(String errno, String msg) throws Exception {
        return new JSONObject().put("errno", errno).put("errno_ex", "").put("errmsg", msg);
    }
}
