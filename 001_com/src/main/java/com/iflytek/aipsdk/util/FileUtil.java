/*
 * Static helpers for the SDK's files: a per-app folder path, writing queued audio buffers to one
 * file, and turning a raw PCM file into WAV in place.
 */
package com.iflytek.aipsdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileUtil {
	/** The SDK's folder in the app's files dir, created if missing. */
	public static String getUserPath(Context context) {
		File dir = new File(context.getFilesDir(), "aipsdk");
		dir.mkdirs();
		// The returned path ends with a separator, e.g. <filesDir>/aipsdk/, so a file name can
		// follow directly.
		return dir.getAbsolutePath() + File.separator;
	}

	/** Writes the buffers in order to path; false without data or on an I/O error. */
	public static boolean saveFile(ConcurrentLinkedQueue<byte[]> buffers, String path) {
		if (buffers == null || buffers.isEmpty() || path == null) {
			return false;
		}
		// The file is overwritten, not appended, and buffers are written in the queue's iteration
		// order.
		try (FileOutputStream out = new FileOutputStream(path)) {
			for (byte[] b : buffers) {
				out.write(b);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** format "wav" puts a 44-byte WAV header (mono, 16 bit, rate) before the PCM in path. */
	public static void formatPcm(String format, String path, int rate) {
		if (!"wav".equalsIgnoreCase(format)) {
			return;
		}
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			// The whole file is read into memory, then rewritten from offset 0 with the header
			// first, so it grows by 44 bytes.
			byte[] pcm = new byte[(int) f.length()];
			f.readFully(pcm);
			f.seek(0);
			f.write(wavHeader(pcm.length, rate));
			f.write(pcm);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] wavHeader(int dataLen, int rate) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Little-endian as WAV requires: RIFF size 36+dataLen, PCM tag 1, one channel, byte rate
		// rate*2 and block align 2. For example, 16000 Hz gives a byte rate of 32000.
		b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes()).put("fmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLen);
		return b.array();
	}
}
