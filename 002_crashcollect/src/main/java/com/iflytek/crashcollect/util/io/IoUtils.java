/*
 * Stream and file helpers that swallow close errors, report deletions as a boolean and write text
 * as UTF-8.
 */
package com.iflytek.crashcollect.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        // Deletes only plain files; a directory, a missing path or null gives false.
        return file != null && file.isFile() && file.delete();
    }

    /** Deletes a file or a whole directory. */
    public static boolean deletePath(String path) {
        return path != null && deleteTree(new File(path));
    }

    /**
     * Works depth first, deleting children before their parent, because File.delete refuses a
     * directory that isn't empty. listFiles is null for a plain file, so a file is deleted
     * directly. The children's results are ignored, so a child that can't be deleted shows only as
     * false from the top level.
     */
    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    public static void writeString(OutputStream out, String content) throws IOException {
        // Flushes but never closes, so the caller still owns the stream.
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
