/*
 * Robolectric tests of the log reports that recognition and synthesis sessions send to the log
 * server, and of PALogUtil's saved log files. A recognition is run on a tone file, and the test
 * waits for exactly one new /log record. It checks the form fields and the uploaded audio, either
 * ADTS-framed AAC from a pass-through encoder or WAV, against the copy kept by the output
 * parameter. The temp directory must hold only the engine's chunk afterwards. Other tests cover
 * switching the saved-log path, surviving a write to a full disk, and the fields of a synthesis
 * report.
 */
package pingan.speech.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import pingan.speech.asr.PARecognizer;
import pingan.speech.asr.PARecognizerListener;
import pingan.speech.tts.PASynthesizer;
import pingan.speech.tts.PASynthesizerListener;
import speechservers.SpeechServers;
import testutil.Servers;
import testutil.ToneAudio;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The running test servers, whose received requests are inspected after each session.
     */
    private SpeechServers servers;

    @Before
    public void setUp() throws Exception {
        servers = Servers.get();
        Servers.putConfig(context, ".log", Servers.config("7"));
        assertTrue(Servers.fetchConfig(context, ".log").success);
        // Destroys any recognizer left from earlier tests, so the next createRecognizer is built
        // on this test's context.
        PARecognizer.createRecognizer(context).destroy(); // a recognizer of this app's context
        Servers.await(() -> PARecognizer.getPARecognizer() == null);
        // Gives the 1.3 s gap after any session an earlier test started.
        Thread.sleep(1300); // starts closer than 1.2 s apart are refused
    }

    /** Recognizes the tones of text from a file and returns the log server's record of the session. */
    private SpeechServers.Request recognizeAndUpload(String text) throws Exception {
        File f = File.createTempFile("speech", ".pcm", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(ToneAudio.pcm(text, 400));
        }
        // The count of /log records before the session, used to pick out this session's record.
        final int before = servers.received("/log").size();
        // Later calls get back the same recognizer, so parameters set on it before this helper
        // runs, such as output, still apply.
        PARecognizer rec = PARecognizer.createRecognizer(context);
        rec.setParams("sceneid=", "scene-7");
        rec.setParams("uid=", "user-7");
        assertEquals(0, rec.fileRecognizer(f.getPath(), new PARecognizerListener() {
            @Override public void onVolumeChanged(int i) { }
            @Override public void onBeginOfSpeech() { }
            @Override public void onEndOfSpeech() { }
            @Override public void onResult(String result, boolean isLast) { }
            @Override public void onError(int errorCode, String errorInfo) { }
            @Override public void onEosEnd() { }
        }));
        Servers.await(() -> servers.received("/log").size() > before);
        List<SpeechServers.Request> got = servers.received("/log");
        // Exactly one new record, so the session reported only once.
        assertEquals(before + 1, got.size());
        final SpeechServers.Request r = got.get(before);
        // Strips everything from the first dot, e.g. abc.aac becomes abc, giving the session id
        // used in temp file names.
        String sid = r.fields.get("fileName").replaceAll("\\..*", "");
        // The merged PCM and the encoded file go; the engine's chunks wait for the next initialSDK's clean-up.
        final File dir = new File(FileUtil.getTempDir(context));
        // Waits for the temp directory to shrink to one entry, since the files are removed in the
        // background.
        Servers.await(() -> dir.list().length == 1);
        assertEquals("[" + sid + "_0.pcm]", java.util.Arrays.toString(dir.list()));
        return r;
    }

    @Test
    public void recognitionUploadsItsAacAudioAndFields() throws Exception {
        // Registers an AAC encoder that copies its input to its output unchanged, so the uploaded
        // frames hold raw PCM.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(6400, 6400, (in, out) -> out.put(in)));
        File copy = new File(context.getFilesDir(), "copy.pcm");
        // Sets output on the recognizer that recognizeAndUpload reuses, so a PCM copy of the
        // session is kept.
        PARecognizer.createRecognizer(context).setParams("output=", copy.getPath());
        SpeechServers.Request r = recognizeAndUpload("log me");
        assertEquals("log me", r.fields.get("text"));
        assertEquals("ASR", r.fields.get("type"));
        assertEquals("test-app", r.fields.get("appId"));
        assertEquals("scene-7", r.fields.get("sceneId"));
        assertEquals("user-7", r.fields.get("userId"));
        assertEquals("stg", r.fields.get("env"));
        // The pattern fixes the yyyy-MM-dd HH:mm:ss layout, in which string order is time order;
        // this is what makes the endTime comparison valid.
        assertTrue(r.fields.get("startTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(r.fields.get("endTime").compareTo(r.fields.get("startTime")) >= 0);
        assertTrue(Integer.parseInt(r.fields.get("voiceDuration")) >= 0);
        String fileName = r.fields.get("fileName");
        assertTrue(fileName, fileName.endsWith(".aac"));
        // Only the first uploaded file is read.
        byte[] aac = r.files.values().iterator().next();
        assertEquals(fileName, r.fileNames.values().iterator().next());
        // ADTS frames; the test's encoder passes the session's PCM through, so they carry it and nothing more
        java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        // Walks ADTS frames: each has a 7-byte header whose 13-bit frame length counts the header
        // too, and the next frame starts n bytes later.
        for (int i = 0, n; i < aac.length; i += n) {
            // 0xFF then 0xF9 is the ADTS sync word with an MPEG-2 id and no CRC, so the header is
            // exactly 7 bytes.
            assertEquals(0xFF, aac[i] & 0xFF);
            assertEquals(0xF9, aac[i + 1] & 0xFF);
            // The length is the low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5.
            // For example, 0, 0x19 and 0x00 give 25 << 3 = 200, so 193 bytes of data follow.
            n = ((aac[i + 3] & 3) << 11) | ((aac[i + 4] & 0xFF) << 3) | ((aac[i + 5] & 0xFF) >> 5);
            pcm.write(aac, i + 7, n - 7);
        }
        // The payloads joined must equal the kept PCM copy byte for byte.
        assertArrayEquals(Files.readAllBytes(copy.toPath()), pcm.toByteArray());
    }

    @Test
    public void wavFormatUploadsWavAndOutputKeepsACopy() throws Exception {
        File copy = new File(context.getFilesDir(), "copy.wav");
        PARecognizer rec = PARecognizer.createRecognizer(context);
        // The format value is given in upper case here, and WAV is still what gets uploaded.
        rec.setParams("UPLOAD_FILE_FORMAT", "WAV");
        rec.setParams("output=", copy.getPath());
        SpeechServers.Request r = recognizeAndUpload("wave");
        byte[] wav = r.files.values().iterator().next();
        assertTrue(r.fields.get("fileName").endsWith(".wav"));
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // More than the 44-byte header, so audio follows it.
        assertTrue(wav.length > 44);
        // The copy kept by output is the very file that was uploaded.
        assertArrayEquals(wav, Files.readAllBytes(copy.toPath()));
    }

    /** The saved log files in dir, joined. */
    private static String savedLog(File dir) throws Exception {
        StringBuilder all = new StringBuilder();
        // Reads every file in the directory as UTF-8, in whatever order listFiles returns.
        for (File f : dir.listFiles()) all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        return all.toString();
    }

    @Test
    public void savedLogFollowsItsPathAndOutlivesAFullDisk() throws Exception {
        File a = new File(context.getCacheDir(), "logA"), b = new File(context.getCacheDir(), "logB");
        PALogUtil.setSaveFlag(true, a.getPath());
        PALogUtil.w("t", "first line");
        // Changing the path while logging stays on sends later lines to the new folder only.
        PALogUtil.setSaveFlag(true, b.getPath());
        PALogUtil.w("t", "second line");
        PALogUtil.setSaveFlag(false, b.getPath());
        assertTrue(savedLog(a).contains("first line") && !savedLog(a).contains("second line"));
        assertTrue(savedLog(b).contains("second line"));

        // a full disk: the log file of the next seconds is /dev/full
        File full = new File(context.getCacheDir(), "logFull");
        full.mkdirs();
        for (int s = -1; s < 10; s++) {
            // Names use the same yyyyMMddHHmmss layout as the log file names. The loop covers one
            // second back through nine ahead, so whichever second the next log file is named for
            // already exists.
            String name = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.CHINA).format(System.currentTimeMillis() + s * 1000L);
            // Each link points to /dev/full, where every write fails with no space left.
            Files.createSymbolicLink(new File(full, "PASpeechSDK_android_Log_" + name + ".txt").toPath(), new File("/dev/full").toPath());
        }
        PALogUtil.setSaveFlag(true, full.getPath());
        try {
            // The test passes if this call returns without throwing even though the write fails.
            PALogUtil.w("t", "no room");
        } finally {
            // The finally block turns saving off even if the write threw.
            PALogUtil.setSaveFlag(false, full.getPath());
        }
    }

    @Test
    public void synthesisReportsToTheLogServer() throws Exception {
        final int before = servers.received("/log").size();
        PASynthesizer tts = PASynthesizer.createSynthesizer(context);
        tts.setParams("sceneid=", "scene-8");
        tts.setParams("uid=", "user-8");
        final boolean[] completed = new boolean[1];
        // The ampersand and plus sign check that the text reaches the log server unchanged.
        assertEquals(0, tts.startSpeaking("fish & chips at 7+2", new PASynthesizerListener() {
            @Override public void onSpeakBegin() { }
            @Override public void onBufferProgress(int percent, int beginPos, int endPos, String info) { }
            @Override public void onSpeakPaused() { }
            @Override public void onSpeakResumed() { }
            @Override public void onSpeakProgress(int percent, int beginPos, int endPos) { }
            // Counts only an error-free completion.
            @Override public void onCompleted(SpeechError error) { completed[0] = error == null; }
            @Override public void onBufferCompleted(String path, int code) { }
            @Override public void onEvent(int eventType, int arg1, int arg2, Bundle obj) { }
            @Override public void onPreError(int errorCode) { }
        }));
        Servers.await(() -> servers.received("/log").size() > before);
        // Checked after the log arrives, so the session completed without error before it
        // reported.
        assertTrue(completed[0]);
        SpeechServers.Request r = servers.received("/log").get(before);
        assertEquals("TTS", r.fields.get("type"));
        assertEquals("fish & chips at 7+2", r.fields.get("text"));
        assertEquals("test-app", r.fields.get("appId"));
        assertEquals("scene-8", r.fields.get("sceneId"));
        assertEquals("user-8", r.fields.get("userId"));
        // A successful session reports errorCode 0.
        assertEquals("0", r.fields.get("errorCode"));
        assertTrue(r.fields.get("startTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
