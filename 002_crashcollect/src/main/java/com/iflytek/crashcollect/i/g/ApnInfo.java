/*
 * Mutable holder for an access point's name, proxy and port, all null until set; the port is kept
 * as text and never checked as a number.
 */
package com.iflytek.crashcollect.i.g;

public class ApnInfo {

    private String apn;
    private String proxy;
    private String port;

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
