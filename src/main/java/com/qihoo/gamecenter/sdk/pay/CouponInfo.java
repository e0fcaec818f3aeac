/*
 * A mutable holder for one coupon's fields, all stored as strings and filled through setters; only
 * the end of validity and the state can be read back.
 */
package com.qihoo.gamecenter.sdk.pay;

public class CouponInfo {
    private String source;
    private String code;
    private String balance;
    private String limit;
    private String validBegin;
    private String validEnd;
    private String state;
    private String[] validApps;

    public void setSource(String source) {
        this.source = source;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setValidBegin(String validBegin) {
        this.validBegin = validBegin;
    }

    public String getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(String validEnd) {
        this.validEnd = validEnd;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show here.
     */
    public void setValidApps(String[] validApps) {
        this.validApps = validApps;
    }
}
