/*
 * Keeps one SpeechServers per JVM with a temporary properties file behind its /config answers, and
 * drives LoginSDK against them. get starts the servers lazily and re-points LoginSDK's config URL
 * on every call; putConfig rewrites the whole file from the accumulated map; initialSDK installs a
 * listener, starts initialisation and pumps the main looper until the listener answers.
 * fetchConfig fixes the app version and backdates the stored update time before initialising.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import pingan.speech.constant.PASpeechSDKError;
import pingan.speech.login.InitSDKListener;
import pingan.speech.login.LoginSDK;
import pingan.speech.util.SharedPrefsManager;
import speechservers.SpeechServers;

/** The speech server stand-ins of this test JVM, their config file, and SDK initialisation as an app does it. */
public final class Servers {
    /**
     * Shared by every test in the JVM; null until the first get.
     */
    private static SpeechServers servers;
    private static File configFile;
    /**
     * Every config registered so far, so each rewrite of the file keeps the earlier ones; the
     * server reloads the file on each request.
     */
    private static final Properties apps = new Properties();

    private Servers() {
    }

    /** Started once; LoginSDK's config fetch is pointed at them. */
    public static synchronized SpeechServers get() throws IOException {
        if (servers == null) {
            configFile = File.createTempFile("speech-apps", ".properties");
            configFile.deleteOnExit();
            // Port 0 lets the OS choose a free port; url() reports the one chosen.
            servers = new SpeechServers(0, configFile);
        }
        // Runs on every call, so any other config URL set since is replaced each time.
        LoginSDK.setConfigUrl(servers.url("/config"));
        return servers;
    }

    /** Registers the config the config server holds for the app's package + configOf. */
    public static synchronized void putConfig(Context context, String configOf, String json) throws IOException {
        get();
        // Key is package name and configOf joined with no separator: "com.app" and "Main" give
        // "com.appMain".
        apps.setProperty(context.getPackageName() + configOf, json);
        // The file is overwritten, not appended to, so it always holds exactly the current map.
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
            apps.store(w, null);
        }
    }

    /** A config with the servers' log and understanding addresses and the given FUNCTION_VALUE. */
    public static String config(String functionValue) throws IOException {
        // Built by concatenation, so functionValue must contain no quote or backslash or the JSON
        // breaks.
        return "{\"APP_ID\":\"test-app\",\"ENGINE_URL\":\"127.0.0.1:9\",\"FUNCTION_VALUE\":\"" + functionValue
                + "\",\"ENV\":\"stg\",\"EOS_VALUE\":\"1\",\"LOG_RECORD_URL\":\"" + get().url("/log")
                + "\",\"ANALYSIS_URL\":\"" + get().url("/analysis") + "\"}";
    }

    /** A local address where nothing listens. */
    public static String deadUrl(String path) throws IOException {
        // The socket closes on return, so the port is free but unlistened, unless something else
        // binds it meanwhile.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + path;
        }
    }

    /** The app's version, as a device's package manager has it. */
    public static void setVersion(Context context, String name, int code) {
        // Edits the shadow package manager's stored PackageInfo in place, so later lookups of the
        // package see the new values.
        android.content.pm.PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = name;
        info.versionCode = code;
    }

    /** Result of an initialSDK: what its listener got. */
    public static final class Init implements InitSDKListener {
        /**
         * Null until the listener runs; initialSDK waits for it to become non-null.
         */
        public volatile Boolean success;
        public volatile PASpeechSDKError error;

        @Override
        public void onInitSDKState(boolean success, PASpeechSDKError error) {
            // error is written before success, so a waiter that sees success set also sees the
            // error.
            this.error = error;
            this.success = success;
        }
    }

    /** LoginSDK.initialSDK(context, configOf) with a listener, waiting for its answer. */
    public static Init initialSDK(Context context, String configOf) throws IOException {
        get();
        Init init = new Init();
        LoginSDK.setOnCallInitSDKStateListener(init);
        LoginSDK.initialSDK(context, configOf);
        // If no answer comes within 20 s, this returns with success still null.
        await(() -> init.success != null);
        return init;
    }

    /** initialSDK with configOf's config fetched anew (the stored config made 8 days old). */
    public static Init fetchConfig(Context context, String configOf) throws IOException {
        setVersion(context, "1.0", 1);
        // 8L makes the product a long: 8 * 24 * 3600 * 1000 = 691,200,000 ms.
        SharedPrefsManager.getInstance("initSDKSP", context).putLong("UpdateTime", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        return initialSDK(context, configOf);
    }

    /** Runs the main looper until done (at most 20 s). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); // the clock of delayed messages
            try {
                // The real sleep lets other threads, such as HTTP calls, progress between looper
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever was posted as done became true or the deadline passed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
