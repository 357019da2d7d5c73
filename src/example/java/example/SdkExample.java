/*
 * Runs one Robolectric test from a plain main method and exits with a status that tells whether it
 * passed. The test puts the simulated device on WiFi, points the crash collector at a local log
 * server and writes the app's config into a properties file handed to SpeechServers. It then
 * drives login, synthesis, recognition, text understanding, the wake-word engine and personal
 * data, in that order. Every callback adds one line to a shared queue, which next drains while
 * pumping the main looper. Finally it posts a caught exception and repeats triggerUpload until the
 * log server holds the crash.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.crashcollect.CrashCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import logserver.CrashLogServer;

import pingan.speech.asr.PARecognizer;
import pingan.speech.asr.PARecognizerListener;
import pingan.speech.ivw.PAAwakener;
import pingan.speech.ivw.PAAwakenerInitListener;
import pingan.speech.ivw.PAAwakenerListener;
import pingan.speech.login.LoginSDK;
import pingan.speech.nlp.PAUnderstander;
import pingan.speech.nlp.PAUnderstanderResultListener;
import pingan.speech.personal.PAPersonalListener;
import pingan.speech.personal.PAPersonalManager;
import pingan.speech.tts.PASynthesizer;
import pingan.speech.tts.PASynthesizerListener;
import speechservers.SpeechServers;

/**
 * The library used as an app uses it. Robolectric stands in for the device that hosts the app; the
 * native engines are the stand-ins built from stubs/native, and the servers the stand-ins of stubs/java
 * on 127.0.0.1. Run: mvn -B -q -Pexample process-test-classes exec:exec.
 */
