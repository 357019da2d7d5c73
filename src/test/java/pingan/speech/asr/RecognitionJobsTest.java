/*
 * Drives PARecognizer end to end under Robolectric with tone audio that comes from a file, from
 * pushed buffers and from a shadowed microphone, and checks what the listener receives. Callbacks
 * are delivered through the main looper, so tests idle it while they wait, and Collector gathers
 * the text, the events and the error code. Starts closer than 1.2 s apart are refused, so setUp
 * and the tests sleep 1300 ms before each new start. Some tests re-initialize LoginSDK to change
 * the app id.
 */
package pingan.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;

import com.iflytek.mt_scylla.mt_scylla;

import pingan.speech.login.LoginSDK;
import testutil.Mic;
import testutil.ToneAudio;

@RunWith(RobolectricTestRunner.class)
public class RecognitionJobsTest {
    private Context context;

    /** Collects what the user's listener hears; texts of results marked pgs 1, then the last. */
    static class Collector implements PARecognizerListener {
        final StringBuilder text = new StringBuilder();
        final List<String> events = new ArrayList<>();
        volatile boolean last;
        volatile int error;

        @Override public void onVolumeChanged(int i) { }
        @Override public void onBeginOfSpeech() { events.add("begin"); }
        @Override public void onEndOfSpeech() { events.add("end"); }
        @Override public void onEosEnd() { events.add("eos"); }
        @Override public void onError(int errorCode, String errorInfo) { error = errorCode; events.add("error " + errorCode); }

