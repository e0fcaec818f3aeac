// Stand-in for the ipaynow WeChat-pay plug-in's result (not served by any registry).
package com.ipaynow.wechatpay.plugin.manager.route.dto;

public class ResponseParams {
    // "00" paid, "01" failed, "02" cancelled, "03" unknown
    public String respCode;
    public String errorCode;
    public String respMsg;
}
