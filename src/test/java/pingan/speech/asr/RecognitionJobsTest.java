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

import pingan.speech.login.LoginSDK;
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
            try {
                JSONObject json = new JSONObject(result);
                if (!isLast && json.optInt("pgs") == 1) text.append(json.optString("result"));
                if (isLast) {
                    text.append(json.optString("result"));
                    last = true;
                }
            } catch (Exception e) {
                events.add("not json: " + result);
            }
        }

        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!last && error == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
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
        assertEquals(0, rec.fileRecognizer(pcmFile(ToneAudio.pcm("hello, world", 500)).getPath(), c));
        c.await();
        assertTrue(c.events.toString(), c.last);
        assertEquals("hello, world", c.text.toString());
        assertEquals("begin", c.events.get(0));
    }
}
