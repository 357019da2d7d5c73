/*
 * Checks that record_ produces Speex whose decoded PCM is exactly as long as what was recorded,
 * and that a recording past ten seconds yields null. A ShadowAudioRecord source feeds a known byte
 * count, and the native decode turns the Speex back into PCM.
 */
package com.iflytek.bio_feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	static {
		System.loadLibrary("speexdec");
	}

	/** PCM that libspeex decodes from the given wide-band frames. */
	static native byte[] decode(byte[] speex);

	/** Records `bytes` of a 440 Hz tone, fed in short reads of 100 bytes, then silence of 0-byte reads. */
	private static byte[] record(record_ rec, int bytes) throws InterruptedException {
		AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				// Caps each read at 100 bytes and at what is left; once the count is met, every
				// read returns 0.
				int n = Math.min(100, bytes - fed.get());
				for (int i = 0; i < n; i += 2) {
					// The sample index is the byte offset over 2; samples are 16-bit at 16 kHz
					// with amplitude 8000, low byte first.
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (fed.get() + i) / 2 / 16000.0));
					buf[off + i] = (byte) s;
					buf[off + i + 1] = (byte) (s >> 8);
				}
				fed.addAndGet(n);
				if (n == 0) Thread.yield();
				return n;
			}
		});
		rec.start_record_data();
		while (fed.get() < bytes) Thread.sleep(5);
		return rec.stop_record_data();
	}

	@Test
	public void recordsSpeexOfTheRecordedLengthAndNothingPastTenSeconds() throws Exception {
		record_ rec = new record_();
		rec.init_recorder();

		// 2 s of 16 kHz 16-bit mono is 2 * 16000 * 2 = 64000 bytes, and decode must give back
		// exactly that many.
		byte[] speex = record(rec, 2 * 16000 * 2);
		assertNotNull(speex);
		assertEquals(2 * 16000 * 2, decode(speex).length);

		// The same recorder is reused; 11 s, or 352000 bytes, goes past ten seconds, so stop
		// returns null.
		assertNull(record(rec, 11 * 16000 * 2));
	}
}
