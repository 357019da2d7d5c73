/*
 * File helpers that report failure by their return value instead of throwing; they catch both
 * IOException and RuntimeException.
 */
package com.iflytek.crashcollect.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /** The whole file as UTF-8 text, or null if it can't be read. */
    public static String readFile(String path) {
        try {
            // Reads the whole file into memory at once; bytes that aren't valid UTF-8 become
            // replacement characters.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Copies a file, creating the target's folders. */
    public static boolean copyFile(String from, String to) {
        try {
            File target = new File(to);
            File parent = target.getParentFile();
            if (parent != null) {
                // The mkdirs result is ignored: if the folders can't be made, Files.copy fails
                // below and the method returns false.
                parent.mkdirs();
            }
            Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
