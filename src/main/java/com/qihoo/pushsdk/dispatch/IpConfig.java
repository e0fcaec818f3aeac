/*
 * Mutable holder for an IP and port, plus the network type and SSID set alongside them; the fields
 * start as null and 0.
 */
package com.qihoo.pushsdk.dispatch;

public class IpConfig {

    private String netType;

    private String ssid;

    private String ip;

    private int port;

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
