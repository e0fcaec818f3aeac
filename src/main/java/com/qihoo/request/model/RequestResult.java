package com.qihoo.request.model;

/**
 * Outcome of one request: errno 0 is success; data is the answer's text.
 */
public class RequestResult {
    public int errno = -1;
    public String errmsg;
    public String data;
    public Object payload;
}
