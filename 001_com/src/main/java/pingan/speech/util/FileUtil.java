/*
 * Static helpers for the SDK's storage. They find its external and cache folders, wrap raw PCM in
 * a WAV header, and list, merge, copy and delete files. They also split and join byte arrays and
 * format times. I/O failures in the copying helpers are logged and swallowed, so callers learn of
 * them only through return values where a method has one.
 */
package pingan.speech.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** File and byte helpers of the speech SDK. */
public class FileUtil {
	/** The SDK's folder (logs) on external storage, with a trailing separator. */
	public static String getSdkDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "PASpeechSDK" + File.separator;
	}

	/** The app's temp folder for session audio, created if missing, with a trailing separator. */
	public static String getTempDir(Context context) {
		File dir = new File(context.getCacheDir(), "PASpeechSDK");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** Writes src (mono 16-bit PCM) as a WAV file dst; deleteSrc removes src afterwards. */
	public static void pcmToWav(String src, String dst, int bufSize, int sampleRate, boolean deleteSrc) {
		File in = new File(src);
		// The length is taken before copying so that the header, which needs the data size, can be
		// written first.
		long dataLen = in.length();
		try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(dst)) {
			ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			// A 44-byte header for PCM format 1 with one channel and 16 bits, so the byte rate is
			// sampleRate * 2 and the block align is 2. For 16000 Hz and 32000 data bytes, the RIFF
			// size is 32036 and the byte rate is 32000.
			h.put("RIFF".getBytes()).putInt((int) (36 + dataLen)).put("WAVE".getBytes()).put("fmt ".getBytes())
					.putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
					.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) dataLen);
			os.write(h.array());
			byte[] buf = new byte[bufSize];
			int n;
			// With a bufSize of 0, read returns 0 at once, so only the header is written.
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} catch (IOException e) {
			PALogUtil.e("FileUtil2", "pcmToWav:" + e);
			return;
		}
		// Reached only after a complete copy, because the catch returns early; a failed conversion
		// keeps the source.
		if (deleteSrc) {
			deleteFile(in);
		}
	}

	/** Paths of the files in dir, sorted by name; recursive also lists sub-folders' files. */
	public static List<String> traverseFolder(String dir, boolean recursive) {
		List<String> list = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return list;
		}
		// File sorts by path name, giving a stable order for callers that merge the listing.
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isFile()) {
				list.add(f.getAbsolutePath());
			} else if (recursive) {
				// A sub-folder's files are added at the folder's own sorted position.
				list.addAll(traverseFolder(f.getAbsolutePath(), true));
			}
		}
		return list;
	}

	/** Concatenates the files in order into dst. */
	public static boolean mergeFiles(List<String> srcs, String dst) {
		// dst is created or truncated before any source is read, so a missing source ends the
		// merge with false and a partial dst.
		try (OutputStream os = new FileOutputStream(dst)) {
			for (String src : srcs) {
				try (InputStream is = new FileInputStream(src)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				}
			}
			return true;
		} catch (IOException e) {
			PALogUtil.e("FileUtil2", "mergeFiles:" + e);
			return false;
		}
	}

	public static boolean deleteFile(File file) {
		return file != null && file.delete();
	}

	public static void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			PALogUtil.e("FileUtil2", "closeStream:" + e);
		}
	}

	/** Copies src to dst; deleteSrc removes src afterwards. */
	public static void copyFile(String src, String dst, boolean deleteSrc) {
		File out = new File(dst);
		// Creates missing parent folders so that a new destination path can be written.
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} catch (IOException e) {
			PALogUtil.e("FileUtil2", "copyFile:" + e);
			return;
		}
		if (deleteSrc) {
			deleteFile(new File(src));
		}
	}

	/** Size in bytes, 0 for a missing file. */
	public static long getFileSize(String path) {
		File f = new File(path);
		// Folders also give 0, since only isFile counts.
		return f.isFile() ? f.length() : 0;
	}

	public static byte[] concatBytes(List<byte[]> parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** n-byte pieces of data, the last one shorter. */
	public static List<byte[]> splitBytes(byte[] data, int n) {
		List<byte[]> list = new ArrayList<byte[]>();
		// Example: 10 bytes with n = 4 give pieces of 4, 4 and 2; n must be positive for the loop
		// to advance.
		for (int i = 0; i < data.length; i += n) {
			byte[] piece = new byte[Math.min(n, data.length - i)];
			System.arraycopy(data, i, piece, 0, piece.length);
			list.add(piece);
		}
		return list;
	}

	/** "yyyy-MM-dd HH:mm:ss" of a time in ms. */
	public static String formatTime(long ms) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; the
		// device's default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
	}
}
