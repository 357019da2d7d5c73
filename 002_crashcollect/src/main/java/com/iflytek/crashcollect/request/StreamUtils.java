/*
 * Reads an input stream to its end in 1 KB chunks, collects the bytes into one array, and closes
 * the stream once the end is reached.
 */
package com.iflytek.crashcollect.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readAllBytes(InputStream inStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int i = -1;

        while ((i = inStream.read(buffer)) != -1) {
            output.write(buffer, 0, i);
        }
        output.close();

        inStream.close();

        return output.toByteArray();
    }
}
