/*
 * Tests PAAwakener's wake-word path: initialization from resource files or from app assets,
 * microphone recording through ShadowAudioRecord, audio passed in directly, and release on
 * destroy. Events turns every callback of both listener interfaces into a string in one queue, so
 * the tests can assert the exact order. next waits up to 5 s and gives null on timeout.
 */
package pingan.speech.ivw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testutil.Mic;
import testutil.ToneAudio;

@RunWith(RobolectricTestRunner.class)
public class PAAwakenerTest {
	/** Every callback of an awakener, as text, in order. */
	static class Events implements PAAwakenerInitListener, PAAwakenerListener {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

		@Override public void onIvwAudioInit(String msg, int code) { queue.add(msg + " " + code); }
		@Override public void onRecordStart() { queue.add("start"); }
		@Override public void onWakeUp(String keyWord, int id) { queue.add("wake " + keyWord + " " + id); }
		@Override public void onError(int error) { queue.add("error " + error); }
		@Override public void onRecordReleased() { queue.add("released"); }

		String next() throws InterruptedException { return queue.poll(5, TimeUnit.SECONDS); }
	}

	/**
	 * Writes the content to a new temp file and returns its path, to be named in an init string.
	 */
	private static String file(String content) throws Exception {
		File f = File.createTempFile("ivw", ".res");
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** An awakener initialized from files whose content resource lists the keywords "xiaoan" and "你好". */
	private static PAAwakener awakener(Events events) throws Exception {
		PAAwakener awakener = new PAAwakener(RuntimeEnvironment.getApplication());
		// res=1 with absolute file paths; the keyword list has a blank line, and the ids seen
		// later, 6000 for xiaoan and 6001 for 你好, show that the blank line takes no id.
		awakener.initAwakener("res=1,mlp_resource=" + file("mlp") + ",filler_resource=" + file("filler")
				+ ",content_resource=" + file("xiaoan\n\n你好\n"), events);
		assertEquals("init success 0", events.next());
		return awakener;
	}

	@Test
	public void initLoadsResourcesFromFilesAndAssetsAndNeedsTheFiller() throws Exception {
		Events events = new Events();
		awakener(events).destroy();
		assertEquals("uninit success 0", events.next());

		PAAwakener assets = new PAAwakener(RuntimeEnvironment.getApplication());
		// Without res=1, the paths are read as asset names.
		assets.initAwakener("mlp_resource=ivw/mlp.bin,filler_resource=ivw/filler.bin,keyword_resource=ivw/keyword.txt", events);
		assertEquals("init success 0", events.next());
		assets.destroy();
		assertEquals("uninit success 0", events.next());

		new PAAwakener(RuntimeEnvironment.getApplication()).initAwakener(
				"res=1,mlp_resource=" + file("mlp") + ",filler_resource=/no/such/file", events);
		// A filler path that does not exist makes init fail with code -2.
		assertEquals("Waking resource is empty -2", events.next());
	}

	@Test
	public void recordingWakesOnAKeywordOnlyAndRefusesAQuickRestart() throws Exception {
		Events events = new Events();
		PAAwakener awakener = awakener(events);
		// The microphone source must be set before startRecord begins reading.
		feed(ToneAudio.pcm("hey 你好", 200));
		assertEquals(0, awakener.startRecord(events));
		assertEquals("start", events.next());
		// Only the keyword in the audio wakes the awakener; the other word is ignored.
		assertEquals("wake 你好 6001", events.next());
		// A second start while recording is refused with 40010.
		assertEquals(40010, awakener.startRecord(events));
		awakener.stopRecord();
		assertEquals("released", events.next());

		// Waits 1200 ms before starting to record again.
		Thread.sleep(1200);
		// xiao an, spoken as two words, is not the keyword xiaoan, so this session ends without a
		// wake.
		feed(ToneAudio.pcm("xiao an", 200));
		assertEquals(0, awakener.startRecord(events));
		assertEquals("start", events.next());
		Thread.sleep(1000);
		awakener.stopRecord();
		assertEquals("released", events.next());
		// After release, no further callback arrives within 300 ms.
		assertNull(events.queue.poll(300, TimeUnit.MILLISECONDS));
		awakener.destroy();
	}

	/** Makes the microphone say pcm. */
	private static void feed(byte[] pcm) {
		ShadowAudioRecord.setSource(new Mic(pcm));
	}

	@Test
	public void pushedAudioWakesOnAKeywordAndNeedsAnInstance() throws Exception {
		Events events = new Events();
		// On an awakener that was never initialized, startAudio reports error -1.
		new PAAwakener(RuntimeEnvironment.getApplication()).startAudio(ToneAudio.pcm("xiaoan", 100), events);
		assertEquals("error -1", events.next());

		PAAwakener awakener = awakener(events);
		awakener.startAudio(ToneAudio.pcm("xiaoan", 100), events);
		// poll does not wait here: the wake is delivered before startAudio returns.
		assertEquals("wake xiaoan 6000", events.queue.poll());
		awakener.startAudio(ToneAudio.pcm("xiaoyan", 100), events);
		// A near miss, xiaoyan, gives no callback at all.
		assertNull(events.queue.poll());
		awakener.destroy();
	}

	@Test
	public void destroyReleasesTheEngine() throws Exception {
		Events events = new Events();
		PAAwakener awakener = awakener(events);
		awakener.destroy();
		assertEquals("uninit success 0", events.next());
		awakener.startAudio(ToneAudio.pcm("xiaoan", 100), events);
		// After destroy, startAudio reports -1, just as it does before init.
		assertEquals("error -1", events.next());
	}
}
