/*
 * Five constants: three named operators, then Null and Unknown.
 */
package com.iflytek.crashcollect.i.g;

/** The SIM card's operator. */
public enum Operator {
    China_Mobile, China_Unicom, China_Telecom, Null, Unknown
}
