/*
 * Only the first nLen bytes of szData are valid; a negative nLen is an AudioRecord error code.
 */
package com.iflytek.util;

/**
 * Receives what IflyRecorder reads: the buffer and the count AudioRecord.read returned.
 */
public interface IflyRecorderListener
{
    void OnReceiveBytes(byte[] szData, int nLen);
}
