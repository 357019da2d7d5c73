/*
 * Collects Java, ANR and native crashes and uploads them together with periodic heartbeats. init
 * creates the background handler thread, resolves the upload request, server address and uid, then
 * queues msgInit. startCollect then builds the data, dump and upload managers and starts the
 * enabled monitors, each with this object as its callback. Each report reaches onCrash, which
 * fills in environment data, stores the crash, asks the uploader to upload and dispatches it to a
 * broadcast and a processor. The stopped flag is shared across threads: once handleStop sets it,
 * new messages and reports are refused and the looper quits.
 */
package com.iflytek.crashcollect.collectcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.crashcollect.baseinfocollect.BaseEnvironmentCollect;
import com.iflytek.crashcollect.baseinfocollect.BaseEnvironmentCollectImpl;
import com.iflytek.crashcollect.baseinfocollect.HeartbeatInfo;
import com.iflytek.crashcollect.collector.CrashCallback;
import com.iflytek.crashcollect.collector.CrashCollector;
import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.crashdata.CrashDataManagerImpl;
import com.iflytek.crashcollect.crashupload.CrashUpLoadRequest;
import com.iflytek.crashcollect.crashupload.CrashUploadFactory;
import com.iflytek.crashcollect.crashupload.CrashUploadRequestImpl;
import com.iflytek.crashcollect.crashupload.CrashUploadController;
import com.iflytek.crashcollect.crashupload.config.UploadServerConfig;
import com.iflytek.crashcollect.dump.DumpDataHelper;
import com.iflytek.crashcollect.dump.DumpDataManager;
import com.iflytek.crashcollect.dump.DumpDataManagerImpl;
import com.iflytek.crashcollect.stats.EventTracker;
import com.iflytek.crashcollect.javacrash.JavaCrashHandler;
import com.iflytek.crashcollect.nativecrash.NativeCrashHandler;
import com.iflytek.crashcollect.processor.CrashProcessorFactory;
import com.iflytek.crashcollect.request.ExecutorDelivery;
import com.iflytek.crashcollect.settings.SettingsManager;
import com.iflytek.crashcollect.trace.AnrCrashHandler;
import com.iflytek.crashcollect.userstrategy.UserStrategy;
import com.iflytek.crashcollect.i.EnvironmentInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.util.HashMap;
import java.util.Random;

/**
 * Single controller for crash collection. Collector setup, heartbeats, upload triggers and stop
 * all run as messages on one background handler thread. onCrash and the public methods run on the
 * caller's thread, except that a caught exception reaches onCrash on the handler thread.
 */
public class CrashHandler implements CrashCallback {

    static final String TAG = "CrashHandler";

    /**
     * Message codes for handleMessage. A delayed send through sendMsg first removes any pending
     * message with the same code, so a new delayed heartbeat or upload trigger replaces the queued
     * one instead of adding a second.
     */
    private final int msgInit = 10001;
    private final int msgHeartbeat = 10002;
    private final int msgReceiveCrash = 10003;
    private final int msgTriggerUpload = 1004;
    private final int msgStop = 1005;

    // 消息处理者
    private ServiceHandler serviceHandler;
    /**
     * Written only by handleStop on the handler thread and read by public methods on caller
     * threads, hence volatile; nothing resets it to false after construction.
     */
    private volatile boolean stopped;

    // 环境信息收集器
    private BaseEnvironmentCollect environmentCollect;
    // java异常收集
    private CrashCollector javaMonitor;
    // native异常收集
    private CrashCollector nativeMonitor;
    // anr异常收集
    private CrashCollector anrMonitor;
    // dump信息收集器
    private DumpDataManager dumpCollector;
    // crash数据管理器
    private CrashDataManager crashDataManager;
    // crash上传器
    private CrashUploadController crashUpload;
    // crash上传请求
    private CrashUpLoadRequest uploadRequest;
    // crash信息存储
    private EnvironmentInfo crashStore;
    // crash事件监听器
    private CrashActionReceiver crashReceiver;
    // crash信息缓存
    private SettingsManager cacheStore;

    /**
     * Used to build the package-scoped action names, register the receiver and send broadcasts.
     */
    private Context context;

    /**
     * Only stores the context; no thread, receiver or monitor exists until init is called.
     */
    public CrashHandler(Context context) {
        this.context = context;
        this.stopped = false;
    }

