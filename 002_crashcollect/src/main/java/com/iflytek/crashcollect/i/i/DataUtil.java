/*
 * Byte-array helpers that work entirely in memory. gzip compresses a whole array, and gunzip
 * inflates one into a buffer that grows as needed; both log an IOException and return null. xor
 * mixes a key into the leading bytes of an array in place.
 */
package com.iflytek.crashcollect.i.i;

import android.os.Build;

import com.iflytek.crashcollect.i.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DataUtil {
    /**
     * Copies the input in 8192-byte chunks into a GZIPOutputStream backed by a
     * ByteArrayOutputStream.
     */
    public static byte[] gzip(byte[] input) {
        GZIPOutputStream gout = null;
        ByteArrayOutputStream bout = null;
        ByteArrayInputStream bin = null;
        byte[] temp = null;

        try {
            bin = new ByteArrayInputStream(input);
            bout = new ByteArrayOutputStream();
            gout = new GZIPOutputStream(bout);

            int num;
            byte[] buffer = new byte[8192];

            while ((num = bin.read(buffer)) != -1) {
                gout.write(buffer, 0, num);
            }
            gout.finish();// 不写这个会导致压缩文件不完整,所以解压的时候会出错
            // API 19 上不调用 flush
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                gout.flush();
            }
            // The bytes are taken after finish, so the gzip trailer is included.
            temp = bout.toByteArray();
        } catch (IOException e) {
            Logger.error("DataUtil", "gZip() error!", e);
        } catch (NumberFormatException e) {
            Logger.error("DataUtil", "gZip() error!", e);
        } finally {
            // Closing the gzip stream also closes bout beneath it; the later close of bout has no
            // further effect.
            if (gout != null) {
                try {
                    gout.close();
                    gout = null;
                } catch (IOException e) {
                }
            }
            if (bout != null) {
                try {
                    bout.flush();
                    bout.close();
                    bout = null;
                } catch (IOException e) {
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                    bin = null;
                } catch (IOException e) {
                }
            }
        }
        return temp;
    }

    public static byte[] gunzip(byte[] content) {
        // The starting capacity assumes at most 100× expansion; for example, 20 compressed bytes
        // give a 2000-byte buffer.
        byte[] allTemp = new byte[content.length * 100];
        byte[] temp = null;
        ByteArrayInputStream bin = null;
        GZIPInputStream gin = null;
        DataInputStream din = null;

        try {
            bin = new ByteArrayInputStream(content);
            gin = new GZIPInputStream(bin);
            din = new DataInputStream(gin);

            int bytesRead = 0;
            int totalBytesRead = 0;
            // Each read asks for up to 1024 bytes at offset totalBytesRead, so that much room must
            // remain after the current total.
            while ((bytesRead = din.read(allTemp, totalBytesRead, 1024)) != -1) {
                totalBytesRead += bytesRead;
                // Grows the buffer before the next read could overflow it. With 2000 bytes and
                // 1000 already read, 1000 + 1024 > 2000, so the buffer grows to 5024.
                if (totalBytesRead + 1024 > allTemp.length) allTemp = Arrays.copyOf(allTemp, allTemp.length * 2 + 1024);
            }
            // Trims the result to exactly the bytes read.
            temp = new byte[totalBytesRead];
            System.arraycopy(allTemp, 0, temp, 0, totalBytesRead);
        } catch (IOException e) {
            Logger.error("DataUtil", "unGZip() error!", e);
        } finally {
            // Closing din also closes gin and bin through the stream chain.
            if (din != null) {
                try {
                    din.close();
                    din = null;
                } catch (IOException e) {
                }
            }

            if (bin != null) {
                try {
                    bin.close();
                    bin = null;
                } catch (IOException e) {
                }
            }

            if (gin != null) {
                try {
                    gin.close();
                    gin = null;
                } catch (IOException e) {
                }
            }
        }
        return temp;
    }

    /**
     * Modifies data in place and returns the same array. Only the first key.length bytes change;
     * for example, data {1,2,3} with key {1,1} becomes {0,3,3}, and applying the same key again
     * restores it. Returns null when the key is null, empty or longer than data.
     */
    public static final byte[] xor(byte[] data, byte[] key) {
        if (key == null || key.length == 0 || key.length > data.length) {
            return null;
        }
        for (int i = 0; i < key.length; i++) {
            data[i] ^= key[i];
        }
        return data;
    }

}
