/*
 * Robolectric tests for PASynthesizer. Audio written to the shadow AudioTrack is captured and fed
 * back through the mt_scylla recognizer, so each test can check that the spoken text survived the
 * round trip. The tests cover playback events, output to PCM and WAV files, raw buffers through
 * the data listener, and pause, resume and stop. They also cover errors raised at start, and that
 * speed, volume, voice and pitch settings reach the engine. Callbacks are delivered through the
 * main looper, so waiting means advancing Robolectric's clock as well as sleeping.
 */
package pingan.speech.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.mt_scylla.mt_scylla;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import pingan.speech.login.LoginSDK;

@RunWith(RobolectricTestRunner.class)
public class SynthesisJobsTest {
    private Context context;
    private PASynthesizer tts;
    /**
     * Holds every byte any AudioTrack wrote during the test, in write order.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener capture = (AudioTrack t, byte[] d, android.media.AudioFormat f) -> {
        // Locked because writes come from the playback thread while the test reads the buffer.
        synchronized (played) {
            played.write(d, 0, d.length);
        }
    };

    /** What the app's listener hears. */
    static class Speaker implements PASynthesizerListener {
        /**
         * A synchronized list, because events are added from callback threads and read by the
         * test.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        volatile SpeechError error;
        volatile boolean completed;
        volatile String file;

        @Override public void onSpeakBegin() { events.add("begin"); }
        @Override public void onBufferProgress(int percent, int beginPos, int endPos, String info) { }
        @Override public void onSpeakPaused() { events.add("paused"); }
        @Override public void onSpeakResumed() { events.add("resumed"); }
        @Override public void onSpeakProgress(int percent, int beginPos, int endPos) { events.add("progress " + percent); }
        /**
         * Sets error before completed, so once a waiter sees completed the error is already there.
         */
        @Override public void onCompleted(SpeechError e) { error = e; completed = true; events.add("completed"); }
        /**
         * Records the file path, or the string "error" when the file could not be written to its
         * target.
         */
        @Override public void onBufferCompleted(String path, int code) { file = path; }
        @Override public void onEvent(int eventType, int arg1, int arg2, Bundle obj) { }
        @Override public void onPreError(int errorCode) { events.add("pre " + errorCode); }
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Gives up after 20 s; the assertions after it then report what did not happen.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Moves the paused main looper on by 10 ms each round so delayed callbacks are
            // delivered, then sleeps so the worker threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the clock of delayed messages
            Thread.sleep(10);
        }
        // A final idle runs everything already due, so callbacks posted just before the condition
        // became true are seen too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the engine stand-in's recognizer hears in 16 kHz mono 16-bit PCM. */
    static String recognize(byte[] pcm) throws Exception {
        mt_scylla engine = new mt_scylla();
        int[] err = new int[1], recog = new int[1], ep = new int[1];
        // Opens a recognition session whose id is passed to every later call; the one-element
        // arrays receive out-values.
        String sid = engine.SCYMTSessionBeginEx("appid=test-app,svc=iat", err, null);
        StringBuilder text = new StringBuilder();
        // The first call writes the whole clip, the second writes an empty block with a different
        // status, and the third fetches what is left; the result of every call is kept.
        for (String r : new String[] {
                engine.SCYMTAudioWriteEx(sid, pcm, pcm.length, 1, ep, recog, err, null),
                engine.SCYMTAudioWriteEx(sid, new byte[0], 0, 4, ep, recog, err, null),
                engine.SCYMTGetResultEx(sid, recog, 10, err, null) }) {
            // Empty strings mean no text from that call; any other string is JSON whose result
            // field is appended.
            if (!r.isEmpty()) text.append(new JSONObject(r).getString("result"));
        }
        engine.SCYMTSessionEndEx(sid);
        return text.toString();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LoginSDK.initialSDK(context, "127.0.0.1:1", "test-app", "stg");
        // The audio capture is static shadow state, so it is added here and removed in tearDown.
        ShadowAudioTrack.addAudioDataListener(capture);
        // A new synthesizer is created for every test after a fresh login.
        tts = PASynthesizer.createSynthesizer(context);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(capture);
        tts.destroy();
    }

