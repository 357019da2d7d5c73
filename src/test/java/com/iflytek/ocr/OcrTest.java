/*
 * Runs the ocr engine in local mode through each of its session families (OCR, ELLE, EV, SA):
 * initialize, begin a session for a handle, write input, read a result string, end the session,
 * then uninitialize. Each result describes the input written to it, such as byte count, image type
 * and size, so each test builds its expected string from the bytes it wrote. ret and endFlag are
 * one-element arrays that the engine fills as out parameters, and all calls in a test share them.
 */
package com.iflytek.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class OcrTest {
	private final ocr engine = new ocr();
	private final int[] ret = {-1};
	private final int[] endFlag = {0};

	/**
	 * Encodes a blank RGB image of the given size with ImageIO, so the expected byte count is
	 * whatever the encoder produced, not a fixed number.
	 */
	private static byte[] image(String format, int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	@Test
	public void ocrDescribesTheWrittenJpeg() throws Exception {
		assertEquals(0, ocr.OCRInitialize("LOCAL:", "/tmp/", 0));
		String handle = engine.OCRSessionBegin("language=en_us", ret);
		assertEquals(0, ret[0]);
		byte[] jpeg = image("jpg", 320, 240);
		assertEquals(0, engine.OCRImageWrite(handle, "cmd=OK", 3, jpeg, jpeg.length, 300));
		int[] size = {0};
		// On success ret holds 0, endFlag holds 1 and size holds the result length; the next line
		// checks all three together.
		String result = engine.OCRGetResult(handle, endFlag, ret, size);
		assertEquals("bytes=" + jpeg.length + ";type=jpeg;width=320;height=240", result);
		assertArrayEquals(new int[] {0, 1, result.length()}, new int[] {ret[0], endFlag[0], size[0]});
		// one call on the session answers for the image it is given
		byte[] png = image("png", 40, 30), out = new byte[100];
		// QOCREX copies the description into out and puts its length in size, so out must be large
		// enough; 100 bytes fits this result.
		assertEquals(0, engine.QOCREX(handle, "", png, png.length, out, size));
		assertEquals("bytes=" + png.length + ";type=png;width=40;height=30", new String(out, 0, size[0], "US-ASCII"));
		assertEquals(0, engine.OCRSessionEnd(handle));
		assertEquals(0, ocr.OCRUninitialize());
	}

	@Test
	public void elleJoinsWritesAndForgetsEndedSessions() throws Exception {
		ocr.ELLEInitialize("LOCAL:", "/tmp/", 0);
		String handle = engine.ELLESessionBegin("", ret);
		byte[] png = image("png", 64, 32);
		// The PNG is split at byte 20 into two writes, yet the result reports the full length and
		// the dimensions, so the writes are joined before the image is read.
		assertEquals(0, engine.ELLEImageWrite(handle, "", Arrays.copyOf(png, 20), 20, 0));
		assertEquals(0, engine.ELLEImageWrite(handle, "", Arrays.copyOfRange(png, 20, png.length), png.length - 20, 0));
		assertEquals("bytes=" + png.length + ";type=png;width=64;height=32", engine.ELLEGetResult(handle, endFlag, ret));
		assertEquals(0, engine.ELLESessionEnd(handle));

		// Once the session has ended, the handle is unknown: the result is null and ret carries
		// 60006.
		assertNull(engine.ELLEGetResult(handle, endFlag, ret));
		assertEquals(60006, ret[0]);
		ocr.ELLEUninitialize();
	}

	@Test
	public void evDescribesTheWrittenImage() throws Exception {
		ocr.EVInitialize("LOCAL:", "/tmp/", 0);
		String handle = engine.EVSessionBegin("", ret);
		byte[] jpeg = image("jpg", 16, 100);
		engine.EVImageWrite(handle, "", jpeg, jpeg.length, 0);
		assertEquals("bytes=" + jpeg.length + ";type=jpeg;width=16;height=100", engine.EVGetResult(handle, endFlag, ret));
		assertEquals(0, ret[0]);
		assertEquals(0, engine.EVSessionEnd(handle));
		ocr.EVUninitialize();
	}

	@Test
	public void saCountsSourceAndText() {
		ocr.SAInitialize("LOCAL:", "/tmp/", 0);
		String handle = engine.SASessionBegin("", ret);
		// The source is 1000 zero bytes and the text is 5 bytes; the result reports only these two
		// lengths.
		engine.SASourceWrite(handle, "", new byte[1000], 1000, 0);
		engine.SATextWrite(handle, "", "hello".getBytes(), 5, 0);
		assertEquals("source=1000;text=5", engine.SAGetResult(handle, endFlag, ret));
		assertEquals(0, ret[0]);
		assertEquals(0, engine.SASessionEnd(handle));
		ocr.SAUninitialize();
	}
}
