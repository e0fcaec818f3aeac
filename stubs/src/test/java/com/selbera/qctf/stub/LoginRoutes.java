// Stand-in for the vendor's user centre, OAuth, certificate and real-name servers (routes of VendorServer).
package com.selbera.qctf.stub;

import com.core.util.HashUtils;
import com.qihoo.gamecenter.sdk.common.util.KeyEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Accounts live here while the JVM runs: a test adds one with {@link #account}, an SMS-code
 * register adds one. Logins answer Set-Cookie Q then T; the cookies name a session that the QT
 * login and the OAuth call read back.
 */
public final class LoginRoutes {
    private static final String UC = "login.gamecenter.example/intf.php?method=";
    private static final Map<String, String> PASSWORDS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> SESSIONS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> TOKENS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> SMS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> ID_NUMBERS = Collections.synchronizedMap(new HashMap<>());

    public static void account(String name, String password) {
        PASSWORDS.put(name, password);
    }

    /** The last SMS code sent to the account, as the phone would show it. */
    public static String lastSms(String account) {
        return SMS.get(account);
    }

    public static void register() {
        VendorServer.route(UC + "UserIntf.login", r -> {
            String name = r.param("username");
            if (!PASSWORDS.containsKey(name)) {
                return error(5007, "account does not exist");
            }
            if (!PASSWORDS.get(name).equals(r.param("password"))) {
                return error(5009, "wrong password");
            }
            return loggedIn(name);
        });
        VendorServer.route(UC + "CommonAccount.getUserInfo", r -> {
            String name = user(r);
            return name == null ? error(4010207, "login expired") : loggedIn(name);
        });
        VendorServer.route(UC + "CommonAccount.mobileLoginByToken", r -> {
            String name = TOKENS.get(r.param("token"));
            return name == null || !name.equals(r.param("account")) ? error(4010206, "bad token") : loggedIn(name);
        });
        VendorServer.route(UC + "CommonAccount.sendSmsCode", r -> {
            String code = String.format("%06d", java.util.concurrent.ThreadLocalRandom.current().nextInt(1000000));
            SMS.put(r.param("account"), code);
            return new JSONObject().put("errno", 0).put("errmsg", "");
        });
        VendorServer.route(UC + "CommonAccount.register", r -> {
            String name = r.param("account");
            String code = r.param("smscode");
            if (code == null || !code.equals(SMS.remove(name))) {
                return error(5011, "wrong code");
            }
            PASSWORDS.putIfAbsent(name, HashUtils.md5(name + System.nanoTime()));
            return loggedIn(name);
        });
        VendorServer.route("openapi.gamecenter.example/oauth2/authorize.json", r -> {
            String name = user(r);
            if (name == null) {
                return new JSONObject().put("error_code", "4010201").put("error", "not logged in");
            }
            return token(name);
        });
        for (String page : new String[]{"prod_use_agreement", "ue_plan"}) {
            VendorServer.route("game-portal.example/htmlpage/" + page + ".html", r -> SupportRoutes.html("<p>" + r.host + r.path + "</p>"));
        }
        VendorServer.route("i.gamecenter.example/findpwdwap", r -> SupportRoutes.html("<p>find the password of " + r.param("account") + "</p>"));
        VendorServer.route("api.vendor.example/10/system/updatecertificate", LoginRoutes::certificate);
        VendorServer.route("api.vendor.example/10/realname/submit", r -> {
            String id = r.param("idcard") == null ? "" : r.param("idcard").toUpperCase();
            if (r.param("name") == null || r.param("name").trim().isEmpty() || !validId(id)) {
                return error(1, "invalid name or id number");
            }
            ID_NUMBERS.put(r.param("qid"), id);
            return new JSONObject().put("errno", 0).put("data", new JSONObject().put("status", status(r.param("qid"))));
        });
        VendorServer.route("api.vendor.example/10/antiaddiction/status", r -> new JSONObject().put("error_code", 0)
                .put("content", new JSONObject().put("ret", new JSONArray().put(new JSONObject().put("status", status(r.param("qid")))))));
    }

    private static JSONObject error(int errno, String msg) throws Exception {
        return new JSONObject().put("errno", errno).put("errmsg", msg);
    }

    public static String qid(String name) {
        return String.valueOf(Long.parseLong(HashUtils.md5(name).substring(0, 10), 16));
    }

    private static JSONObject token(String name) throws Exception {
        String token = qid(name) + "." + HashUtils.md5(name + System.nanoTime());
        TOKENS.put(token, name);
        return new JSONObject().put("access_token", token).put("expires_in", 36000)
                .put("refresh_token", HashUtils.md5(token)).put("scope", "basic");
    }

    private static VendorServer.Reply loggedIn(String name) throws Exception {
        String q = "u" + HashUtils.md5(name + System.nanoTime());
        String t = HashUtils.md5(q);
        SESSIONS.put(q + "|" + t, name);
        JSONObject user = new JSONObject().put("qid", qid(name)).put("username", name)
                .put("nickname", name).put("qoauth_token", token(name).toString());
        return new VendorServer.Reply(200, new JSONObject().put("errno", 0).put("errmsg", "").put("user", user))
                .header("Set-Cookie", "Q=" + q + "; path=/").header("Set-Cookie", "T=" + t + "; path=/");
    }

    /** The account whose Q/T cookies the request carries, or null. */
    public static String user(VendorServer.Request r) {
        return SESSIONS.get(cookie(r, "Q") + "|" + cookie(r, "T"));
    }

    private static String cookie(VendorServer.Request r, String name) {
        String all = r.header("cookie");
        for (String part : all == null ? new String[0] : all.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    /** 0 not verified, 1 verified adult, 2 verified minor (from the birth date in the id number). */
    private static int status(String qid) {
        String id = qid == null ? null : ID_NUMBERS.get(qid);
        if (id == null) {
            return 0;
        }
        int born = Integer.parseInt(id.substring(6, 14));
        int today = Integer.parseInt(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
        return today - born >= 180000 ? 1 : 2;
    }

    /** 18 characters with the ISO 7064 mod 11-2 check character that mainland id numbers carry. */
    static boolean validId(String id) {
        if (!id.matches("\\d{17}[0-9X]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    /**
     * The signed request carries the DES key wrapped in rkey and the parameters encrypted in signid;
     * the answer is encrypted with that key. Certificates go out only when the caller's version is
     * not the server's (the first characters of the certificate's hash).
     */
    private static Object certificate(VendorServer.Request r) throws Exception {
        byte[] key = KeyEncoder.encode(Base64.getMimeDecoder().decode(r.param("rkey")));
        Map<String, String> signed = new HashMap<>();
        String plain = new String(NetRoutes.des(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(r.param("signid"))), StandardCharsets.UTF_8);
        for (String pair : plain.split("&")) {
            String[] kv = pair.split("=", 2);
            signed.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String cert = Base64.getEncoder().encodeToString(serverCertificate());
        String version = HashUtils.md5(cert).substring(0, 8);
        JSONObject result = new JSONObject().put("version", version);
        if (!version.equals(signed.get("version"))) {
            result.put("certificate", new JSONObject().put("default", cert).put("openapi.gamecenter.example", cert));
        }
        JSONObject answer = new JSONObject().put("errno", 0).put("ip", r.remote).put("data", new JSONObject().put("result", result));
        return Base64.getEncoder().encodeToString(NetRoutes.des(Cipher.ENCRYPT_MODE, key, answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] serverCertificate() throws Exception {
        KeyStore ks = VendorServer.keyStore();
        return ks.getCertificate(ks.aliases().nextElement()).getEncoded();
    }
}