    private Speaker speak(String text) throws Exception {
        Speaker s = new Speaker();
        // startSpeaking returns 0 when the request is accepted; completion is awaited through the
        // listener.
        assertEquals(0, tts.startSpeaking(text, s));
        await(() -> s.completed);
        return s;
    }

    @Test
    public void speaksTheTextThroughTheAudioTrack() throws Exception {
        Speaker s = speak("hello 你好");
        assertNull(s.error);
        assertEquals("begin", s.events.get(0));
        // Progress 99 must come before the final 100, so progress is reported in steps and not
        // only at the end.
        assertTrue(s.events.toString(), s.events.contains("progress 99"));
        assertEquals(Arrays.asList("progress 100", "completed"), s.events.subList(s.events.size() - 2, s.events.size()));
        // The mixed English and Chinese text must come back whole from the recognizer.
        assertEquals("hello 你好", recognize(played.toByteArray()));
    }

    @Test
    public void writesTheAudioToAPcmOrWavFile() throws Exception {
        // The external storage state is set to mounted before any file output is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = context.getFilesDir();
        // With playback off, audio goes only to the output file, which is why nothing is played.
        tts.setParams("TTS_PLAY_MODEL", "false");
        tts.setParams("output=", dir + "/out.pcm");
        Speaker s = speak("pcm");
        await(() -> s.file != null);
        assertEquals(dir + "/out.pcm", s.file);
        assertEquals("pcm", recognize(Files.readAllBytes(new File(s.file).toPath())));
        assertEquals(0, played.size());

        tts.setParams("output=", dir + "/out.wav");
        Speaker w = speak("wav");
        await(() -> w.file != null);
        byte[] wav = Files.readAllBytes(new File(w.file).toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // Skips the 44-byte standard WAV header, so only the PCM samples go to the recognizer.
        assertEquals("wav", recognize(Arrays.copyOfRange(wav, 44, wav.length)));

        // another mount (tmpfs), where the file can't be moved to
        File shm = Files.createTempDirectory(new File("/dev/shm").toPath(), "tts").toFile();
        tts.setParams("output=", shm + "/out.pcm");
        Speaker m = speak("moved");
        await(() -> m.file != null);
        // The listener is told "error" instead of a path.
        assertEquals("error", m.file);
        // Cleans up what the failed attempt left in tmpfs; both deletes must succeed, so the
        // out.pcm file exists there.
        assertTrue(new File(shm, "out.pcm").delete() && shm.delete());
    }

    @Test
    public void buffersArriveAndMakeTheAudio() throws Exception {
        ByteArrayOutputStream buffers = new ByteArrayOutputStream();
        // The data listener is registered under the name datalistener and receives every
        // synthesized buffer.
        tts.setExListener("datalistener", (TTSBufferDataListener) data -> buffers.write(data, 0, data.length));
        Speaker s = speak("buffers");
        assertTrue(s.events.contains("completed"));
        // The buffers match the played bytes exactly, in order.
        assertArrayEquals(played.toByteArray(), buffers.toByteArray());
        assertEquals("buffers", recognize(buffers.toByteArray()));
    }

    /** A speaker that pauses as soon as the audio begins. */
    private Speaker pausing() {
        return new Speaker() {
            // Pausing from onSpeakBegin stops the speech before any progress event.
            @Override public void onSpeakBegin() { super.onSpeakBegin(); tts.pauseSpeaking(); }
        };
    }

    @Test
    public void controlsTheSpeech() throws Exception {
        List<String> sids = new ArrayList<>();
        // Collects the session id of each synthesis.
        tts.setSessionListener(sids::add);
        Speaker s = pausing();
        assertEquals(0, tts.startSpeaking("stopped", s));
        await(() -> s.events.contains("paused"));
        assertTrue(tts.isSpeaking());
        tts.stopSpeaking();
        await(() -> s.completed);
        // Stopping a paused session completes it with error 20017.
        assertEquals(20017, s.error.getErrorCode());
        assertFalse(tts.isSpeaking());
        // The exact list shows no progress and no second completed after the stop.
        assertEquals(Arrays.asList("begin", "paused", "completed"), s.events);
        assertTrue(sids.toString(), sids.size() == 1 && sids.get(0).startsWith("sid"));

        Speaker r = pausing();
        tts.startSpeaking("resumed", r);
        await(() -> r.events.contains("paused"));
        tts.resumeSpeaking();
        await(() -> r.completed);
        assertNull(r.error);
        // played holds only this session's audio, so the stopped session wrote none.
        assertEquals("resumed", recognize(played.toByteArray()));

        tts.destroy();
        // Logging in again with an empty app id makes the next start fail.
        LoginSDK.initialSDK(context, "127.0.0.1:1", "", "stg");
        tts = PASynthesizer.createSynthesizer(context);
        Speaker e = new Speaker();
        // The same code is returned at once and set on the listener before startSpeaking returns,
        // since it is checked without waiting.
        assertEquals(41001, tts.startSpeaking("text", e));
        assertEquals(41001, e.error.getErrorCode());
    }

    @Test
    public void errorsCompleteTheSpeechOnce() throws Exception {
        Speaker empty = speak("");
        // Empty text completes with 20009.
        assertEquals(20009, empty.error.getErrorCode());

        // Logs in with the app id "null".
        LoginSDK.initialSDK(context, "127.0.0.1:1", "null", "stg");
        Speaker refused = speak("text");
        assertEquals(10106, refused.error.getErrorCode());
        // Sleeps and drains the looper once more so that a late second callback would show up in
        // the event list.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one completed and nothing before it: the failed start never began speaking.
        assertEquals(Collections.singletonList("completed"), refused.events);
        assertFalse(tts.isSpeaking());
    }

    @Test
    public void voiceSpeedVolumeAndPitchReachTheEngine() throws Exception {
        tts.setParams("TTS_PLAY_MODEL", "false");
        ByteArrayOutputStream normal = new ByteArrayOutputStream(), fast = new ByteArrayOutputStream();
        tts.setExListener("datalistener", (TTSBufferDataListener) data -> normal.write(data, 0, data.length));
        // The first run uses default settings and fills normal as the baseline.
        speak("speed");
        tts.setParams("spd=", "500");
        tts.setParams("vol=", "-400");
        tts.setParams("vid=", "65041");
        tts.setParams("pit=", "100");
        // the engine's own vid and pit, read while the session of the id from the session listener is open
        List<String> sids = Collections.synchronizedList(new ArrayList<>()), engineValues = new ArrayList<>();
        tts.setSessionListener(sids::add);
        // A new data listener replaces the baseline one, so the second run's buffers go only to
        // fast.
        tts.setExListener("datalistener", (TTSBufferDataListener) data -> {
            fast.write(data, 0, data.length);
            // Waits up to 5 s for the session id, parking 1 ms at a time, because the id may
            // arrive after the first buffer.
            for (long end = System.currentTimeMillis() + 5000; sids.isEmpty() && System.currentTimeMillis() < end; ) {
                LockSupport.parkNanos(1000000);
            }
            // Reads vid and pit only once, on the first buffer after the id is known, while the
            // session is still open.
            if (engineValues.isEmpty() && !sids.isEmpty()) {
                for (String key : new String[] {"vid", "pit"}) engineValues.add(new mt_scylla().SCYTTSGetParam(sids.get(0), key, new int[1]));
            }
        });
        speak("speed");
        assertEquals(Arrays.asList("65041", "100"), engineValues);
        // Faster speech gives fewer bytes: for 10000 baseline bytes, fast must be under 7500.
        assertTrue(fast.size() < normal.size() * 3 / 4);
        // The lower volume must at least halve the loudest sample.
        assertTrue(peak(fast.toByteArray()) < peak(normal.toByteArray()) / 2);
        assertEquals("speed", recognize(fast.toByteArray()));
    }

    /**
     * Returns the largest absolute sample of little-endian 16-bit PCM.
     */
    private static int peak(byte[] pcm) {
        int max = 0;
        // Steps two bytes at a time and ignores a trailing odd byte.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked and the high byte shifted in, so bytes 0x00, 0x80 become
            // (short) 0x8000 = -32768, whose absolute value as an int is 32768.
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return max;
    }
}
