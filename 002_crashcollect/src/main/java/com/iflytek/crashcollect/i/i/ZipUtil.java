/*
 * Zips a file or a directory tree into a sibling ".zip" file named after it. zipDirectory opens
 * the output stream and hands it to addToZip, which recurses through directories and writes one
 * entry per regular file. Entry paths start at "/" followed by the source's own name, so the
 * archive keeps the folder structure. Only files produce entries, so empty directories do not
 * appear. An exception while writing is rethrown as a RuntimeException after the streams are
 * closed quietly.
 */
package com.iflytek.crashcollect.i.i;

import com.iflytek.crashcollect.util.io.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * [压缩目录]
 */
public class ZipUtil {
    /**
     * 压缩指定目录或文件,在同级目录下生成同名的 .zip 文件(已存在则先删除),
     * 压缩包内保留原有的目录层级
     *
     * @param srcPath 待压缩目录
     * @return 生成的压缩文件,待压缩目录不存在时为 null
     */
    public static File zipDirectory(String srcPath) {
        File file = new File(srcPath);
        File zipFile = null;
        // A missing source returns null and creates nothing.
        if (file.exists()) {
            String zipFileName = file.getName() + ".zip";
            // When srcPath has no parent part, the parent is null and the zip is created relative
            // to the working directory.
            zipFile = new File(file.getParent(), zipFileName);
            if (zipFile.exists()) {
                zipFile.delete();
            }

            FileOutputStream outputStream = null;
            ZipOutputStream zipOutputStream = null;
            try {
                outputStream = new FileOutputStream(zipFile);
                zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
                        outputStream));
                // For example, srcPath "/data/logs" containing "a.txt" produces the entry
                // "/logs/a.txt".
                String relativePath = "/"; //最大的主文件夹，不同系统可能需要修改路径
                addToZip(relativePath, file, zipOutputStream);
            } catch (Exception e) {
                // Wraps the checked exception so the method signature declares nothing.
                throw new RuntimeException(e);
            } finally {
                // The zip stream is closed first so it writes its remaining archive data through
                // the buffer before the file stream is closed.
                IoUtils.closeQuietly(zipOutputStream);
                IoUtils.closeQuietly(outputStream);
            }
        }
        return zipFile;
    }

    /**
     * 递归压缩方法
     *
     * @param zipOutputStream 压缩输出流
     */
    private static void addToZip(String relativePath, File file,
                                 ZipOutputStream zipOutputStream) throws IOException {
        // Builds the entry path by appending the file's name to its parent's path, which already
        // ends in "/".
        String currentRelativePath = relativePath + file.getName();

        if (file.isDirectory()) {
            currentRelativePath = currentRelativePath + "/";
            // Children are visited in the order listFiles returns them, so entry order can vary
            // between runs.
            File[] files = file.listFiles();
            for (File fileItem : files) {
                addToZip(currentRelativePath, fileItem, zipOutputStream);
            }
        } else {
            FileInputStream fileInputStream = null;
            BufferedInputStream originInputStream = null;
            try {
                // The 10 KB array serves both as the copy buffer and as the BufferedInputStream
                // size.
                byte[] data = new byte[1024 * 10];
                fileInputStream = new FileInputStream(file);
                originInputStream = new BufferedInputStream(fileInputStream, data.length);

                ZipEntry entry = new ZipEntry(currentRelativePath);
                zipOutputStream.putNextEntry(entry);
                int count;
                while ((count = originInputStream.read(data, 0, data.length)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }
                // Each entry is closed before the next putNextEntry, so every file's data stays
                // within its own entry.
                zipOutputStream.closeEntry();
            } finally {
                IoUtils.closeQuietly(originInputStream);
                IoUtils.closeQuietly(fileInputStream);
            }
        }
    }
}
