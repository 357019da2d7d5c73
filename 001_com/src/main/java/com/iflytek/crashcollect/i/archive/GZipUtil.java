/*
 * Compresses byte arrays to gzip and back entirely in memory, and XORs a key over the leading
 * bytes of an array. compress and decompress each wrap the input in a stream and copy it through a
 * gzip stream. Each logs any IOException under the tag "DataUtil" and closes every stream it
 * opened in finally, ignoring errors from close. The three methods share no state, so they need no
 * particular call order.
 */
package com.iflytek.crashcollect.i.archive;

import android.os.Build;

import com.iflytek.crashcollect.i.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {

    /**
     * @return 压缩后的数据；创建流时失败返回null，读写时失败返回读缓冲区
     */
    public static byte[] compress(byte[] data) {
        ByteArrayInputStream bis = null;
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream bo = null;
        byte[] ret = null;
        try {
            bis = new ByteArrayInputStream(data);
            bo = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bo);
            // Input is copied in 8192-byte chunks, and ret points at this buffer until the whole
            // archive has been built.
            byte[] buf = new byte[8192];
            ret = buf;
            int num = -1;
            while ((num = bis.read(buf)) != -1) {
                gzip.write(buf, 0, num);
            }
            // finish writes the remaining deflated data and the gzip trailer into bo; without it,
            // toByteArray would return an incomplete archive. The extra flush is skipped only when
            // the SDK level is 19.
            gzip.finish();
            if (Build.VERSION.SDK_INT != 19) {
                gzip.flush();
            }
            ret = bo.toByteArray();
        } catch (IOException | NumberFormatException e) {
            Logger.error("DataUtil", "gZip() error!", e);
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {

                }
            }
            if (bo != null) {
                try {
                    bo.flush();
                    bo.close();
                } catch (IOException e) {

                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {

                }
            }
        }
        return ret;
    }

    public static byte[] decompress(byte[] data) {
        // Capacity starts at 100 times the compressed length and grows while reading.
        byte[] tmpData = new byte[data.length * 100];

        ByteArrayInputStream bis = null;
        GZIPInputStream gzip = null;
        DataInputStream dis = null;
        byte[] ret = null;
        try {
            bis = new ByteArrayInputStream(data);
            gzip = new GZIPInputStream(bis);
            int start = 0;
            dis = new DataInputStream(gzip);
            int size = 0;
            // Each read asks for 1024 bytes at offset start; tmpData grows first when they
            // would not fit.
            while ((size = dis.read(tmpData, start, 1024)) != -1) {
                start += size;
                // Growing keeps at least 1024 free bytes after start for the next read. For
                // example, a 20-byte input starts with a 2000-byte buffer; once start reaches
                // 1000, 1000+1024 exceeds 2000 and the buffer grows to 2*2000+1024 = 5024.
                if (start + 1024 > tmpData.length) tmpData = Arrays.copyOf(tmpData, tmpData.length * 2 + 1024);
            }
            // Trims the result to exactly the bytes read. When an IOException occurs, such as
            // input that does not begin with a gzip header, this step is skipped and null is
            // returned.
            ret = new byte[start];
            System.arraycopy(tmpData, 0, ret, 0, start);

        } catch (IOException e) {
            Logger.error("DataUtil", "unGZip() error!", e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {

                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {

                }
            }
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {

                }
            }
        }

        return ret;
    }

    /**
     * 使用密钥对数据进行异或运算
     *
     * @param enData   数据
     * @param keyBytes 密钥
     * @return byte[] 异或后的数据；密钥为空或长于数据时返回null
     */
    public static final byte[] xor(byte[] enData, byte[] keyBytes) {
        // Only the first keyBytes.length bytes change, each XORed with the key byte at the same
        // index, and the key is not repeated. The caller's array is modified and returned, so
        // applying the same key twice restores it. For example, data {5,6,7} with key {1} becomes
        // {4,6,7}.
        if (keyBytes == null || keyBytes.length == 0 || keyBytes.length > enData.length) {
            return null;
        }
        for (int i = 0; i < keyBytes.length; i++) {
            enData[i] = (byte) (enData[i] ^ keyBytes[i]);
        }

        return enData;
    }

}
