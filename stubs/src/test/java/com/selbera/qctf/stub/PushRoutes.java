// Stand-in route of the push dispatch server: the push servers (ip[:port] lines) of a product.
package com.selbera.qctf.stub;

public class PushRoutes {

    public static void register() {
        // A product is an app id (digits): it gets two push servers, one on a port of its own.
        // Another product has none (empty list); a request without product is refused.
        VendorServer.route("dispatch.example/list/get", r -> {
            String product = r.param("product");
            if (product == null || product.isEmpty()) {
                return new VendorServer.Reply(400, "no product");
            }
            String body = product.matches("\\d+")
                    ? "127.0.0.1:" + (20000 + Long.parseLong(product) % 1000) + "\n127.0.0.1\n" : "";
            return new VendorServer.Reply(200, body).header("Content-Type", "text/plain; charset=utf-8");
        });
    }
}
