/*
 * Turns raw bytes into 16-bit shorts. Byte order is either chosen by the caller or taken from the
 * host through isBigEndian. A lazily created shared instance is handed out by getInstance.
 * bytesToShortArray splits a buffer into pairs and decodes each pair in host order.
 */
package com.iflytek.aipsdk.common;

import java.nio.ByteOrder;

public class ByteConverter {
    private static ByteConverter instance = null;

    public static ByteConverter getInstance() {
        if (instance == null) {
            instance = new ByteConverter();
        }
        return instance;
    }

    /**
     * @return 系统是否为大端的判断
     */
    public boolean isBigEndian() {
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            return true;
        }
        return false;
    }

    /**
     * Accepts 0 to 2 bytes. For example, {0x12, 0x34} gives 0x1234 big-endian and 0x3412
     * little-endian. A single byte yields its unsigned value, and an empty array yields 0.
     */
    public short bytesToShort(final byte[] buffer, final boolean bigEndian) {
        if (buffer == null) {
            throw new IllegalArgumentException("byte array is null!");
        }
        if (buffer.length > 2) {
            throw new IllegalArgumentException("byte array size > 2 !");
        }
        short res = 0;
        if (bigEndian) {
            for (int i = 0; i < buffer.length; i++) {
                res <<= 8;
                // The mask stops sign extension, so (byte)0x80 adds 0x80 rather than 0xFF80.
                res |= (buffer[i] & 0xff);
            }
        }
        else {
            for (int i = buffer.length - 1; i >= 0; i--) {
                res <<= 8;
                res |= (buffer[i] & 0xff);
            }
        }
        return res;
    }
    
    public short bytesToShort(final byte[] buffer){
    	return bytesToShort(buffer, isBigEndian());
    }

  public short[] bytesToShortArray(byte[] buffer) {
    // An odd trailing byte is ignored; for example, 5 bytes give 2 shorts. A null buffer throws
    // NullPointerException here rather than the IllegalArgumentException above.
    short[] res = new short[buffer.length / 2];
    for (int i = 0; i < res.length; i++) {
      byte[] t = new byte[2];
      for (int j = 0; j < t.length; j++)
        t[j] = buffer[2 * i + j];
      res[i] = bytesToShort(t);
    }
    return res;
  }

}