        @Override
        public void onResult(String result, boolean isLast) {
            // An empty last result still ends the wait, without adding text.
            if (isLast && result.isEmpty()) last = true;
            if (result.isEmpty()) return;
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("filepath")) events.add("file " + json.getString("filepath"));
                if (!isLast && json.optInt("pgs") == 1) text.append(json.optString("result"));
                if (isLast) {
                    text.append(json.optString("result"));
                    last = true;
                }
            } catch (Exception e) {
                // A result that is not JSON is kept as an event so that a failing assertion shows
                // it.
                events.add("not json: " + result);
            }
        }

        /**
         * Gives up after 20 s without failing, so callers assert last themselves; the final idle
         * delivers callbacks posted after last was set.
         */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!last && System.currentTimeMillis() < end) {
                idle(20);
            }
            idle(0);
        }
    }

    /**
     * Idles both before and after sleeping so that callbacks posted during the sleep run on the
     * test thread.
     */
    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Every test starts from the same LoginSDK setup with the app id test-app.
        LoginSDK.initialSDK(context, "127.0.0.1:1", "test-app", "stg");
        Thread.sleep(1300); // starts closer than 1.2 s apart are refused
    }

    private File pcmFile(byte[] pcm) throws Exception {
        File f = File.createTempFile("speech", ".pcm", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(pcm);
        }
        return f;
    }

    @Test
    public void fileRecognizerGivesTheFilesText() throws Exception {
        Collector c = new Collector();
        PARecognizer rec = PARecognizer.createRecognizer(context);
        // fileRecognizer returns 0 at once and recognizes in the background; await then waits for
        // the last result.
        assertEquals(0, rec.fileRecognizer(pcmFile(ToneAudio.pcm("hello, world", 500)).getPath(), c));
        c.await();
        assertTrue(c.events.toString(), c.last);
        assertEquals("hello, world", c.text.toString());
        // For a file, begin is the first event the listener gets.
        assertEquals("begin", c.events.get(0));

        for (String path : new String[] {"", "/no/such/file.pcm"}) {
            Thread.sleep(1300);
            Collector bad = new Collector();
            assertEquals(0, rec.fileRecognizer(path, bad));
            bad.await();
            // Bad paths are still accepted with 0; the error comes through the listener, 30001 for
            // an empty path and 30002 for one that does not exist.
            assertEquals(path.isEmpty() ? 30001 : 30002, bad.error);
        }
    }

    @Test
    public void explicitInitStartsTheEngineWithThatAppId() throws Exception {
        Collector c = new Collector();
        LoginSDK.initialSDK(context, "127.0.0.1:1", "", "stg");
        PARecognizer rec = PARecognizer.createRecognizer(context);
        // With an empty app id, the start is refused at once with 41001, and the same code reaches
        // the listener after the main looper runs.
        assertEquals(41001, rec.prepareWriteAudio(c));
        idle(0);
        assertEquals(41001, c.error);

        // the engine refuses an app it does not know; its code reaches the listener
        LoginSDK.initialSDK(context, "127.0.0.1:1", "null", "stg");
        Thread.sleep(1300);
        Collector refused = new Collector();
        assertEquals(0, rec.prepareWriteAudio(refused));
        long end = System.currentTimeMillis() + 10000;
        while (refused.error == 0 && System.currentTimeMillis() < end) idle(50);
        // Here the call returns 0 and the refusal comes later from the engine as 10106; the loop
        // waits up to 10 s for it, and afterwards the recognizer is not listening.
        assertEquals(10106, refused.error);
        assertTrue(!rec.isListening());

        LoginSDK.initialSDK(context, "127.0.0.1:1", "app-1", "stg");
        Thread.sleep(1300);
        final String[] sid = new String[1];
        // The session listener receives the engine's session id, which begins with sid once the
        // engine has started.
        rec.setSessionListener(id -> sid[0] = id);
        Collector ok = new Collector();
        assertEquals(0, rec.prepareWriteAudio(ok));
        // Stopping straight after the start, with no audio, still ends with a last result.
        rec.stopWriteAudio();
        ok.await();
        assertTrue(ok.last);
        assertTrue(sid[0], sid[0].startsWith("sid"));
    }

    @Test
    public void pushedAudioGivesItsText() throws Exception {
        PARecognizer rec = PARecognizer.createRecognizer(context);
        // Writing before prepareWriteAudio is refused with -1.
        assertEquals(-1, rec.writeAudio(new byte[640], 0, 640));
        Collector c = new Collector();
        assertEquals(0, rec.prepareWriteAudio(c));
        // 400 ms of noise (voiced audio that is no tone), 200 ms of silence, then the tones
        byte[] noise = new byte[(400 + 200) * 32];
        // A fixed seed makes the noise the same on every run.
        java.util.Random random = new java.util.Random(1);
        // The array holds 600 ms at 32 bytes per ms, 19200 bytes; this loop fills only the first
        // 12800 with samples between -3000 and 2999, and the last 6400 stay zero.
        for (int i = 0; i < 400 * 32; i += 2) {
            short v = (short) (random.nextInt(6000) - 3000);
            // Each 16-bit sample is stored low byte first.
            noise[i] = (byte) v;
            noise[i + 1] = (byte) (v >> 8);
        }
        ToneAudio.push(rec::writeAudio, noise, 1000);
        // short blocks are cached until a long one comes
        ToneAudio.push(rec::writeAudio, ToneAudio.pcm("stop; reset; go", 300), 320, 640, 960, 10240);
        rec.stopWriteAudio();
        c.await();
        // The noise shows up as a bracketed note with its length and a negative level in dB, ahead
        // of the tones' text.
        assertTrue(c.text.toString(), c.text.toString().matches("\\[voiced 400 ms -\\d+ dB\\]stop; reset; go"));
    }

    @Test
    public void microphoneSpeechIsRecognized() throws Exception {
        Mic mic = new Mic(ToneAudio.pcm("mic ok", 0));
        // ShadowAudioRecord reads from the Mic, so the recognizer's microphone hears the tones;
        // the finally block clears the source so later tests do not hear it.
        ShadowAudioRecord.setSource(mic);
        try {
            PARecognizer rec = PARecognizer.createRecognizer(context);
            Collector c = new Collector();
            assertEquals(0, rec.startListening(c));
            while (!mic.done()) idle(50);
            // Once the Mic has given all its audio, 300 ms more pass before stopping.
            idle(300);
            rec.stopListening();
            c.await();
            assertEquals("mic ok", c.text.toString());
            assertEquals("begin", c.events.get(0));
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void startRulesCancelAndDestroy() throws Exception {
        PARecognizer rec = PARecognizer.createRecognizer(context);
        Collector c = new Collector();
        assertEquals(0, rec.prepareWriteAudio(c));
        // An immediate second start is refused with 40010; after the 1.2 s gap, the same call with
        // the first session still open gets 40011.
        assertEquals(40010, rec.prepareWriteAudio(c));
        Thread.sleep(1300);
        assertEquals(40011, rec.prepareWriteAudio(c));
        // cancel still delivers a last result and leaves the recognizer idle.
        rec.cancel();
        c.await();
        assertTrue(c.last);
        assertTrue(!rec.isListening());
        rec.destroy();
        idle(300);
        // destroy clears the instance that getPARecognizer returns and ends the thread named
        // ASRDefaultThread; the 300 ms idle gives that thread time to stop.
        assertTrue(PARecognizer.getPARecognizer() == null);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue("handler thread left running", !t.getName().equals("ASRDefaultThread"));
        }

        // a reference kept past destroy starts again with a new engine
        Collector again = new Collector();
        // The old reference still works: prepareWriteAudio starts a new engine for it, and the
        // second destroy at the end releases that engine.
        assertEquals(0, rec.prepareWriteAudio(again));
        rec.stopWriteAudio();
        again.await();
        assertTrue(again.events.toString(), again.last);
        rec.destroy();
        idle(300);
    }

    @Test
    public void settingsReachTheEngine() throws Exception {
        PARecognizer rec = PARecognizer.createRecognizer(context);
        File out = new File(context.getFilesDir(), "out/session.pcm");
        byte[] pcm = ToneAudio.pcm("eos", 800);
        // Every key except proxy carries a trailing '='; each setParams call returns true.
        assertTrue(rec.setParams("eos=", "0.4"));
        assertTrue(rec.setParams("output=", out.getPath()));
        assertTrue(rec.setParams("bos=", "2"));
        assertTrue(rec.setParams("aue=", "true"));
        assertTrue(rec.setParams("proxy", "127.0.0.1:9"));
        assertTrue(rec.setParams("uid=", "user-1"));
        final String[] sid = new String[1];
        rec.setSessionListener(id -> sid[0] = id);
        try {
            Collector c = new Collector();
            assertEquals(0, rec.prepareWriteAudio(c));
            // The session id arrives through the session listener once the engine has begun; the
            // loop waits up to 5 s for it.
            for (long end = System.currentTimeMillis() + 5000; sid[0] == null && System.currentTimeMillis() < end; ) idle(20);
            List<String> engineValues = new ArrayList<>();
            for (String key : new String[] {"eos", "bos", "aue", "url", "uid"}) {
                // Reads each value back from the engine by session id: eos given as 0.4 reads 400,
                // bos given as 2 reads 2000, aue true reads speex-wb, and the proxy appears as
                // url.
                engineValues.add(new mt_scylla().SCYTTSGetParam(sid[0], key, new int[1]));
            }
            assertEquals(java.util.Arrays.asList("400", "2000", "speex-wb", "127.0.0.1:9", "user-1"), engineValues);
            // The tones are followed by 800 ms of silence, which is longer than the 0.4 s
            // end-of-speech setting.
            ToneAudio.push(rec::writeAudio, pcm, 5120);
            c.await();
            assertEquals("eos", c.text.toString());
            assertTrue(c.events.toString(), c.events.contains("eos"));
            long end = System.currentTimeMillis() + 5000;
            while (!c.events.contains("file " + out.getPath()) && System.currentTimeMillis() < end) idle(50);
            byte[] saved = java.nio.file.Files.readAllBytes(out.toPath());
            // the audio up to the end of speech (0.4 s after the tones)
            assertTrue(saved.length > pcm.length - 800 * 32 + 400 * 32);
            // The saved file is a prefix of the pushed audio, byte for byte.
            assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOf(pcm, saved.length), saved));
        } finally {
            // Settings stay on the recognizer, so each one is set back whether or not the test
            // passed.
            rec.setParams("eos=", "300");
            rec.setParams("output=", "");
            rec.setParams("bos=", "");
            rec.setParams("aue=", "false");
            rec.setParams("proxy", "");
            rec.setParams("uid=", "");
        }
    }
}
