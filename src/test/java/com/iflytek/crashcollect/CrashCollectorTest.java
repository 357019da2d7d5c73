package com.iflytek.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.crashdata.dao.CrashEntityDaoImpl;
import com.iflytek.crashcollect.crashdata.dao.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectorTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Nothing here may reach an outside server: the uploads go to a closed local port.
        CrashCollector.setServerUrl(context, "http://127.0.0.1:9/uplog");
    }

    @After
    public void tearDown() {
        CrashCollector.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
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
            if (System.currentTimeMillis() > next) {
                CrashCollector.triggerUpload();
                next = System.currentTimeMillis() + 500;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static List<CrashEntity> storedCrashes(Context context) {
        return new CrashEntityDaoImpl(new DatabaseHelper(context)).find();
    }

    private void initAndWaitForJavaMonitor(Thread.UncaughtExceptionHandler before) throws InterruptedException {
        CrashCollector.init(context, "app-1");
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() != before);
    }

    @Test
    public void javaCrashIsStoredOncePerStackWithTheAppsData() throws Exception {
        CrashCollector.setUid("user-1");
        CrashCollector.setChannelId("channel-7");
        CrashCollector.putUserData(context, "level", "12");
        CrashCollector.addCrashSetup("IllegalStateException", "screen", "settings");
        CrashCollector.addCallStack("IllegalStateException", "opened settings");
        XLog.i("Game", "entered level 12");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        initAndWaitForJavaMonitor(before);

        Runnable crash = () -> {
            throw new IllegalStateException("boom");
        };
        for (int i = 0; i < 2; i++) {
            Thread t = new Thread(crash, "worker");
            t.start();
            t.join();
            Thread.sleep(5);
        }
        triggerUntil(() -> storedCrashes(context).size() == 1 && storedCrashes(context).get(0).getCount() == 2);

        CrashInfo info = CrashInfo.fromJson(storedCrashes(context).get(0).getCrashinfo());
        assertEquals(0, info.getType());
        assertEquals("boom", info.getCrashMsg());
        assertEquals("app-1", info.getAppId());
        assertEquals("user-1", info.getUid());
        assertEquals("channel-7", info.getChannel());
        assertEquals("12", info.getCustomerdata().get("level"));
        assertEquals("screen:settings!@#", info.getCrashSetups());
        assertEquals("opened settings!@#", info.getOpLogs());
        assertTrue(info.getCustomLog(), info.getCustomLog().contains("entered level 12"));

        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        CrashCollector.stop();
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() == before);
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