    /**
     * Runs on the handler thread from msgInit. A non-null environmentCollect marks a finished
     * start, so a second msgInit (from calling init twice) does nothing.
     */
    private void startCollect() {
        if (environmentCollect != null) {
            Logger.debug(TAG, "startImpl | it has started!");
            return;
        }
        environmentCollect = new BaseEnvironmentCollectImpl(context);
        crashDataManager = new CrashDataManagerImpl(context, UserStrategy.isEnableUpload());
        crashStore = EnvironmentInfo.getInstance(context);
        dumpCollector = new DumpDataManagerImpl(context);
        // Publishes the dump manager through the static helper so code without a reference to this
        // handler can reach it.
        DumpDataHelper.setManager(dumpCollector);

        // 新建上传器
        crashUpload = CrashUploadFactory.createController(context, crashDataManager, serviceHandler);
        // uploadRequest is set by init before msgInit is queued, so the controller never gets the
        // unresolved value here.
        crashUpload.setUploadRequest(uploadRequest);

        // 启动java collect
        if (UserStrategy.isEnableJavaCrashMonitor()) {
            javaMonitor = new JavaCrashHandler(context);
            javaMonitor.init(this);
            javaMonitor.start();
            Logger.debug(TAG, "startImpl | start java crash collector");
        }
        // 启动anr collect
        if (UserStrategy.isEnableAnrCrashMonitor()) {
            anrMonitor = new AnrCrashHandler(context, serviceHandler);
            anrMonitor.init(this);
            anrMonitor.start();
            Logger.debug(TAG, "startImpl | start anr crash collector");
        }
        // 启动native collect
        if (UserStrategy.isEnableNativeCrashMonitor()) {
            nativeMonitor = new NativeCrashHandler(context);
            nativeMonitor.init(this);
            nativeMonitor.start();
            Logger.debug(TAG, "startImpl | start native crash collector");
        }
        // 发送心跳包
        initHeartbeat();
        // Registered after the monitors and the heartbeat, and only here, so broadcasts are
        // handled only once collection is set up.
        registerCrashReceiver();

        // 未开启上传时，延迟触发上传
        if (!UserStrategy.isEnableUpload()) {
            int delay = UserStrategy.getAppReportDelay();
            Logger.debug(TAG, "startImpl | enable = false, delay = " + delay + "ms call trigger upload");
            if (serviceHandler != null)
                serviceHandler.postDelayed(new TriggerUploadTask(this), delay);
        }
        EventTracker.trackEvent(this.context, "event_crash_init");
    }

    /**
     * The broadcast goes out before the processor runs; the factory picks the processor from the
     * crash itself.
     */
    private void dispatchCrash(CrashInfo crash) {
        //导出
        sendCrashInfo(crash);
        CrashProcessorFactory.create(crash).process(this.context, crash);
    }

    /**
     * Runs on the handler thread. The heartbeat, crash and upload cases flush EventTracker
     * afterwards; stop does not, and unknown codes are ignored.
     */
    void handleMessage(Message msg) {
        if (msg == null)
            return;
        switch (msg.what) {
            case msgInit:
                startCollect();
                break;
            case msgHeartbeat:
                sendHeartbeat();
                EventTracker.flush(this.context);
                break;
            // handleReceiveCrash requires msg.obj to be non-null, so this code must be sent with
            // an object.
            case msgReceiveCrash: {
                handleReceiveCrash(msg);
                EventTracker.flush(this.context);
            }
            break;
            case msgTriggerUpload:
                handleTriggerUpload();
                EventTracker.flush(this.context);
                break;
            case msgStop:
                handleStop();
                break;
            default:
                break;
        }
    }

    /**
     * Returns while no uploader exists, which covers the time before startCollect and after
     * handleStop. With upload disabled, one heartbeat is still built and sent but no next one is
     * scheduled.
     */
    private void sendHeartbeat() {
        if (crashUpload == null)
            return;
        if (UserStrategy.isEnableUpload()) {
            //顺便刷新缓存
            if (crashDataManager != null)
                crashDataManager.checkCache();
            cacheStore.putLong("last_heartbeat_time", System.currentTimeMillis());
            //设置下一次心跳时间 45 ~ 75分钟随机
            Random r = new Random(System.currentTimeMillis());
            // nextInt(30) yields 0..29, so the wait is 45..74 minutes; for example 20 gives 65
            // minutes, which is 3,900,000 ms.
            int time = r.nextInt(30) + 45;
            int interval = 60 * 1000 * time;
            scheduleHeartbeat(interval);
        }
        Logger.debug(TAG, "sendHeartbeat | send heartbeat and set next heartbeat");
        HeartbeatInfo heartbeat = environmentCollect.makeHeartbeat();
        crashUpload.sendHeartbeat(heartbeat);
        EventTracker.trackEvent(this.context, "event_crash_heartbeat");
    }

