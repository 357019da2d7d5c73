/*
 * Robolectric tests for LoginSDK. One test checks that the microphone probe reports success or
 * failure through the permission listener, depending on what the shadow AudioRecord supplies. The
 * other turns on saved and engine logs, initialises the SDK, then checks that automatic cleaning
 * removes a stale SDK log and leaves other files alone. It also checks that exactly one new SDK
 * log and one non-empty engine log appear. Each test resets the state it changes, in tearDown or a
 * finally block, so later tests in the same JVM start clean.
 */
package pingan.speech.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import pingan.speech.util.PALogUtil;
import testutil.Mic;
import testutil.ToneAudio;

@RunWith(RobolectricTestRunner.class)
public class LoginSDKTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The microphone source is static shadow state, so it is cleared after each test to keep
        // the next test from hearing old audio.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Registers a fresh permission listener and waits up to 10 s for its first answer; the test
     * relies on registering the listener to start a check that reports back through it.
     */
    private static String probe() throws InterruptedException {
        // Capacity 1 holds the single expected answer. A second callback would make add throw
        // IllegalStateException on the callback's thread instead of being queued.
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        LoginSDK.getInstance().setOnCallPermissionListener(new LoginSDK.OnCallPermissionListener() {
            @Override public void onAcquirePermissionSuccess() { result.add("success"); }
            @Override public void onAcquirePermissionFail() { result.add("fail"); }
        });
        // poll returns null on timeout, which then fails the caller's assertEquals instead of
        // hanging.
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void recorderProbeTellsWhetherTheMicrophoneDeliveredAudio() throws Exception {
        ShadowAudioRecord.setSource(new Mic(ToneAudio.pcm("a", 200)));
        assertEquals("success", probe());
        // A Mic built on null delivers no audio, so the same probe must now report failure.
        ShadowAudioRecord.setSource(new Mic(null));
        assertEquals("fail", probe());
    }

    @Test
    public void logsAreWrittenAndOldOnesCleaned() throws Exception {
        File dir = new File(context.getFilesDir(), "palog");
        File engineDir = new File(context.getFilesDir(), "enginelog");
        dir.mkdirs();
        // The name uses the SDK log prefix with a timestamp in yyyyMMddHHmmss form, so it is a
        // candidate for cleaning; notes.txt has the same age but not the prefix.
        File old = new File(dir, "PASpeechSDK_android_Log_20000101000000.txt");
        File other = new File(dir, "notes.txt");
        assertTrue(old.createNewFile() && other.createNewFile());
        // Six days in milliseconds: 6 × 24 × 3600 × 1000 = 518400000, one day past the 5-day limit
        // set below.
        long sixDaysAgo = System.currentTimeMillis() - 6L * 24 * 3600 * 1000;
        assertTrue(old.setLastModified(sixDaysAgo) && other.setLastModified(sixDaysAgo));

        LoginSDK.setSaveLog(true, dir.getPath());
        LoginSDK.setDebugLog(true, engineDir.getPath());
        try {
            LoginSDK.initialSDK(context, "127.0.0.1:1", "app-log", "stg");
            PALogUtil.setAutoClean(true, 5);
            // Cleaning may finish after setAutoClean returns, so the test polls every 20 ms for up
            // to 5 s before checking the result.
            long end = System.currentTimeMillis() + 5000;
            while (old.exists() && System.currentTimeMillis() < end) Thread.sleep(20);
        } finally {
            // Logging is switched off and the SDK re-initialised even on failure, so other tests
            // do not keep writing into these folders.
            LoginSDK.setSaveLog(false, dir.getPath());
            LoginSDK.setDebugLog(false, engineDir.getPath());
            LoginSDK.initialSDK(context, "127.0.0.1:1", "app-log", "stg");
        }
        assertFalse(old.exists());
        assertTrue(other.exists());
        // Exactly one prefixed file must remain: the stale one is gone and initialSDK wrote one
        // fresh log.
        File[] logs = dir.listFiles((d, name) -> name.startsWith("PASpeechSDK_android_Log_"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("---initialSDK---set yourself"));
        File[] engineLogs = engineDir.listFiles((d, name) -> name.startsWith("Log_"));
        assertEquals(1, engineLogs.length);
        assertTrue(engineLogs[0].length() > 0);
    }
}
