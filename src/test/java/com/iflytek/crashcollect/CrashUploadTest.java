/*
 * Tests the upload path against a local CrashLogServer. Each test sets a fake active network,
 * starts the library, causes a crash or waits for heartbeats, then checks what the server
 * recorded, what stayed in the crash table and which counters the settings hold. Other tests cover
 * the mobile and WiFi limits of UploadStrategy, a caller-supplied CrashUpLoadRequest used instead
 * of the server, the gzip helpers, and ApnManager's reading of the network type. startServer runs
 * after the base setUp, so the server's URL replaces the closed port set there.
 */
package com.iflytek.crashcollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashupload.CrashUpLoadRequest;
import com.iflytek.crashcollect.crashupload.UploadListener;
import com.iflytek.crashcollect.crashupload.strategy.UploadStrategy;
import com.iflytek.crashcollect.dump.DumpEntity;
import com.iflytek.crashcollect.i.archive.GZipUtil;
import com.iflytek.crashcollect.i.g.ApnManager;
import com.iflytek.crashcollect.i.g.ApnType;
import com.iflytek.crashcollect.i.g.SimInfoManager;
import com.iflytek.crashcollect.i.i.DataUtil;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.settings.SettingsManager;

import logserver.CrashLogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest extends CrashTestSupport {

    private CrashLogServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0, with url() supplying the address uploads are sent to.
        server = new CrashLogServer(0);
        CrashCollector.setServerUrl(context, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Makes the shadow ConnectivityManager report a connected network of the given type, which the
     * strategies and ApnManager read.
     */
    private void onNetwork(int type) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void crashOnThread() throws InterruptedException {
        // An uncaught exception on a thread named saver; join returns after the library's handler
        // has run on that thread.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("lost save");
        }, "saver");
        t.start();
        t.join();
    }

    @Test
    public void storedCrashesLeaveTheTableOnlyWhenTheServerTookThem() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        CrashCollector.setUid("user-2");
        CrashCollector.setChannelId("channel-9");
        CrashCollector.setAppVersion("3.1");
        CrashCollector.addCallStack("IllegalStateException", "pressed save");
        initAndWait();
        // An unreachable server: the failed upload (logged as an event) leaves the row.
        CrashCollector.setServerUrl(context, "http://127.0.0.1:9/uplog");
        // Debug logging makes the EventTracker line visible in ShadowLog.
        Logger.setDebugEnabled(true);
        crashOnThread();
        triggerUntil(() -> ShadowLog.getLogsForTag("EventTracker").stream()
                .anyMatch(log -> log.msg.contains("upload_result=false")));
        // The failed upload left the row in place.
        assertEquals(1, storedCrashes(context).size());
        CrashCollector.setServerUrl(context, server.url());
        // The server is reachable now but refuses; the row must still stay.
        server.setAccepting(false);
        triggerUntil(() -> server.refusedCount() > 0);
        assertEquals(1, storedCrashes(context).size());

        server.setAccepting(true);
        // Only an upload the server accepts deletes the row.
        triggerUntil(() -> storedCrashes(context).isEmpty());
        List<JSONObject> records = server.records("crashlognew");
        assertEquals(1, records.size());
        JSONObject crash = records.get(0);
        assertEquals(0, crash.getInt("type"));
        assertEquals("lost save", crash.getString("crashMsg"));
        assertEquals("app-1", crash.getString("appId"));
        assertEquals("user-2", crash.getString("uid"));
        assertEquals("channel-9", crash.getString("channel"));
        // WiFi uploads are full by default.
        assertEquals("pressed save!@#", crash.getString("opLogs"));
        // The full record carries thread info.
        assertTrue(crash.getJSONArray("threadsInfos").length() > 0);
        // The request envelope carries the app's identity as XML nodes.
        String envelope = server.envelopes().get(0);
        for (String node : new String[]{"<cmd>upload</cmd>", "<aid>app-1</aid>", "<uid>user-2</uid>",
                "<df>channel-9</df>", "<version>3.1</version>", "<osid>android</osid>"}) {
            assertTrue(envelope, envelope.contains(node));
        }
    }

    @Test
    public void mobileUploadsFollowTheLimitsAndSendLiteRecords() throws Exception {
        // The strategies count per day of the device's clock, which starts in 1970 here.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        // Upload type 0 on mobile yields the lite record checked below.
        CrashCollector.setUploadTypeByMobile(0);
        CrashCollector.addCallStack("IllegalStateException", "pressed save");
        initAndWait();
        crashOnThread();
        triggerUntil(() -> server.records("crashlognew").size() == 1);
        JSONObject crash = server.records("crashlognew").get(0);
        // The lite record leaves out threads, logcat, operation logs and setups.
        assertFalse(crash.has("threadsInfos"));
        assertFalse(crash.has("systemLogCat"));
        assertFalse(crash.has("opLogs"));
        assertFalse(crash.has("crashSetups"));
        SettingsManager settings = SettingsManager.getInstance();
        // The upload is counted after its rows are deleted.
        waitFor(() -> settings.contains("last_upload_time_by_mobile"));
        assertTrue(storedCrashes(context).isEmpty());
        // One upload on the mobile counter and none on the WiFi counter (key name as it stands).
        assertEquals(1, settings.getInt("upload_count_today_by_mobile", 0));
        assertEquals(0, settings.getInt("upload_count_today_by_wiwi", 0));

        UploadStrategy strategy = UploadStrategy.getInstance(context);
        // With default limits and one upload counted, another upload still fits.
        assertTrue(strategy.isFitStrategy());
        // Each limit in turn is made too tight, then relaxed: zero mobile uploads, a traffic limit
        // of 10, then WiFi only.
        CrashCollector.setMaxTimesByMobile(0);
        assertFalse(strategy.isFitStrategy());
        CrashCollector.setMaxTimesByMobile(100);
        CrashCollector.setMaxTrafficsByMobile(10);
        assertFalse(strategy.isFitStrategy());
        CrashCollector.setMaxTrafficsByMobile(1024 * 1024);
        CrashCollector.setUploadOnlyWifi(true);
        assertFalse(strategy.isFitStrategy());
        // On WiFi the WiFi counts and limits apply.
        onNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(strategy.isFitStrategy());
        // A negative WiFi data limit blocks uploads even with nothing counted on WiFi.
        CrashCollector.setMaxDatasByWifi(-1);
        assertFalse(strategy.isFitStrategy());
    }

    @Test
    public void nothingIsSentWithUploadSwitchedOff() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // Upload switched off, with a short report delay so anything scheduled would fall due
        // within the loop.
        CrashCollector.setEnableUpload(false);
        CrashCollector.setAppReportDelay(100);
        initAndWait();
        crashOnThread();
        // 50 rounds of triggering while the looper moves a second each time; nothing may reach the
        // server, whether accepted or refused.
        for (int i = 0; i < 50; i++) {
            CrashCollector.triggerUpload();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(0, server.records("crashlognew").size() + server.records("heartbeatlog").size()
                + server.refusedCount());
    }

    @Test
    public void heartbeatsAreSentOnceEachAndRefusedOnesGoWithTheNext() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        CrashCollector.setAppReportDelay(100);
        // The first heartbeat, sent at start, is refused.
        server.setAccepting(false);
        initAndWait();
        waitFor(() -> server.refusedCount() == 1);
        server.setAccepting(true);

        // Heartbeats come 45 to 74 minutes apart: the second takes the refused first along, the
        // third carries only itself.
        long end = System.currentTimeMillis() + 40000;
        // Each pass moves the looper clock a minute, so heartbeats due every 45 to 74 minutes
        // arrive within the 40-second real limit.
        while (server.records("heartbeatlog").size() < 3) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(20);
        }
        List<JSONObject> beats = server.records("heartbeatlog");
        assertEquals("app-1", beats.get(0).getString("appId"));
        assertEquals(context.getPackageName(), beats.get(0).getString("packagename"));
        assertEquals(1, beats.get(1).getInt("_upload"));
        assertEquals(2, beats.get(2).getInt("_upload"));
        // After a short pause the count is still 3, so no heartbeat was sent twice.
        Thread.sleep(200);
        assertEquals(3, server.records("heartbeatlog").size());
    }

    @Test
    public void callersOwnRequestGetsTheCrashesAndTheDumps() throws Exception {
        List<List<CrashInfo>> crashBatches = new ArrayList<>();
        List<List<DumpEntity>> dumpBatches = new ArrayList<>();
        // Records each batch and reports success, so nothing goes to the HTTP server.
        CrashUpLoadRequest request = new CrashUpLoadRequest() {
            @Override
            public void uploadCrash(List<CrashInfo> data, UploadListener listener) {
                crashBatches.add(data);
                listener.onUploadSuccess();
            }

            @Override
            public void uploadDump(List<DumpEntity> data, UploadListener listener) {
                dumpBatches.add(data);
                listener.onUploadSuccess();
            }

            @Override
            public void uploadLog(List<HeartbeatInfo> data, UploadListener listener) {
            }
        };
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // Dumps are taken of out-of-memory crashes, with upload type 2 and in debug mode.
        CrashCollector.setUploadTypeByWifi(2);
        CrashCollector.setDebugable(true);
        CrashCollector.init(context, "app-1", request);
        // Waits only until init has installed its handler before crashing.
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() != handlerBeforeInit());
        Thread t = new Thread(() -> {
            throw new OutOfMemoryError("no room");
        }, "loader");
        t.start();
        t.join();
        triggerUntil(() -> !dumpBatches.isEmpty() && !crashBatches.isEmpty());

        assertEquals(1, crashBatches.size());
        assertEquals("no room", crashBatches.get(0).get(0).getCrashMsg());
        // The dump is linked to its crash by the crash id.
        assertEquals(crashBatches.get(0).get(0).getId(), dumpBatches.get(0).get(0).getCrashid());
        // The caller's request fully takes the server's place.
        assertTrue(server.records("crashlognew").isEmpty());
    }

    @Test
    public void repetitiveRepliesAreUnzippedWhole() {
        // 50,000 identical bytes compress to a small fraction of their size; both helpers must
        // return every byte.
        byte[] text = new String(new char[50000]).replace('\0', 'a').getBytes();
        assertArrayEquals(text, DataUtil.gunzip(DataUtil.gzip(text)));
        assertArrayEquals(text, GZipUtil.decompress(GZipUtil.compress(text)));
    }

    @Test
    public void accessPointIsWifiUnlessOnMobileData() {
        // Gives SimInfoManager an operator to read.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperator("46000");
        ApnManager apn = new ApnManager(context, new SimInfoManager(context));
        // No proxy is set, so the default port is -1.
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        // Mobile data gives the carrier type; WiFi gives WIFI.
        assertEquals(ApnType.CMNET, apn.getApnType());
        onNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(ApnType.WIFI, apn.getApnType());
        // With no active network the type also falls back to WIFI.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(ApnType.WIFI, apn.getApnType());
    }
}
