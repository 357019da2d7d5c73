/*
 * Tests how LoginSDK gets its configuration from a local config server. The first init fetches the
 * config, later inits answer from the cache, and a new app version or a stale cache fetches again.
 * An unknown app and an unreachable server each have their own outcome, and the function flags in
 * the config decide whether the recognizer, synthesizer and understander may start. The test
 * helper Servers runs the server, stores configs by bundle suffix and counts requests per path, so
 * caching is proved by whether the counts stay the same or grow.
 */
package pingan.speech.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pingan.speech.asr.PARecognizer;
import pingan.speech.asr.PARecognizerListener;
import pingan.speech.nlp.PAUnderstander;
import pingan.speech.nlp.PAUnderstanderListener;
import pingan.speech.nlp.PAUnderstanderResultListener;
import pingan.speech.tts.PASynthesizer;
import pingan.speech.tts.PASynthesizerListener;
import pingan.speech.util.AesCrypto;
import pingan.speech.util.SharedPrefsManager;
import speechservers.SpeechServers;
import testutil.Servers;

@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String appId() {
        // LoginSDK keeps the app id encrypted; decrypting it lets tests compare the plain id from
        // the config.
        return AesCrypto.decrypt(LoginSDK.getAPPID(), "EXPORT_KEY_00000");
    }

    @Test
    public void initialSdkFetchesCachesAndRefetchesTheConfig() throws Exception {
        SpeechServers s = Servers.get();
        Servers.putConfig(context, ".one", "{\"APP_ID\":\"app-one\",\"ENGINE_URL\":\"127.0.0.1:9\",\"FUNCTION_VALUE\":\"5\"}");
        Servers.Init init = Servers.fetchConfig(context, ".one");
        // Requests from earlier tests also count, so later checks compare against this total.
        int fetched = s.received("/config").size();
        assertTrue(init.success);
        assertNull(init.error);
        // The last request names the bundle as the package name plus the suffix.
        assertEquals(context.getPackageName() + ".one", s.received("/config").get(fetched - 1).fields.get("bundleId"));
        assertEquals("app-one", appId());
        // As this assertion shows, a FUNCTION_VALUE of 5 turns on recognition and understanding
        // but not synthesis.
        assertTrue(LoginSDK.getFunctionASR() && LoginSDK.getFunctionNLP() && !LoginSDK.getFunctionTTS());

        // Same version within 7 days: the cached config, no request.
        LoginSDK.initialSDK(context, "127.0.0.1:9", "other", "stg");
        // Although LoginSDK was just initialized with another app id, the cached config wins and
        // the app id read afterwards is still app-one.
        assertTrue(Servers.initialSDK(context, ".one").success);
        assertEquals(fetched, s.received("/config").size());
        assertEquals("app-one", appId());

        // A new app version fetches again, and so does a config 8 days old.
        Servers.setVersion(context, "1.1", 2);
        assertTrue(Servers.initialSDK(context, ".one").success);
        assertEquals(fetched + 1, s.received("/config").size());
        // Setting the stored update time 8 days back makes the cache stale even though the version
        // has not changed.
        SharedPrefsManager.getInstance("initSDKSP", context).putLong("UpdateTime", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        assertTrue(Servers.initialSDK(context, ".one").success);
        assertEquals(fetched + 2, s.received("/config").size());
    }

    @Test
    public void unknownAppGives41001AndNoServerTheBuiltInConfig() throws Exception {
        Servers.Init init = Servers.fetchConfig(context, ".unknown");
        assertFalse(init.success);
        // A bundle that the server has no config for fails with error 41001.
        assertEquals(41001, init.error.getmErrorCode());

        // A new version keeps the cached config from answering, so the unreachable server is
        // actually asked.
        Servers.setVersion(context, "2.0", 3);
        Servers.Init builtIn = new Servers.Init();
        LoginSDK.setOnCallInitSDKStateListener(builtIn);
        // Points config fetching at an address that does not answer; init still succeeds by using
        // the built-in config.
        LoginSDK.setConfigUrl(Servers.deadUrl("/config"));
        LoginSDK.initialSDK(context, ".one");
        Servers.await(() -> builtIn.success != null);
        Servers.get();
        assertTrue(builtIn.success);
        // The app id then comes from the built-in config.
        assertEquals("YOUR_APP_ID", appId());
    }

    @Test
    public void functionsOffInTheConfigRefuseTheirStarts() throws Exception {
        // A FUNCTION_VALUE of 0 turns every function off.
        Servers.putConfig(context, ".off", Servers.config("0"));
        assertTrue(Servers.fetchConfig(context, ".off").success);
        final List<Integer> errors = new ArrayList<>();

        // Each refused start returns its code at once and also reports it to its listener: 40000
        // for recognition, 40001 for synthesis and 40002 for both understander calls.
        assertEquals(40000, PARecognizer.createRecognizer(context).startListening(new PARecognizerListener() {
            @Override public void onVolumeChanged(int i) { }
            @Override public void onBeginOfSpeech() { }
            @Override public void onEndOfSpeech() { }
            @Override public void onResult(String result, boolean isLast) { }
            @Override public void onError(int errorCode, String errorInfo) { errors.add(errorCode); }
            @Override public void onEosEnd() { }
        }));
        assertEquals(40001, PASynthesizer.createSynthesizer(context).startSpeaking("hello", new PASynthesizerListener() {
            @Override public void onSpeakBegin() { }
            @Override public void onBufferProgress(int percent, int beginPos, int endPos, String info) { }
            @Override public void onSpeakPaused() { }
            @Override public void onSpeakResumed() { }
            @Override public void onSpeakProgress(int percent, int beginPos, int endPos) { }
            @Override public void onCompleted(SpeechError error) { }
            @Override public void onBufferCompleted(String path, int code) { }
            @Override public void onEvent(int eventType, int arg1, int arg2, Bundle obj) { }
            @Override public void onPreError(int errorCode) { errors.add(errorCode); }
        }));
        PAUnderstander understander = PAUnderstander.createUnderstander(context);
        assertEquals(40002, understander.startListening(new PAUnderstanderListener() {
            @Override public void onVolumeChanged(int volume) { }
            @Override public void onBeginOfSpeech() { }
            @Override public void onEndOfSpeech() { }
            @Override public void onResult(String result) { }
            @Override public void onError(int errorCode, String error) { errors.add(errorCode); }
        }));
        assertEquals(40002, understander.analyseText("hello", new PAUnderstanderResultListener() {
            @Override public void onResult(String result) { }
            @Override public void onError(int code, String msg) { errors.add(code); }
        }));
        Servers.await(() -> errors.size() == 4);
        // The listeners are called later and not in call order, so the test waits for all four
        // codes before comparing the list.
        assertEquals("[40001, 40002, 40000, 40002]", errors.toString());
    }
}