    //设置心跳包
    private void scheduleHeartbeat(int delayTime) {
        // Integer division, so the log shows whole minutes: 3,900,000 ms prints as 65m.
        Logger.debug(TAG, "sendHeartbeatMsg | delayTime = " + delayTime / 60000 + "m");
        // A negative delay becomes one hour (3,600,000 ms). Zero is passed on and, in sendMsg,
        // means an immediate send that leaves pending heartbeats in place.
        if (delayTime < 0)
            delayTime = 1000 * 60 * 60;
        sendDelayedMsg(msgHeartbeat, delayTime);
    }

    private void sendDelayedMsg(int what, int delayMillis) {
        sendMsg(what, delayMillis, null);
    }

    /**
     * Dropped when stopped or before init has created the handler. A positive delay cancels
     * pending messages of the same code first; zero or negative sends at once without cancelling.
     * msg.obj is set only for a non-null object.
     */
    final void sendMsg(int what, int delayMillis, Object obj) {
        if (stopped) {
            Logger.debug(TAG, "sendMsg | stopped = true, return");
            return;
        }
        if (serviceHandler == null) {
            Logger.debug(TAG, "sendMsg | serviceHandler == null");
            return;
        }
        Message msg = this.serviceHandler.obtainMessage();
        msg.what = what;
        if (obj != null)
            msg.obj = obj;
        if (delayMillis > 0) {
            serviceHandler.removeMessages(what);
            serviceHandler.sendMessageDelayed(msg, delayMillis);
        } else {
            serviceHandler.sendMessage(msg);
        }
    }

    private void initHeartbeat() {
        Logger.debug(TAG, "initHeartbeat");
        if (!UserStrategy.isEnableUpload()) {
            Logger.debug(TAG, "initHeartbeat | UserStrategy.isEnableUpload = false");
            return;
        }
        // A missing key yields 0, which makes elapsed equal to the current time and so selects the
        // else branch.
        long lastHeartbeatTime = cacheStore.getLong("last_heartbeat_time", 0L);
        long elapsed = System.currentTimeMillis() - lastHeartbeatTime;
        // If the last heartbeat was within the past hour (0 < elapsed <= 3,600,000 ms), the usual
        // 45..74 minute wait applies. No stored time (0) or a clock set back gives the else
        // branch.
        if (elapsed > 0 && elapsed <= 1000 * 60 * 60) {
            Logger.debug(TAG, "initHeartbeat | inteval <= ONE_HOUR");
            //设置下一次
            Random r = new Random(System.currentTimeMillis());
            int time = r.nextInt(30) + 45;
            int interval = 60 * 1000 * time;
            scheduleHeartbeat(interval);
        } else {
            Logger.debug(TAG, "initHeartbeat | inteval > ONE_HOUR, report now");
            // Example: a report delay of 3,000 ms gives a first heartbeat after 30,000 ms. A
            // result of 0 sends it at once, and a negative one becomes one hour in
            // scheduleHeartbeat.
            int interval = UserStrategy.getAppReportDelay() * 10;
            scheduleHeartbeat(interval);
        }
    }

    private void removeCrashReceiver() {
        if (crashReceiver == null) {
            Logger.debug(TAG, "removeCrashReceiver | has removed");
            return;
        }
        // If unregistering throws, the field keeps the receiver, so a later call will try again.
        // The error is logged only with debug enabled.
        try {
            context.unregisterReceiver(crashReceiver);
            crashReceiver = null;
        } catch (Exception ex) {
            if (Logger.isDebugEnabled())
                Logger.error(TAG, "removeCrashReceiver error", ex);
        }
        Logger.debug(TAG, "removeCrashReceiver finished");
    }

