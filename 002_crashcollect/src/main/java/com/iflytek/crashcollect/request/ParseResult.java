/*
 * Holds the status and description taken from one server reply; neither is checked, so either may
 * be null.
 */
package com.iflytek.crashcollect.request;

/**
 * The log server's answer: the root's &lt;status&gt; and &lt;descinfo&gt;.
 * Status "0" means the server took the upload; any other status (or none) is a failure whose
 * code is the status and whose message is the descinfo.
 */
public class ParseResult {

    public static final String STATUS_SUCCESS = "0";

    private final String status;
    private final String desc;

    public ParseResult(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public boolean isSuccess() {
        // The constant comes first, so a null status means failure instead of a
        // NullPointerException; only the exact text "0", with no spaces, counts as success.
        return STATUS_SUCCESS.equals(status);
    }

    public String getCode() {
        return status;
    }

    public String getMessage() {
        return desc;
    }
}
