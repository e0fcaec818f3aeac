/*
 * Links each HTTP request outcome to its Chinese message text. getMessage reads the text held by
 * the enum constant, so a new outcome needs only a new constant and its text.
 */
package com.qihoo.gamecenter.sdk.common.net;

/**
 * Text for each outcome of an HTTP request.
 */
public class ErrorMessages {

    public enum ErrorCode {
        http_req_success("请求成功"),
        http_req_fail("网络请求失败"),
        http_io_exception("网络请求错误"),
        http_time_out("连接超时"),
        http_time_out_response("响应超时"),
        http_server_error("服务器错误"),
        http_illegal_args("参数错误"),
        http_ssl_peer("证书校验失败"),
        http_ssl_exception("SSL连接错误"),
        http_no_network("网络不可用");

        private final String text;

        ErrorCode(String text) {
            this.text = text;
        }
    }

    public static String getMessage(ErrorCode code) {
        return code.text;
    }
}
