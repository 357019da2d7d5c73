/*
 * Shared base for the crash tests. setUp resets the static strategy, settings and upload
 * singletons and points uploads at a closed local port, so every test starts as in a fresh
 * process; tearDown stops the library. Helpers poll conditions while advancing the main looper's
 * clock, start the library and wait for its receiver, and read stored crashes through a new DAO.
 */
package com.iflytek.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.crashdata.dao.CrashEntityDaoImpl;
import com.iflytek.crashcollect.crashdata.dao.DatabaseHelper;
import com.iflytek.crashcollect.crashupload.strategy.UploadStrategy;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.settings.SettingsManager;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.userstrategy.UserStrategyInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs each test as in a new app process and stops the crash library after it. */
abstract class CrashTestSupport {

    Context context;
    /**
     * Default handler before any test code runs; stopAndWait waits until it is current again.
     */
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Fresh strategy info and null singletons, so nothing from an earlier test carries over.
        ReflectionHelpers.setStaticField(UserStrategy.class, "userStrategyInfo", new UserStrategyInfo());
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UploadStrategy.class, "instance", null);
        Logger.setDebugEnabled(false);
        // Nothing here may reach an outside server: the uploads go to a closed local port.
        CrashCollector.setServerUrl(context, "http://127.0.0.1:9/uplog");
        // Saved after the reset and before any init.
        before = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Also runs when a test never called init; it then returns as soon as the handler matches
        // the saved one.
        stopAndWait();
    }

    /** stop() runs on the library's thread; its Java monitor gives the earlier handler back. */
    void stopAndWait() throws InterruptedException {
        CrashCollector.stop();
        // Fails with a timeout after 20 seconds if the handler is never restored.
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() == before);
    }

    Thread.UncaughtExceptionHandler handlerBeforeInit() {
        return before;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20 seconds of real time; after that the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Delayed messages, on the library's handler thread too, fall due as the clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real sleep lets the library's own threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /**
     * A crash broadcast replaces a pending upload trigger, so the check is triggered again until
     * the crashes are stored.
     */
    static void triggerUntil(BooleanSupplier condition) throws InterruptedException {
        long next = 0;
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Triggers at most once every 500 ms, while the looper is idled on every pass.
            if (System.currentTimeMillis() > next) {
                CrashCollector.triggerUpload();
                next = System.currentTimeMillis() + 500;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static List<CrashEntity> storedCrashes(Context context) {
        // A new DAO on each call reads the table as it stands now.
        return new CrashEntityDaoImpl(new DatabaseHelper(context)).find();
    }

    /** init, then wait until the handler thread has started every monitor. */
    void initAndWait() throws InterruptedException {
        CrashCollector.init(context, "app-1");
        // Registration of the CrashActionReceiver is taken as the sign that setup on the handler
        // thread is done.
        waitFor(() -> shadowOf((Application) context).getRegisteredReceivers().stream().anyMatch(
                w -> w.getBroadcastReceiver().getClass().getSimpleName().equals("CrashActionReceiver")));
    }

    static CrashInfo onlyStoredCrash(Context context) {
        List<CrashEntity> stored = storedCrashes(context);
        // Fails unless exactly one row exists, then parses that row's JSON.
        assertEquals(1, stored.size());
        return CrashInfo.fromJson(stored.get(0).getCrashinfo());
    }
}
