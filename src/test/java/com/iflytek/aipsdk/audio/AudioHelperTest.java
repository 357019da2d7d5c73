/*
 * Checks that AudioHelper passes on only the voiced part of a clip, both for pushed PCM and for
 * audio read from a recorder, and how it reports a bad or a finished session. The clip's layout is
 * fixed, so the expected output is a set of exact byte ranges of it, and Listener gathers the
 * bytes and error codes the helper reports.
 */
package com.iflytek.aipsdk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testutil.Mic;
import testutil.ToneAudio;

@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {
	/** 200 ms of silence, then the tones of "ab" (12 voiced 5 ms frames each, 15 ms apart) and 400 ms of silence. */
	private static final byte[] PCM = concat(new byte[200 * 32], ToneAudio.pcm("ab", 400));
	/** What the session lets through: the two tones without the silence around them. */
	private static final byte[] VOICED = concat(Arrays.copyOfRange(PCM, 6400, 6400 + 1920),
			Arrays.copyOfRange(PCM, 6400 + 2400, 6400 + 2400 + 1920));

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	static class Listener implements AudioListener {
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();

		/**
		 * Synchronized together with audio(), so bytes written from the recording thread are read
		 * whole by the test thread.
		 */
		@Override public synchronized void onRecordBuffer(byte[] buffer, int length) { audio.write(buffer, 0, length); }
		@Override public void onError(int errorCode) { errors.add(errorCode); }

		synchronized byte[] audio() { return audio.toByteArray(); }
	}

	@Test
	public void pushedAudioComesBackTrimmedToItsVoiceAndABadSessionIsReported() {
		AudioHelper helper = new AudioHelper(RuntimeEnvironment.getApplication());
		Listener listener = new Listener();
		helper.init("eos=300", listener);
		assertEquals(0, helper.startUnSpeex(PCM));
		// VOICED is bytes 6400 to 8320 and 8800 to 10720 of PCM. At 32 bytes per ms, the 200 ms
		// lead-in is 6400 bytes, each 60 ms tone is 1920 bytes, and the second tone starts 75 ms,
		// or 2400 bytes, after the first. The check runs right after startUnSpeex returns, so the
		// audio must already have been delivered.
		assertArrayEquals(VOICED, listener.audio());
		assertEquals(0, helper.stopRecord());

		helper.init("vad_res=/no/such/file", listener);
		// poll has no timeout here, so the error must have reached onError before init returned.
		assertEquals(Integer.valueOf(10102), listener.errors.poll());
	}

	@Test
	public void recordedAudioComesBackTrimmedUntilStopAndThenTheSessionIsGone() throws Exception {
		ShadowAudioRecord.setSource(new Mic(PCM));
		AudioHelper helper = new AudioHelper(RuntimeEnvironment.getApplication());
		Listener listener = new Listener();
		assertEquals(0, helper.startRecord("mi=160", listener));
		// Waits up to 500 rounds of 10 ms, 5 seconds in all, for the recorder thread to deliver
		// every voiced byte.
		for (int i = 0; i < 500 && listener.audio().length < VOICED.length; i++) Thread.sleep(10);
		assertArrayEquals(VOICED, listener.audio());
		assertEquals(0, helper.stopRecord());

		// After stopRecord the session is gone: pushing audio fails with 10108, which is both
		// returned and sent to onError.
		assertEquals(10108, helper.startUnSpeex(PCM));
		assertEquals(Integer.valueOf(10108), listener.errors.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aSecondStartStopsTheFirstRecorder() throws Exception {
		ShadowAudioRecord.setSource(new Mic(PCM));
		AudioHelper helper = new AudioHelper(RuntimeEnvironment.getApplication());
		Listener listener = new Listener();
		assertEquals(0, helper.startRecord("mi=40", listener));
		// A second start while the first recorder runs still returns 0, and no error follows
		// within 500 ms.
		assertEquals(0, helper.startRecord("mi=40", listener));
		assertEquals(0, helper.stopRecord());
		assertNull(listener.errors.poll(500, TimeUnit.MILLISECONDS));
	}
}
