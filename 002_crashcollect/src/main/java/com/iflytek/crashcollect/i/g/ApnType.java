/*
 * WIFI plus six access-point constants; renaming one changes its name's text.
 */
package com.iflytek.crashcollect.i.g;

/** Kinds of access point; the name goes into the request. */
public enum ApnType {
    WIFI, CMWAP, CMNET, UNIWAP, UNINET, CTWAP, CTNET
}
