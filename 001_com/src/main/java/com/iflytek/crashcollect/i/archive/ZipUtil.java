/*
 * Packs a single file or a whole directory tree into a zip archive written beside the source. zip
 * opens the output streams and hands the root to addEntry. addEntry recurses through directories
 * and streams each regular file into its own entry, after which zip closes the streams. Any
 * failure while writing is rethrown unchecked, and the partly written archive stays on disk.
 */
package com.iflytek.crashcollect.i.archive;

import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * @return the generated archive file, or null if src does not exist
     */
    public static File zip(String src) {
        File srcFile = new File(src);
        File zipfile = null;
        if (srcFile.exists()) {
            // For example, src "/data/logs" gives "/data/logs.zip". The archive sits beside the
            // source rather than inside it, so the recursion never adds it to itself. An existing
            // file of that name is deleted first.
            String zipfileName = srcFile.getName() + ".zip";
            zipfile = new File(srcFile.getParent(), zipfileName);
            if (zipfile.exists()) {
                zipfile.delete();
            }
            FileOutputStream fileOut = null;
            ZipOutputStream zipOut = null;
            try {
                fileOut = new FileOutputStream(zipfile);
                zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut));
                addEntry("/", srcFile, zipOut);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // zipOut is closed first so the rest of the archive passes through the buffer into
                // fileOut before fileOut itself is closed.
                IoUtils.closeQuietly(zipOut);
                IoUtils.closeQuietly(fileOut);
            }
        }
        return zipfile;
    }

    private static void addEntry(String base, File f, ZipOutputStream zipOut) throws IOException {
        // Names are built as base plus each name with "/" separators, so a root "logs" gives
        // "/logs" and a file in it "/logs/a.txt". Only regular files get entries, so an empty
        // directory leaves nothing in the archive.
        String path = base + f.getName();
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                addEntry(path + "/", file, zipOut);
            }
        } else {
            // The same 10 KB size sets both the read buffer and the chunk copied into each entry.
            byte[] buf = new byte[1024 * 10];
            InputStream dis = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                dis = new BufferedInputStream(fis, buf.length);
                ZipEntry en = new ZipEntry(path);
                zipOut.putNextEntry(en);

                int len = -1;
                while ((len = dis.read(buf, 0, buf.length)) != -1) {
                    zipOut.write(buf, 0, len);
                }
                zipOut.closeEntry();
            } finally {
                IoUtils.closeQuietly(dis);
                IoUtils.closeQuietly(fis);
            }
        }
    }

}
