// Stand-in routes of the vendor servers for the network layer: connectivity probe, user-centre secure info, echo.
package com.selbera.qctf.stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NetRoutes {

    public static void register() {
        VendorServer.route("connect-test.example/", r -> new VendorServer.Reply(200, "success"));
        // The account's secure phone / email: a phone-number or email user name is its own; no name is an error.
        VendorServer.route("login.gamecenter.example/intf.php?method=UserIntf.getSecInfo", r -> {
            String name = r.param("username") == null ? "" : r.param("username");
            if (name.isEmpty()) {
                return new JSONObject().put("errno", 5001).put("errmsg", "username is empty");
            }
            return new JSONObject().put("errno", 0).put("errmsg", "")
                    .put("secmobile", name.matches("1\\d{10}") ? name : "")
                    .put("secemail", name.contains("@") ? name : "");
        });
        // Echo: {"errno":..,"errmsg":..,"data":{what came}}; ?errno=N&errmsg=T answer that error, ?status=N
        // answers with that HTTP status, ?set_cookie=a%7Cb sends Set-Cookie headers, ?deskey=K DES-encrypts the
        // answer with K (Base64, as the SDK's encrypted replies).
        VendorServer.route("*/echo", r -> {
            JSONObject got = new JSONObject().put("method", r.method).put("host", r.host).put("path", r.path)
                    .put("params", new JSONObject(r.params)).put("user_agent", r.header("user-agent"))
                    .put("cookie", r.header("cookie") == null ? "" : r.header("cookie"));
            JSONObject json = new JSONObject().put("errno", r.param("errno") == null ? 0 : Integer.parseInt(r.param("errno")))
                    .put("errmsg", r.param("errmsg") == null ? "" : r.param("errmsg")).put("data", got);
            String status = r.param("status");
            String body = r.param("deskey") == null ? json.toString() : Base64.getEncoder().encodeToString(
                    des(Cipher.ENCRYPT_MODE, r.param("deskey").getBytes(StandardCharsets.UTF_8), json.toString().getBytes(StandardCharsets.UTF_8)));
            VendorServer.Reply reply = new VendorServer.Reply(status == null ? 200 : Integer.parseInt(status), body);
            if (r.param("set_cookie") != null) {
                for (String c : r.param("set_cookie").split("\\|")) {
                    reply.header("Set-Cookie", c);
                }
            }
            return reply;
        });
    }

    /** DES/CBC with the key as IV, as the SDK's encrypted requests and replies. */
    static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        return c.doFinal(data);
    }
}
