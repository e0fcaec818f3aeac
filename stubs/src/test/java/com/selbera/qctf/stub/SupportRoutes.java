// Stand-in for the vendor's support servers: system messages, feature switches, the bulletin and
// competition feeds, and the Sina Weibo bind and share service.
package com.selbera.qctf.stub;

import com.core.util.HashUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportRoutes {

    static final String SUPPORT = "support.vendor.example";
    static final String WEIBO = "share.gameportal.example/11/sinaweibo";
    static final String[] FEEDS = {"bulletin", "bulletinlist", "bulletinstatus", "competition", "ranking", "match", "prize"};

    /**
     * The switch that says this user (the Q/T cookies' account) of this app id has bound a Weibo account; the bind
     * page's "bind" sets it through the one-use ticket that gettoken put in the bind URL for that user.
     */
    private static String boundKey(VendorServer.Request r) {
        return "weibo.bound." + r.param("appid") + "." + LoginRoutes.user(r);
    }

    public static void register() {
        VendorServer.route(SUPPORT + "/sysmsg/list", r -> {
            String cookie = r.header("cookie");
            if (cookie == null || !cookie.contains("Q=") || !cookie.contains("T=")) {
                return new JSONObject().put("errno", 4010201).put("errmsg", "not logged in");
            }
            JSONObject msg = new JSONObject().put("title", "系统消息")
                    .put("content", "用户 " + r.param("qid") + " 的消息").put("time", System.currentTimeMillis());
            return ok(new JSONObject().put("messages", new JSONArray().put(msg)));
        });
        VendorServer.route(SUPPORT + "/feature/list", r -> ok(new JSONObject().put("features",
                new JSONObject().put("bbs", true).put("sysmsg", true).put("weibo_share", !isEmpty(r.param("appid"))))));
        for (final String feed : FEEDS) {
            VendorServer.route(SUPPORT + "/feed/" + feed, r -> ok(new JSONObject().put("feed", feed)
                    .put("appid", r.param("appid")).put("qid", r.param("qid")).put("time", System.currentTimeMillis())));
        }
        VendorServer.route(SUPPORT + "/bulletin/page", r -> html("<p>bulletin " + r.param("id") + "</p>"));

        VendorServer.route(WEIBO + "/gettoken", r -> {
            if (isEmpty(r.param("appid")) || isEmpty(r.param("signid"))) {
                return new JSONObject().put("errno", 1).put("errmsg", "missing parameter");
            }
            String key = boundKey(r);
            String ticket = HashUtils.md5(key + System.nanoTime());
            VendorServer.set("weibo.ticket." + ticket, key);
            return ok(new JSONObject().put("status", VendorServer.isSet(key) ? 1 : -11)
                    .put("bindurl", "https://" + WEIBO + "/bind?appid=" + r.param("appid") + "&ticket=" + ticket));
        });
        VendorServer.route(WEIBO + "/bind", r -> html("<a href=\"https://" + WEIBO + "/dobind?appid=" + r.param("appid")
                + "&ticket=" + r.param("ticket") + "\">bind</a> <a href=\"https://" + WEIBO + "/bindend?appid="
                + r.param("appid") + "&result=false\">cancel</a>"));
        VendorServer.route(WEIBO + "/dobind", r -> {
            Object bound = VendorServer.get("weibo.ticket." + r.param("ticket"));
            VendorServer.set("weibo.ticket." + r.param("ticket"), null);
            if (bound != null) {
                VendorServer.set((String) bound, true);
            }
            return new VendorServer.Reply(302, "")
                    .header("Location", "https://" + WEIBO + "/bindend?appid=" + r.param("appid") + "&result=" + (bound != null));
        });
        VendorServer.route(WEIBO + "/bindend", r -> html("<p>" + r.param("result") + "</p>"));
        VendorServer.route(WEIBO + "/share", r -> {
            if (!VendorServer.isSet(boundKey(r))) {
                return new JSONObject().put("errno", -11).put("errmsg", "not bound");
            }
            String type = r.header("content-type");
            boolean picture = type != null && type.startsWith("multipart/") && r.body.contains("name=\"picture\"");
            return ok(new JSONObject().put("status", 1).put("picture", picture));
        });
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("errno", 0).put("errmsg", "ok").put("data", data);
    }

    static VendorServer.Reply html(String body) {
        return new VendorServer.Reply(200, "<html><body>" + body + "</body></html>")
                .header("Content-Type", "text/html; charset=utf-8");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