    /**
     * One receiver listens for the crash, uid-change and trigger-upload actions, all prefixed with
     * the package name. From Android 13 it is registered as not exported, so other apps cannot
     * deliver to it.
     */
    private void registerCrashReceiver() {
        if (crashReceiver == null) {
            Logger.debug(TAG, "registerCrashReceiver");
            try {
                crashReceiver = new CrashActionReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(getCrashAction());
                intentFilter.addAction(getUidChangeAction());
                intentFilter.addAction(getTriggerUploadAction());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(crashReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(crashReceiver, intentFilter);
                }
            } catch (Exception ex) {
                // Clearing the field on failure lets a later call register again instead of
                // logging that a receiver already exists.
                crashReceiver = null;
                if (Logger.isDebugEnabled())
                    Logger.error(TAG, "registerCrashReceiver error", ex);
            }
        } else {
            Logger.debug(TAG, "registerNewCrashReceiver | has register");
        }
    }

    /**
     * The package prefix keeps the action specific to this app. With a null context only the bare
     * suffix is returned.
     */
    final String getCrashAction() {
        if (context != null) {
            return context.getPackageName() + ".action_new_crash";
        }
        return ".action_new_crash";
    }

    /**
     * The broadcast carries only the process id, not the crash data, and is limited to this
     * package. Any Throwable is caught so a failed broadcast does not stop the processor step in
     * dispatchCrash.
     */
    private void sendCrashInfo(CrashInfo crash) {
        Logger.debug(TAG, "sendCrashInfo");
        if (crash == null)
            return;
        try {
            Intent intent = new Intent(getCrashAction());
            intent.setPackage(context.getPackageName());
            intent.putExtra("extra_pid", android.os.Process.myPid());
            //send
            context.sendBroadcast(intent);
        } catch (Throwable ex) {
            if (Logger.isDebugEnabled())
                Logger.error(TAG, "sendCrashInfo error", ex);
        }
    }

    /**
     * Schedules an upload instead of uploading at once. Because delayed sends replace the pending
     * trigger, several crash notices in a short time collapse into one upload timed from the last
     * notice.
     */
    private void handleReceiveCrash(Message msg) {
        if (!UserStrategy.isEnableUpload()) {
            Logger.debug(TAG, "handleReceiveCrash | isEnableUpload = false");
            return;
        }
        if (msg == null || msg.obj == null) {
            Logger.debug(TAG, "handleReceiveCrash | msg is invalid");
            return;
        }
        try {
            //触发上传，上报延迟 + 0~20随机秒数
            Random ran = new Random(System.currentTimeMillis());
            int seconds = ran.nextInt(20) * 1000;//20秒以内的随机秒数
            // Example: a report delay of 5,000 ms and nextInt returning 7 give 5,000 + 7,000 =
            // 12,000 ms.
            int delayTime = UserStrategy.getAppReportDelay() + seconds;
            Logger.debug(TAG, "handleReceiveCrash | delaytime = " + delayTime);
            sendDelayedMsg(msgTriggerUpload, delayTime);
        } catch (Exception ex) {
            if (Logger.isDebugEnabled())
                Logger.error(TAG, "handleReceiveCrash error", ex);
        }
    }

    /**
     * Re-checked here as well, since the flags may have changed while the message was waiting in
     * the queue. The cache is checked before uploadNow so the upload sees the current stored
     * crashes.
     */
    private void handleTriggerUpload() {
        if (!UserStrategy.isEnableUpload()) {
            Logger.debug(TAG, "handleTriggerUpload | isEnableUpload = false");
            return;
        }
        if (stopped) {
            Logger.debug(TAG, "triggerUpload | stopped = true, return");
            return;
        }
        if (crashDataManager != null) {
            crashDataManager.checkCache();
            Logger.debug(TAG, "handleTriggerUpload | crashDataManager.checkCache");
        }
        if (crashUpload != null) {
            //手动触发上传
            crashUpload.uploadNow(true);
            Logger.debug(TAG, "handleTriggerUpload | crashUpload.triggerUpload");
        }
    }

    /**
     * The flag is set first so sendMsg and the public methods refuse new work during teardown.
     * Nulling crashUpload makes a heartbeat that is still queued return early. quitSafely lets
     * messages already due run, and drops delayed ones such as the next heartbeat.
     */
    private void handleStop() {
        Logger.debug(TAG, "handleStop");
        stopped = true;
        //停止接收上传触发广播
        removeCrashReceiver();
        //释放上传器
        if (crashUpload != null) {
            crashUpload.destroy();
            crashUpload = null;
        }
        //停止监控
        if (javaMonitor != null) {
            javaMonitor.stop();
        }
        if (nativeMonitor != null) {
            nativeMonitor.stop();
        }
        if (anrMonitor != null) {
            anrMonitor.stop();
        }
        // serviceHandler is non-null here because this method is only reached through a message on
        // it.
        serviceHandler.getLooper().quitSafely();
    }

