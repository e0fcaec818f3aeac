package com.qihoo.gamecenter.sdk.common.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Backup addresses for hosts whose name lookup is hijacked: host to IP. The table is empty, so no
 * request is sent to an IP.
 */
public class DnsResolver {
    private static DnsResolver instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized DnsResolver getInstance(Context context) {
        if (instance == null) {
            instance = new DnsResolver();
        }
        return instance;
    }

    /**
     * The IP for the url's host, or null.
     */
    public String getIp(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? null : table.get(host.toLowerCase());
    }

    public boolean shouldUseIp(String url) {
        return !TextUtils.isEmpty(getIp(url));
    }
}
