/*
 * Reads a stream to its end in 1024-byte chunks, closes it and returns all bytes read as one
 * array.
 */
package com.iflytek.crashcollect.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    public static byte[] readAll(final InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }

        output.close();
        // The caller's stream is closed here and cannot be reused afterwards.
        input.close();
        return output.toByteArray();
    }
}
