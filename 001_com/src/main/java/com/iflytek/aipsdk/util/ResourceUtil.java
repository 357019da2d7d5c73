/*
 * Types other than 2 return path unchanged. An asset is copied into the files dir under its path
 * with '/' replaced by '_', e.g. "res/a.bin" becomes "res_a.bin", and is overwritten on every
 * call.
 */
package com.iflytek.aipsdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Resolves a resource given as a file (type 0), content (1) or APK asset (2) to a path. */
public class ResourceUtil {
	public static String generateResourcePath(Context context, int type, String path) {
		if (type != 2) {
			return path;
		}
		File out = new File(context.getFilesDir(), path.replace('/', '_'));
		try (InputStream in = context.getAssets().open(path); OutputStream os = new FileOutputStream(out)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} catch (Exception e) {
			// Any failure to open or copy gives an empty string instead of a path.
			return "";
		}
		return out.getAbsolutePath();
	}
}