    final String getUidChangeAction() {
        if (context != null) {
            return context.getPackageName() + ".action_uid_change";
        }
        return ".action_uid_change";
    }

    final String getTriggerUploadAction() {
        if (context != null) {
            return context.getPackageName() + ".action_trigger_upload_change";
        }
        return ".action_trigger_upload_change";
    }

    /**
     * Applies a uid learned from a broadcast. An empty or unchanged uid is ignored. Unlike setUid,
     * it sends no uid broadcast of its own.
     */
    void onReceivedUid(String uid) {
        Logger.debug(TAG, "onReceivedUid | uid = " + uid);
        if (StringUtil.isEmpty(uid)) {
            Logger.debug(TAG, "onReceivedUid | uid is null");
            return;
        }
        if (StringUtil.equals(uid, UserStrategy.getUid())) {
            Logger.debug(TAG, "onReceivedUid | uid = lastUid");
            return;
        }
        UserStrategy.setUid(uid);
        EventTracker.setUid(this.context, uid);
        //设置uid到全局缓存
        SettingsManager config = SettingsManager.getInstance();
        if (config != null) {
            config.putString("uid", uid);
            Logger.debug(TAG, "onReceivedUid | cache uid " + uid);
        }
    }

    /**
     * The type is stored as its string form; crash_id is added only when the crash has an id.
     */
    private void reportCrashCatched(CrashInfo crash) {
        ///上报Crash捕获事件
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("crash_type", crash.getType() + "");
        String crashId = crash.getId();
        if (crashId != null)
            extra.put("crash_id", crashId);
        EventTracker.trackEventWithProperties(context, "event_crash_catched", extra);
    }


