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
        // Echo: answers what it got; ?status=N answers with that status, ?set_cookie=a|b sends Set-Cookie
        // headers, ?deskey=K DES-encrypts the answer with K (Base64, as the SDK's encrypted replies).
        VendorServer.route("*/echo", r -> {
            JSONObject json = new JSONObject().put("errno", 0).put("method", r.method).put("host", r.host)
                    .put("path", r.path).put("params", new JSONObject(r.params))
                    .put("cookie", r.header("cookie") == null ? "" : r.header("cookie"))
                    .put("user_agent", r.header("user-agent"));
            String status = r.param("status");
            String body = r.param("deskey") == null ? json.toString() : des(json.toString(), r.param("deskey"));
            VendorServer.Reply reply = new VendorServer.Reply(status == null ? 200 : Integer.parseInt(status), body);
            if (r.param("set_cookie") != null) {
                for (String c : r.param("set_cookie").split("\\|")) {
                    reply.header("Set-Cookie", c);
                }
            }
            return reply;
        });
    }

    static String des(String text, String key) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
