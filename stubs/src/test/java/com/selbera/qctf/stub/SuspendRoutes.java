// Stand-in for the vendor's floating-icon server: the float info, the icon's menu and the menu's config.
package com.selbera.qctf.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuspendRoutes {

    static final String FLOAT = "support.vendor.example/float";
    static final String[] MENU = {"账号", "礼包", "论坛"};
    static final String[] WINDOW = {"客服", "公告"};

    /** The switch that holds an app's menu titles (comma-separated) in place of the default ones. */
    public static String menuKey(String appid) {
        return "float.menu." + appid;
    }

    public static void register() {
        VendorServer.route(FLOAT + "/info", r -> {
            String appid = r.param("appid");
            if (isEmpty(appid)) {
                return missing();
            }
            return ok(new JSONObject().put("iconUrl", "https://" + FLOAT + "/icon?appid=" + appid)
                    .put("items", entries(appid, WINDOW)));
        });
        VendorServer.route(FLOAT + "/menu", r -> {
            String appid = r.param("appid");
            if (isEmpty(appid) || isEmpty(r.param("pkg"))) {
                return missing();
            }
            Object titles = VendorServer.get(menuKey(appid));
            return ok(new JSONObject().put("pkg", r.param("pkg")).put("ts", r.param("ts"))
                    .put("items", entries(appid, titles == null ? MENU : titles.toString().split(","))));
        });
        VendorServer.route(FLOAT + "/menuconfig", r -> isEmpty(r.param("appid")) ? missing()
                : ok(new JSONObject().put("message", "游戏 " + r.param("appid") + " 的浮窗")));
        VendorServer.route(FLOAT + "/page", r -> new VendorServer.Reply(200,
                "<html><body><p>" + r.param("name") + "</p></body></html>").header("Content-Type", "text/html; charset=utf-8"));
    }

    private static JSONArray entries(String appid, String[] titles) throws Exception {
        JSONArray items = new JSONArray();
        for (String title : titles) {
            if (!title.isEmpty()) {
                items.put(new JSONObject().put("title", title).put("url", "https://" + FLOAT + "/page?appid=" + appid
                        + "&name=" + java.net.URLEncoder.encode(title, "UTF-8")));
            }
        }
        return items;
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("errno", 0).put("errmsg", "ok").put("data", data);
    }

    private static JSONObject missing() throws Exception {
        return new JSONObject().put("errno", 1).put("errmsg", "missing parameter");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
