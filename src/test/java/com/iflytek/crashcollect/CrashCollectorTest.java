/*
 * Exercises the crash library end to end under Robolectric. Each test starts it through
 * CrashCollector.init, mostly via initAndWait from CrashTestSupport, and then provokes one thing:
 * a Java crash, a caught exception, an ANR trace or a native-monitor lookup. It then reads back
 * what reached the crash table with storedCrashes and onlyStoredCrash. Rows land in the table
 * during a check that triggerUpload starts, so tests poll with triggerUntil. Private state is
 * reached through ReflectionHelpers: the settings singleton, the handler's serviceHandler and the
 * ANR monitor's FileObserver. The default uncaught-exception handler saved in setUp is the
 * reference for checking that init replaces it and stop puts it back.
 */
package com.iflytek.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.FileObserver;
import android.os.Handler;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.collectcontrol.CrashHandler;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashupload.config.UploadServerConfig;
import com.iflytek.crashcollect.nativecrash.ThreadHelper;
import com.iflytek.crashcollect.settings.SettingsManager;
import com.iflytek.crashcollect.trace.AnrTraceEntity;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectorTest extends CrashTestSupport {

    @Test
    public void javaCrashIsStoredOncePerStackWithTheAppsData() throws Exception {
        // These values are all set before init, and the assertions below expect the stored record
        // to carry every one of them.
        CrashCollector.setUid("user-1");
        CrashCollector.setChannelId("channel-7");
        CrashCollector.putUserData(context, "level", "12");
        CrashCollector.addCrashSetup("IllegalStateException", "screen", "settings");
        CrashCollector.addCallStack("IllegalStateException", "opened settings");
        // Logged before init, yet the getCustomLog assertion expects this line to appear in the
        // record.
        XLog.i("Game", "entered level 12");
        initAndWait();

        Runnable crash = () -> {
            throw new IllegalStateException("boom");
        };
        // Two crashes with the same message, thread name and stack: the table must end up with one
        // row whose count is 2, not two rows.
        for (int i = 0; i < 2; i++) {
            Thread t = new Thread(crash, "worker");
            t.start();
            t.join();
            Thread.sleep(5);
        }
        // Polls with repeated upload triggers until the single row has counted both crashes; each
        // storedCrashes call opens a fresh DAO and reads the table anew.
        triggerUntil(() -> storedCrashes(context).size() == 1 && storedCrashes(context).get(0).getCount() == 2);

        CrashInfo info = onlyStoredCrash(context);
        // Type 0 is how an uncaught Java exception is stored; the other tests expect 4 for a
        // caught exception and 2 for an ANR.
        assertEquals(0, info.getType());
        assertEquals("boom", info.getCrashMsg());
        assertEquals("app-1", info.getAppId());
        assertEquals("user-1", info.getUid());
        assertEquals("channel-7", info.getChannel());
        assertEquals("12", info.getCustomerdata().get("level"));
        // The setup's key and value are joined with a colon, and the entry ends with the marker
        // string exactly as stored.
        assertEquals("screen:settings!@#", info.getCrashSetups());
        assertEquals("opened settings!@#", info.getOpLogs());
        assertTrue(info.getCustomLog(), info.getCustomLog().contains("entered level 12"));

        // init installs its own default handler; after stopAndWait the one saved in setUp must be
        // the current handler again.
        assertNotSame(handlerBeforeInit(), Thread.getDefaultUncaughtExceptionHandler());
        stopAndWait();
        assertSame(handlerBeforeInit(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void javaCrashGoesOnToTheHandlerSetBeforeInit() throws Exception {
        // CopyOnWriteArrayList because the handler adds from the crashing thread while the test
        // thread reads the size.
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Installed before init, so the library's handler has this one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            initAndWait();
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            t.start();
            t.join();
            // The library's handler must hand the exception on exactly once.
            assertEquals(1, handedOn.size());
        } finally {
            // Puts back the handler saved in setUp whether or not the assertion passed.
            Thread.setDefaultUncaughtExceptionHandler(handlerBeforeInit());
        }
    }

    @Test
    public void firstInitSetsUpTheSettingsBeforeTheLibrarysThreadUsesThem() throws Exception {
        // Clearing the singleton forces init to create the settings, which needs the
        // SettingsManager class lock held below.
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        CrashHandler handler = new CrashHandler(context);
        // init runs on its own thread so the test can hold it blocked part-way through.
        Thread caller = new Thread(() -> handler.init(null));
        // The caller waits here to create the settings, while the library's thread works through
        // what init has queued so far.
        synchronized (SettingsManager.class) {
            // While this block holds the class lock, the caller cannot finish creating the
            // settings.
            caller.start();
            // BLOCKED means the caller has reached settings creation after init has already queued
            // work on the library's thread.
            waitFor(() -> caller.getState() == Thread.State.BLOCKED);
            // The library's handler thread, read from a private field.
            Handler library = ReflectionHelpers.getField(handler, "serviceHandler");
            AtomicBoolean reached = new AtomicBoolean();
            // Runs at once, unless a setup queued ahead of it runs (or ends the thread) first.
            library.post(() -> reached.set(true));
            // If a queued setup needed the settings, the library's thread would block on the held
            // lock, reached would stay false and the thread stay alive, so this wait would time
            // out and fail the test.
            waitFor(() -> reached.get() || !library.getLooper().getThread().isAlive());
        }
        // With the lock released, init finishes creating the settings and returns.
        caller.join();
        // crashReceiver is set once the queued setup completes; stop is called on this handler
        // directly because CrashCollector does not hold it.
        waitFor(() -> ReflectionHelpers.getField(handler, "crashReceiver") != null);
        handler.stop();
    }

    @Test
    public void caughtExceptionIsStoredAsTypeFourOnlyAfterInit() throws Exception {
        // Posted before any init; only one row appears later, so this one must be dropped.
        CrashCollector.postCatchedException(new IllegalArgumentException("before init"));
        // at once, while the library's thread may still be setting up
        CrashCollector.init(context, "app-1");
        // Posted right after init, while setup may still be running, and it must still be stored.
        CrashCollector.postCatchedException(new IllegalArgumentException("handled"));
        triggerUntil(() -> storedCrashes(context).size() > 0);

        CrashInfo info = onlyStoredCrash(context);
        assertEquals(4, info.getType());
        assertEquals("handled", info.getCrashMsg());
    }

    /**
     * The system reports a finished trace file with CLOSE_WRITE, which Robolectric's FileObserver
     * can't watch for, so the test hands the event to the monitor's observer.
     */
    private void writeTrace(String name, String pkg) throws Exception {
        // Uses the current pid, the same pid the faked ANR state reports.
        writeTrace(name, pkg, android.os.Process.myPid());
    }

    private void writeTrace(String name, String pkg, int pid) throws Exception {
        // A real directory on the host file system, since Robolectric runs on the plain JVM.
        File anrDir = new File("/data/anr");
        anrDir.mkdirs();
        File trace = new File(anrDir, name);
        // The text follows the trace layout the parser reads: a pid header, the command line with
        // the package, one thread with its frames, then the end marker.
        Files.write(trace.toPath(), ("----- pid " + pid + " at 2020-01-02 03:04:05 -----\n"
                + "Cmd line: " + pkg + "\n"
                + "\"main\" prio=5 tid=1 Native\n"
                + "  | group=\"main\" sCount=1\n  | sysTid=1 nice=0\n  | state=S utm=1 stm=1\n"
                + "  at " + pkg + ".Game.loop(Game.java:42)\n"
                // Both apps call a library under this app's package name, so both files are parsed.
                + "  at " + context.getPackageName() + ".Sdk.run(Sdk.java:7)\n\n"
                + "----- end " + pid + " -----\n").getBytes(StandardCharsets.UTF_8));
        try {
            // Walks private fields from the static crashHandler down to the monitor's
            // FileObserver.
            Object handler = ReflectionHelpers.getStaticField(CrashCollector.class, "crashHandler");
            Object anrMonitor = ReflectionHelpers.getField(handler, "anrMonitor");
            FileObserver observer = ReflectionHelpers.getField(anrMonitor, "fileObserver");
            // The event carries only the file name; the original is deleted right after, so the
            // monitor has to work from its own copy.
            observer.onEvent(FileObserver.CLOSE_WRITE, name);
        } finally {
            trace.delete();
        }
        // The copy is parsed on the handler thread and then deleted.
        File copies = new File(context.getFilesDir(), "xcrash");
        // list() is null until the directory exists, so both checks are needed before the length
        // test.
        waitFor(() -> copies.list() != null && copies.list().length == 0);
    }

    @Test
    public void anrTraceOfTheAppsPackageIsStoredAndOthersAreNot() throws Exception {
        // Faked error state: this pid is not responding, with the message the stored record must
        // carry.
        ActivityManager.ProcessErrorStateInfo state = new ActivityManager.ProcessErrorStateInfo();
        state.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        state.pid = android.os.Process.myPid();
        state.shortMsg = "Input dispatching timed out";
        // A static field read by a shadow ActivityManager; reset in finally so later tests see no
        // error state.
        ShadowErrorStateActivityManager.errorStates = Collections.singletonList(state);
        try {
            initAndWait();
            // Another app's trace, then another process of this app (different pid), then the
            // app's own trace; only the last may end up in the record.
            writeTrace("traces_other.txt", "com.other.app");
            // another process of the app, with its own pid
            writeTrace("traces_remote.txt", context.getPackageName() + ":remote", android.os.Process.myPid() + 1);
            writeTrace("traces_own.txt", context.getPackageName());
            triggerUntil(() -> storedCrashes(context).size() > 0);

            CrashInfo info = onlyStoredCrash(context);
            // Type 2 marks an ANR record.
            assertEquals(2, info.getType());
            assertEquals("Input dispatching timed out", info.getCrashMsg());
            assertTrue(info.getAnrtraces(), info.getAnrtraces().contains(context.getPackageName() + ".Game.loop"));
            assertFalse(info.getAnrtraces(), info.getAnrtraces().contains("com.other.app"));
            assertFalse(info.getAnrtraces(), info.getAnrtraces().contains(":remote"));
        } finally {
            ShadowErrorStateActivityManager.errorStates = null;
        }
    }

    @Test
    public void recordsWithTheSameFieldsAreEqual() {
        // Parsing the same JSON twice gives two distinct objects that must be equal.
        String json = new CrashInfo(0, "at Game.loop", "boom", 1, "main").toJson();
        CrashInfo first = CrashInfo.fromJson(json);
        CrashInfo second = CrashInfo.fromJson(json);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());

        AnrTraceEntity bare = new AnrTraceEntity();
        AnrTraceEntity withThreads = new AnrTraceEntity();
        withThreads.threads = Collections.singletonMap("main", new ThreadInfo(1, "main", "at Game.loop"));
        // The threads map must not take part in AnrTraceEntity equality or its hash.
        assertEquals(bare, withThreads);
        assertEquals(bare.hashCode(), withThreads.hashCode());
    }

    @Test
    public void nativeMonitorLoadsTheCollectorThatFindsThreadsByTid() throws Exception {
        initAndWait();
        // A sleeping named thread to look up by its kernel tid.
        Thread probe = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ignored) {
            }
        }, "probe-thread");
        probe.start();
        try {
            int tid = -1;
            long end = System.currentTimeMillis() + 20000;
            // Repeats the scan until the thread shows up in /proc, with its own 20-second limit.
            while (tid < 0) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // The kernel comm name holds up to 15 characters, so the 12-character name is read
                // back whole.
                File[] tasks = new File("/proc/self/task").listFiles();
                for (File task : tasks) {
                    File comm = new File(task, "comm");
                    // Other threads may end while the list is read.
                    if (comm.canRead() && new String(Files.readAllBytes(comm.toPath())).trim().equals("probe-thread")) {
                        tid = Integer.parseInt(task.getName());
                    }
                }
            }
            // getThreadByTid maps the kernel tid back to the Java thread; an unknown tid gives
            // null.
            assertEquals("probe-thread", ThreadHelper.getThreadByTid(tid).getThreadName());
            assertEquals(null, ThreadHelper.getThreadByTid(Integer.MAX_VALUE));
        } finally {
            // Interrupting ends the long sleep so the thread stops.
            probe.interrupt();
        }
    }

    @Test
    public void settingsPersistAndMonitorSwitchesWaitForTheNextInit() throws Exception {
        // An empty app id, then a null context: neither call may leave a handler behind.
        CrashCollector.init(context, "");
        CrashCollector.init(null, "app-1");
        // No handler exists yet, so the switch is still taken.
        CrashCollector.setEnableAnrCrashMonitor(false);
        assertEquals(false, UserStrategy.isEnableAnrCrashMonitor());
        CrashCollector.setEnableAnrCrashMonitor(true);

        // Saved before init so a later init, as in a new process, can read it back.
        CrashCollector.setServerUrl(context, "http://127.0.0.1:9/saved");
        initAndWait();
        // Once a handler exists, the switch waits for the next init, so the value read below stays
        // true.
        CrashCollector.setEnableAnrCrashMonitor(false);
        assertEquals(true, UserStrategy.isEnableAnrCrashMonitor());
        // init stored the app id in the settings.
        assertEquals("app-1", SettingsManager.getInstance().getString("app_id"));

        stopAndWait();
        // As in a new process: the address is read back from the settings.
        UploadServerConfig.setServerUrl(null);
        CrashCollector.init(context, "app-1");
        // The cleared address is restored from the value saved through setServerUrl.
        assertEquals("http://127.0.0.1:9/saved", UploadServerConfig.getServerUrl());
    }
}
