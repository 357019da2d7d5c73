/*
 * Robolectric tests for PAUnderstander, run against local test servers whose config is fetched
 * before each test. One test sends the same understander through three audio paths in turn: a PCM
 * file, the shadow microphone, and audio pushed in pieces. Each path must give the spoken text
 * back as the understanding answer, and the log server's matching record is checked. Other tests
 * cover the error codes for silence and for an unreachable analysis server, text-only analysis,
 * and that destroy ends the understander's worker thread. Sessions are spaced about 1.3 s apart
 * throughout, because closely spaced starts are refused.
 */
package pingan.speech.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pingan.speech.util.FileUtil;
import speechservers.SpeechServers;
import testutil.Mic;
import testutil.Servers;
import testutil.ToneAudio;

@RunWith(RobolectricTestRunner.class)
public class UnderstandingJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** What the voice listener hears: the understanding answer or an error. */
    static class Heard implements PAUnderstanderListener, PAUnderstanderMidResultListener {
        /**
         * Written on callback threads and read by the polling test thread, hence volatile.
         */
        volatile String answer;
        /**
         * Zero means no error yet; await treats any non-zero code as an end.
         */
        volatile int error;
        /**
         * Collects the partial results passed to onResult(String, boolean).
         */
        final List<String> mid = new ArrayList<>();

        @Override public void onVolumeChanged(int volume) { }
        @Override public void onBeginOfSpeech() { }
        @Override public void onEndOfSpeech() { }
        @Override public void onResult(String result) { answer = result; }
        @Override public void onError(int errorCode, String error) { this.error = errorCode; }
        /**
         * The two-argument onResult comes from the mid-result listener and only gathers partials;
         * the final answer arrives through the one-argument onResult.
         */
        @Override public void onResult(String result, boolean isLast) { mid.add(result); }

        Heard await() {
            // Returns once an answer or an error has arrived; the assertions that follow find out
            // which.
            Servers.await(() -> answer != null || error != 0);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        Servers.putConfig(context, ".nlp", Servers.config("7"));
        assertTrue(Servers.fetchConfig(context, ".nlp").success);
        Thread.sleep(1300); // starts closer than 1.2 s apart are refused
    }

    private String pcmFile(byte[] pcm) throws Exception {
        // The file goes in the app's cache directory and keeps a unique temp name, so repeated
        // calls never overwrite each other.
        File f = File.createTempFile("speech", ".pcm", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(pcm);
        }
        return f.getPath();
    }

    private static String understoodText(Heard h) throws Exception {
        // The message shows the error code and the partial results when no answer came, which
        // helps when the test fails.
        assertTrue(h.error + " " + h.mid, h.answer != null);
        return new JSONObject(h.answer).getString("text");
    }

    /** The log server's record of the session that gave this answer. */
    private static SpeechServers.Request logOf(String answer) throws Exception {
        final SpeechServers log = Servers.get();
        // Log uploads arrive on their own schedule, so this waits until a /log record whose
        // nlpText equals the answer exists, then picks the first such record.
        Servers.await(() -> log.received("/log").stream().anyMatch(r -> answer.equals(r.fields.get("nlpText"))));
        return log.received("/log").stream().filter(r -> answer.equals(r.fields.get("nlpText"))).findFirst().get();
    }

    @Test
    public void fileMicrophoneAndPushedAudioAreRecognizedThenUnderstood() throws Exception {
        PAUnderstander u = PAUnderstander.createUnderstander(context);
        // Taken before the session starts, so the logged startTime must not sort earlier than it.
        String fileStart = FileUtil.formatTime(System.currentTimeMillis());
        final Heard file = new Heard();
        u.setOnMidResultListener(file);
        // Asks for WAV uploads; the fileName check below ends in .wav because of this.
        u.setParams("UPLOAD_FILE_FORMAT", "wav");
        assertEquals(0, u.fileRecognizer(pcmFile(ToneAudio.pcm("play some music", 400)), file));
        assertEquals("play some music", understoodText(file.await()));
        assertTrue(file.mid.toString(), file.mid.size() >= 1 && file.mid.get(0).contains("play"));
        // The words array joined with commas and stripped of JSON quotes, e.g.
        // ["play","some","music"] becomes play,some,music.
        assertEquals("play,some,music", new JSONObject(file.answer).getJSONArray("words").join(",").replace("\"", ""));
        SpeechServers.Request logged = logOf(file.answer); // the session's log carries the text and the answer
        assertEquals("ASR,NLP", logged.fields.get("type"));
        assertEquals("play some music", logged.fields.get("text"));
        assertTrue(logged.fields.get("fileName").endsWith(".wav"));
        assertTrue(logged.fields.get("startTime"), logged.fields.get("startTime").compareTo(fileStart) >= 0);

        // Each new session here waits the same gap after the previous one that setUp waits for.
        Thread.sleep(1300);
        // 1500 is passed to ToneAudio.pcm for the microphone audio, longer than the 400 used for
        // the file.
        final byte[] spoken = ToneAudio.pcm("call home", 1500);
        ShadowAudioRecord.setSource(new Mic(spoken));
        Heard mic = new Heard();
        // The mid-result listener is replaced for each session, so partials of one session never
        // land in another's Heard.
        u.setOnMidResultListener(mic);
        u.setParams("eos=", "1");
        assertEquals(0, u.startListening(mic));
        assertEquals("call home", understoodText(mic.await()));

        Thread.sleep(1300);
        Heard pushed = new Heard();
        String pushStart = FileUtil.formatTime(System.currentTimeMillis());
        // prepareWriteAudio must return 0 before any writeAudio call, and stopWriteAudio closes
        // the input so the result can follow.
        assertEquals(0, u.prepareWriteAudio(pushed));
        // Feeds the tones through writeAudio; the listed sizes are handed on to ToneAudio.push.
        ToneAudio.push(u::writeAudio, ToneAudio.pcm("stop; reset; go", 300), 320, 640, 960, 10240);
        u.stopWriteAudio();
        assertEquals("stop; reset; go", understoodText(pushed.await()));
        // its own times, not the microphone session's
        SpeechServers.Request pushLog = logOf(pushed.answer);
        // pushStart is taken after the microphone session ended, so a startTime carried over from
        // that session would sort earlier and fail here.
        assertTrue(pushLog.fields.get("startTime"), pushLog.fields.get("startTime").compareTo(pushStart) >= 0);
        assertTrue(pushLog.fields.get("endTime").compareTo(pushLog.fields.get("startTime")) >= 0);
    }

    @Test
    public void silenceGives10118AndNoServer20003() throws Exception {
        PAUnderstander u = PAUnderstander.createUnderstander(context);
        Heard silence = new Heard();
        // 32000 zero bytes is one second of 16 kHz 16-bit mono silence; the call is still accepted
        // with 0 and the error comes later through the listener.
        assertEquals(0, u.fileRecognizer(pcmFile(new byte[32000]), silence));
        assertEquals(10118, silence.await().error);

        // The same config with the analysis URL swapped for an unreachable one, fetched under a
        // separate name so the working config stays unchanged.
        Servers.putConfig(context, ".down", Servers.config("7").replace(Servers.get().url("/analysis"), Servers.deadUrl("/analysis")));
        assertTrue(Servers.fetchConfig(context, ".down").success);
        Thread.sleep(1300);
        Heard down = new Heard();
        assertEquals(0, u.fileRecognizer(pcmFile(ToneAudio.pcm("hello", 300)), down));
        assertEquals(20003, down.await().error);
    }

    private static long nlpThreads() {
        // Counts live threads by exact name across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("NLPDefaultThread")).count();
    }

    @Test
    public void destroyEndsTheUnderstandersThread() throws Exception {
        PAUnderstander old = PAUnderstander.createUnderstander(context);
        // Measured while the old understander exists.
        long threads = nlpThreads();
        old.destroy();
        // Polls until createUnderstander hands back a different instance and the thread count is
        // back to the one-understander figure, which holds only if the old thread has ended.
        Servers.await(() -> PAUnderstander.createUnderstander(context) != old && nlpThreads() == threads);
        assertEquals(threads, nlpThreads());
    }

    @Test
    public void analyseTextAnswersItsResultListener() throws Exception {
        PAUnderstander old = PAUnderstander.createUnderstander(context);
        // A fresh instance is waited for, so this test never reuses one left by an earlier test.
        old.destroy();
        Servers.await(() -> PAUnderstander.createUnderstander(context) != old);
        final String[] got = new String[2];
        PAUnderstanderResultListener listener = new PAUnderstanderResultListener() {
            @Override public void onResult(String result) { got[0] = result; }
            @Override public void onError(int code, String msg) { got[1] = code + " " + msg; }
        };
        // analyseText sends text alone, with no audio; the answer echoes the text and the appId
        // given at login.
        assertEquals(0, PAUnderstander.createUnderstander(context).analyseText("open the door", listener));
        Servers.await(() -> got[0] != null || got[1] != null);
        JSONObject answer = new JSONObject(got[0]);
        assertEquals("open the door", answer.getString("text"));
        assertEquals("test-app", answer.getString("appId"));

        Servers.putConfig(context, ".down", Servers.config("7").replace(Servers.get().url("/analysis"), Servers.deadUrl("/analysis")));
        assertTrue(Servers.fetchConfig(context, ".down").success);
        // Cleared so the last assertion can show that the failing call gave no result, only an
        // error.
        got[0] = null;
        assertEquals(0, PAUnderstander.createUnderstander(context).analyseText("open the door", listener));
        Servers.await(() -> got[1] != null);
        // The message is formatted as code, space, message, so the code is checked as a prefix.
        assertTrue(got[1], got[1].startsWith("20003"));
        assertEquals(null, got[0]);
    }
}
