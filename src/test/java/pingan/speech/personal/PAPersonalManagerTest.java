/*
 * Robolectric tests for PAPersonalManager's per-user data store. Results for upload, download and
 * delete all go into one blocking queue as {message, code} pairs, and each request is followed by
 * taking exactly one pair from it. The tests check that data round-trips by uid, that deleted data
 * downloads as "no data" with code -1, and that different uids stay apart. They also check that an
 * empty uid is refused at login with a single callback and leaves stored data untouched.
 */
package pingan.speech.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pingan.speech.login.LoginSDK;

@RunWith(RobolectricTestRunner.class)
public class PAPersonalManagerTest {
	/**
	 * Shared by every callback; the order of results matches the order of requests because each
	 * one is awaited before the next is sent.
	 */
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
	private final PAPersonalListener listener = new PAPersonalListener() {
		@Override
		public void onUploadResult(String s, int i) {
			results.add(new Object[] {s, i});
		}

		@Override
		public void onDownloadResult(byte[] bytes, int i) {
			results.add(new Object[] {bytes, i});
		}
	};
	private PAPersonalManager manager;

	@Before
	public void setUp() {
		// Logs in as test-app with an empty environment string before each test, then builds a new
		// manager.
		LoginSDK.initialSDK(RuntimeEnvironment.getApplication(), "127.0.0.1:1", "test-app", "");
		manager = new PAPersonalManager();
	}

	private Object[] next() throws InterruptedException {
		Object[] r = results.poll(10, TimeUnit.SECONDS);
		// A timeout becomes a failure with a message instead of a null that would fail later with
		// a less clear error.
		if (r == null) throw new AssertionError("no result");
		return r;
	}

	private void upload(String uid, String text) throws InterruptedException {
		manager.uploadData(uid, text.getBytes(StandardCharsets.UTF_8), listener);
		// Compares the whole pair: message and code 0.
		assertArrayEquals(new Object[] {"upload success", 0}, next());
	}

	private String download(String uid) throws InterruptedException {
		manager.downloadData(uid, listener);
		Object[] r = next();
		assertEquals(0, r[1]);
		// The bytes are decoded as UTF-8, the same charset upload used to encode them.
		return new String((byte[]) r[0], StandardCharsets.UTF_8);
	}

	@Test
	public void uploadedDataDownloadsAgain() throws Exception {
		upload("user-1", "hot words: alpha, beta");
		assertEquals("hot words: alpha, beta", download("user-1"));
	}

	@Test
	public void deletedDataDownloadsAsNoData() throws Exception {
		upload("user-2", "to be deleted");
		// An empty byte array is passed as the delete payload.
		manager.deleteData("user-2", new byte[0], listener);
		assertArrayEquals(new Object[] {"delete success", 0}, next());
		manager.downloadData("user-2", listener);
		Object[] r = next();
		assertEquals("no data", new String((byte[]) r[0], StandardCharsets.UTF_8));
		assertEquals(-1, r[1]);
	}

	@Test
	public void uidsKeepApartAndARefusedLoginUploadsNothing() throws Exception {
		upload("user-3", "three");
		upload("user-4", "four");
		assertEquals("three", download("user-3"));
		assertEquals("four", download("user-4"));

		// Refused for want of a uid: the login's message and code, and no upload under the last token.
		manager.uploadData("", "other".getBytes(StandardCharsets.UTF_8), listener);
		// The listener receives the login's refusal code 10106 and its message instead of an
		// upload result.
		assertArrayEquals(new Object[] {"login refused: no uid", 10106}, next());
		// A further 200 ms with no callback shows the refusal was reported only once and no upload
		// followed.
		assertNull(results.poll(200, TimeUnit.MILLISECONDS));
		// user-4's data is still the same, so nothing was stored under the last successful login's
		// token.
		assertEquals("four", download("user-4"));
	}
}