public class SdkExample {
    public static void main(String[] args) {
        // JUnitCore runs App without a build's test phase, and the full stack trace of each
        // failure is printed.
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so a calling script can tell the
        // outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: an app process on a device with storage. */
    @RunWith(RobolectricTestRunner.class)
    public static class App {
        /**
         * Each step's listeners add one line here; LinkedBlockingQueue lets callbacks on any
         * thread hand lines over to the test thread.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /** The next callback, letting the app's main looper run meanwhile. */
        private String next() throws InterruptedException {
            // Each step gets a 20-second deadline; when it passes, the step prints "(nothing)" and
            // the test carries on instead of failing, so later steps still show their output.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
                // Robolectric runs work posted to the main looper only when told to, so without
                // idleFor any callback posted there would never arrive; each pass advances 10 ms
                // of looper time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                String event = events.poll();
                if (event != null) {
                    return event;
                }
                // A real sleep lets other threads make progress between polls.
                Thread.sleep(10);
            }
            return "(nothing)";
        }

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // From here on, Environment reports external storage as mounted to every caller.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // The device is on WiFi; the crash log server is its stand-in.
            ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
            // Makes a connected WiFi network the active one, so NetworkUtil.isWifi and
            // isNetworkConnected answer true and UploadStrategy picks its WiFi strategy.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Port 0 leaves the choice of port to the system; url() reports where the server
            // actually listens.
            CrashLogServer crashServer = new CrashLogServer(0);
            CrashCollector.setServerUrl(app, crashServer.url());
            CrashCollector.init(app, "example-app"); // at app start: its monitors start on the library's thread

            // The servers of the SDK, here their stand-in, with the config it holds for this app.
            File apps = File.createTempFile("apps", ".properties");
            // The temporary file exists before SpeechServers is built but is filled only
            // afterwards, because the config needs servers.url for its log and analysis addresses.
            SpeechServers servers = new SpeechServers(0, apps);
            Properties config = new Properties();
            // Writes one entry keyed by the app's package name; its JSON value sends the log and
            // analysis URLs to paths on this same server.
            config.setProperty(app.getPackageName(), "{\"APP_ID\":\"example-app\",\"ENGINE_URL\":\"127.0.0.1:9\","
                    + "\"FUNCTION_VALUE\":\"7\",\"ENV\":\"stg\",\"LOG_RECORD_URL\":\"" + servers.url("/log")
                    + "\",\"ANALYSIS_URL\":\"" + servers.url("/analysis") + "\"}");
            // Closing the stream before login starts leaves the whole config on disk.
            try (FileOutputStream out = new FileOutputStream(apps)) {
                config.store(out, null);
            }
            // Gives this package a versionName of "1.0" in Robolectric's package manager, so any
            // code that reads PackageInfo.versionName finds one.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";

            LoginSDK.setConfigUrl(servers.url("/config"));
            // Records the success flag and, on failure, the error code after a space: "true", or
            // "false" followed by the code.
            LoginSDK.setOnCallInitSDKStateListener((success, error) -> events.add(success + (error == null ? "" : " " + error.getErrorCode())));
            LoginSDK.initialSDK(app, "");
            // Waits for the init callback or the deadline while pumping the main looper; every
            // later step prints its result this way before the next step starts.
            System.out.println("LoginSDK.initialSDK: " + next());

            PASynthesizer tts = PASynthesizer.createSynthesizer(app);
            // Synthesis writes sentence.pcm, and both the recognizer and the wake-word engine read
            // it, so those steps depend on this one finishing first.
            File pcm = new File(app.getFilesDir(), "sentence.pcm");
            tts.setParams("TTS_PLAY_MODEL", "false");
            tts.setParams("output=", pcm.getPath());
            tts.startSpeaking("turn on the light", new PASynthesizerListener() {
                public void onSpeakBegin() { }
                public void onBufferProgress(int percent, int beginPos, int endPos, String info) { }
                public void onSpeakPaused() { }
                public void onSpeakResumed() { }
                public void onSpeakProgress(int percent, int beginPos, int endPos) { }
                public void onCompleted(SpeechError error) { }
                // Only onBufferCompleted and onPreError add a line, so one of them must fire or
                // next() waits out its deadline.
                public void onBufferCompleted(String path, int code) { events.add(path + " (" + code + ")"); }
                public void onEvent(int eventType, int arg1, int arg2, Bundle obj) { }
                public void onPreError(int errorCode) { events.add("error " + errorCode); }
            });
            System.out.println("PASynthesizer wrote: " + next());

            PARecognizer asr = PARecognizer.createRecognizer(app);
            asr.fileRecognizer(pcm.getPath(), new PARecognizerListener() {
                public void onVolumeChanged(int volume) { }
                public void onBeginOfSpeech() { }
                public void onEndOfSpeech() { }
                // Only the final result is queued, so partial results can't be taken by a later
                // step's next().
                public void onResult(String result, boolean isLast) { if (isLast) events.add(result); }
                public void onError(int code, String info) { events.add("error " + code + " " + info); }
                public void onEosEnd() { }
            });
            System.out.println("PARecognizer heard: " + next());

            PAUnderstander nlp = PAUnderstander.createUnderstander(app);
            nlp.analyseText("turn on the light", new PAUnderstanderResultListener() {
                public void onResult(String result) { events.add(result); }
                public void onError(int code, String msg) { events.add("error " + code + " " + msg); }
            });
            System.out.println("PAUnderstander.analyseText: " + next());

            PAAwakener awakener = new PAAwakener(app);
            // One Wake object serves as both the init listener and the wake listener, so init and
            // wake-up results go into the same queue.
            Wake wake = new Wake();
            File keywords = new File(app.getFilesDir(), "keywords.txt");
            java.nio.file.Files.write(keywords.toPath(), "light\n".getBytes(StandardCharsets.UTF_8));
            // Builds a comma-separated key=value string in which the single keyword file is given
            // as the mlp, filler and content resource alike.
            awakener.initAwakener("res=1,mlp_resource=" + keywords + ",filler_resource=" + keywords
                    + ",content_resource=" + keywords, wake);
            System.out.println("PAAwakener init: " + next());
            // Passes the whole synthesized file as one byte array; a match shows up as onWakeUp
            // with the keyword and its id.
            awakener.startAudio(java.nio.file.Files.readAllBytes(pcm.toPath()), wake);
            System.out.println("PAAwakener: " + next());
            awakener.destroy();
            // destroy is followed by next() as well, which prints whatever callback it triggers,
            // or "(nothing)" after the deadline.
            System.out.println("PAAwakener destroy: " + next());

            // Uploads and then downloads for the same user id, so a working store gives back "my
            // contacts" on the download.
            PAPersonalManager personal = new PAPersonalManager();
            PAPersonalListener store = new PAPersonalListener() {
                public void onUploadResult(String s, int i) { events.add(s + " (" + i + ")"); }
                public void onDownloadResult(byte[] bytes, int i) {
                    // A null download prints as "null" instead of throwing.
                    events.add((bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8)) + " (" + i + ")");
                }
            };
            personal.uploadData("user-1", "my contacts".getBytes(StandardCharsets.UTF_8), store);
            System.out.println("PAPersonalManager upload: " + next());
            personal.downloadData("user-1", store);
            System.out.println("PAPersonalManager download: " + next());

            // Later, the app reports an exception it caught.
            CrashCollector.postCatchedException(new IllegalStateException("a caught example"));
            // The upload runs on the library's thread; the app asks again until the server has the crash.
            for (long end = System.currentTimeMillis() + 20000; crashServer.records("crashlognew").isEmpty()
                    && System.currentTimeMillis() < end; ) {
                // Each pass asks for an upload, then runs ten rounds that each advance the looper
                // 100 ms and sleep 50 ms: one second of looper time and half a second of real
                // time. The loop ends as soon as crashlognew has a record, or after 20 seconds,
                // and never fails the test by itself.
                CrashCollector.triggerUpload();
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                }
            }
            // JSONObject.get throws for a missing key, so a record lacking any of these fields
            // fails the test here.
            for (JSONObject crash : crashServer.records("crashlognew")) {
                System.out.println("CrashCollector uploaded: type " + crash.get("type") + ", " + crash.get("exname")
                        + ": " + crash.get("crashMsg") + ", app " + crash.get("appId") + ", over " + crash.get("apn"));
            }
            CrashCollector.stop();
        }

        /** The wake-word engine's callbacks. */
        private class Wake implements PAAwakenerInitListener, PAAwakenerListener {
            public void onIvwAudioInit(String msg, int code) { events.add(msg + " (" + code + ")"); }
            public void onError(int error) { events.add("error " + error); }
            public void onRecordStart() { }
            public void onRecordReleased() { }
            public void onWakeUp(String keyword, int id) { events.add("woken by \"" + keyword + "\" (" + id + ")"); }
        }
    }
}