    /**
     * The handler thread is created once at background priority; a later init reuses it and only
     * re-resolves the settings below. A null request is replaced by the default implementation.
     */
    public void init(CrashUpLoadRequest request) {
        if (serviceHandler == null) {
            HandlerThread handlerThread = new HandlerThread("CrashHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            serviceHandler = new ServiceHandler(this, handlerThread.getLooper());
            ExecutorDelivery.init(serviceHandler);
        }

        EventTracker.init(this.context, "YOUR_APP_ID");

        uploadRequest = request;
        if (uploadRequest == null)
            uploadRequest = new CrashUploadRequestImpl();

        //初始化服务器地址
        cacheStore = SettingsManager.getInstance();
        // Initializes the settings store if no instance exists yet; heartbeat timing in
        // startCollect depends on cacheStore.
        if (cacheStore == null) {
            SettingsManager.initialize(context);
            cacheStore = SettingsManager.getInstance();
        }
        // Server address priority: value already held, then the cached "server_url", then a
        // built-in default chosen by debug mode. A cached or default value is copied into
        // UploadServerConfig.
        String address = UploadServerConfig.getServerUrl();
        if (StringUtil.isEmpty(address)) {
            address = cacheStore.getString("server_url");
            if (StringUtil.isEmpty(address)) {
                if (Logger.isDebugEnabled())
                    address = "http://staging.example/uplog.aspx";
                else
                    address = "http://collector.example/do";
            }
            UploadServerConfig.setServerUrl(address);
        }
        Logger.debug(TAG, "init | serverUrl = " + address);
        //初始化uid
        if (StringUtil.isEmpty(UserStrategy.getUid())) {
            String uid = UserStrategy.getCacheUid();
            if (StringUtil.isNotEmpty(uid)) {
                UserStrategy.setUid(uid);
                EventTracker.setUid(this.context, uid);
            }
        }
        // Sent last, so that startCollect on the handler thread finds cacheStore set.
        //开始收集
        serviceHandler.sendEmptyMessage(msgInit);
    }


    /**
     * Monitors call this on their own threads, and caught exceptions call it on the handler
     * thread. After stop it does nothing; null reports are ignored.
     */
    @Override
    public void onCrash(CrashInfo crash) {
        Logger.debug(TAG, "onCrash");
        if (stopped) {
            Logger.debug(TAG, "onCrash | stopped = true, return");
            return;
        }
        if (crash == null) {
            Logger.debug(TAG, "onCrash | crash is null--->return!");
            return;
        }

        // Native crashes log the caught event before filling and saving, and all other types log
        // it after addCrash.
        if (crash.getType() == CrashInfo.NATIVE_CRASH) {
            reportCrashCatched(crash);
        }

        // 填充crash的设备,APP,用户信息
        Logger.debug(TAG, "onCrash | fillBasicCrashInfo start");
        // startCollect has already run: the monitors start there and caught exceptions are queued
        // behind it, so environmentCollect and crashDataManager are set.
        environmentCollect.fillBasicCrashInfo(crash);
        Logger.debug(TAG, "onCrash | fillBasicCrashInfo finished");
        //保存到缓存文件
        crashDataManager.addCrash(crash);
        Logger.debug(TAG, "onCrash | CrashDataManager.addCrash finished");


        if (crash.getType() != CrashInfo.NATIVE_CRASH) {
            reportCrashCatched(crash);
        }

        //触发上传器检测缓存
        if (crashUpload != null)
            crashUpload.uploadNow(true);

        //分发
        dispatchCrash(crash);
    }

    /**
     * 发送捕获的异常，当前捕获APP运行过程中出现的异常
     */
    public void postCatchedException(Throwable ex) {
        Logger.debug(TAG, "postCatchedException");
        if (stopped) {
            Logger.debug(TAG, "postCatchedException | stopped = true, return");
            return;
        }
        if (ex == null)
            return;

        // Requires init to have run, since serviceHandler is used directly below.
        String msg = ex.getMessage();
        String errormsg = android.util.Log.getStackTraceString(ex);
        // Colons in the stack trace become spaces; for example "java.lang.IllegalStateException:
        // bad" becomes "java.lang.IllegalStateException  bad".
        if (!TextUtils.isEmpty(errormsg))
            errormsg = errormsg.replace(':', ' ');

        Logger.info(TAG, "postCatchedException | msg = " + msg + "\nerrormsg = " + errormsg);

        // The id and name of the calling thread are captured here, before the work moves to the
        // handler thread.
        CrashInfo crash = new CrashInfo(CrashInfo.CATCH_EXCEPTION, errormsg, msg, Thread.currentThread().getId(),
                Thread.currentThread().getName());
        crash.setExname(ex.getClass().getName());

        //调用抓取
        serviceHandler.post(() -> onCrash(crash));
    }

    /**
     * 触发上传已有的stack文件
     */
    public void triggerUpload() {
        if (stopped) {
            Logger.debug(TAG, "triggerUpload | stopped = true, return");
            return;
        }
        // Sent as a broadcast limited to this package, not as a message, so the upload is
        // triggered only through a registered receiver. Failures are caught and logged only with
        // debug enabled.
        try {
            Intent intent = new Intent(getTriggerUploadAction());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            Logger.debug(TAG, "triggerUpload | send trigger upload broadcast");
        } catch (Throwable ex) {
            if (Logger.isDebugEnabled())
                Logger.error(TAG, "triggerUpload error", ex);
        }
    }

    /**
     * 停止Crash收集
     */
    public void stop() {
        // A zero delay queues msgStop without cancelling anything, so work queued before it still
        // runs first. It is ignored when already stopped or before init.
        sendDelayedMsg(msgStop, 0);
    }

    /**
     * Same uid checks and storage as onReceivedUid, but it also broadcasts the new uid and this
     * process id within the package.
     */
    public void setUid(String uid) {
        Logger.debug(TAG, "setUid | uid = " + uid);
        if (StringUtil.isEmpty(uid)) {
            return;
        }
        if (StringUtil.equals(uid, UserStrategy.getUid())) {
            Logger.debug(TAG, "setUid | uid = lastUid");
            return;
        }
        UserStrategy.setUid(uid);
        EventTracker.setUid(this.context, uid);
        //设置uid到全局缓存
        SettingsManager config = SettingsManager.getInstance();
        if (config != null) {
            config.putString("uid", uid);
            Logger.debug(TAG, "setUid | cache uid " + uid);
        }
        //发送新的UID通知
        try {
            Intent intent = new Intent(getUidChangeAction());
            intent.setPackage(context.getPackageName());
            intent.putExtra("extra_uid", uid);
            intent.putExtra("extra_pid", android.os.Process.myPid());
            context.sendBroadcast(intent);
            Logger.debug(TAG, "setUid | send new uid broadcast");
        } catch (Throwable ex) {
            if (Logger.isDebugEnabled())
                Logger.error(TAG, "setUid error", ex);
        }
    }
}
