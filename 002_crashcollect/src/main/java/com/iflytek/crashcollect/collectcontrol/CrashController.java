/*
 * Coordinates crash collection in one process. init starts a background HandlerThread whose
 * ServiceHandler feeds every message to dispatchMessage, then posts MSG_START so startImpl builds
 * the environment collector, crash store, uploader and the enabled Java, ANR and native collectors
 * on that thread. Collectors report through onCrash, which fills base info, saves the crash,
 * tracks an event, asks for an upload and broadcasts a new-crash intent. The receiver turns that
 * broadcast into a randomly delayed trigger-upload message. While upload is enabled, heartbeats
 * reschedule themselves. The volatile stopped flag, set on the handler thread by handleStop, makes
 * the entry points and sendMsg return early.
 */
package com.iflytek.crashcollect.collectcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.crashcollect.collector.CrashCollector;
import com.iflytek.crashcollect.collector.CrashCallback;
import com.iflytek.crashcollect.baseinfocollect.BaseEnvironmentCollect;
import com.iflytek.crashcollect.baseinfocollect.BaseEnvironmentCollectImpl;
import com.iflytek.crashcollect.crashdata.CrashDataManager;
import com.iflytek.crashcollect.crashdata.CrashDataManagerImpl;
import com.iflytek.crashcollect.crashupload.CrashUpLoadRequest;
import com.iflytek.crashcollect.crashupload.CrashUploadController;
import com.iflytek.crashcollect.crashupload.CrashUploadFactory;
import com.iflytek.crashcollect.crashupload.CrashUploadRequestImpl;
import com.iflytek.crashcollect.crashupload.config.UploadServerConfig;
import com.iflytek.crashcollect.dump.DumpDataManager;
import com.iflytek.crashcollect.dump.DumpDataManagerImpl;
import com.iflytek.crashcollect.dump.DumpDataHelper;
import com.iflytek.crashcollect.stats.EventTracker;
import com.iflytek.crashcollect.g.CrashProcessorFactory;
import com.iflytek.crashcollect.settings.SettingsManager;
import com.iflytek.crashcollect.i.EnvironmentInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.nativecrash.NativeCrashHandler;
import com.iflytek.crashcollect.request.ExecutorDelivery;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/***
 *
 * 系统运行时 Crash 信息采集控制器
 *
 */
public class CrashController implements CrashCallback {

    /**
     * Supplies the package name for action strings and is used to register the receiver and send
     * broadcasts.
     */
    private Context context;

    /**
     * Stays null until startImpl runs, and startImpl uses it as its "already started" marker.
     */
    private BaseEnvironmentCollect environmentCollect;

    private CrashDataManager dataManager;

    private DumpDataManager dumpCollector;

    /***
     * crash 信息上传的控制器
     */
    private CrashUploadController crashUploader;

    private CrashUpLoadRequest uploadRequest;

    private SettingsManager cacheManager;

    private EnvironmentInfo environmentInfo;

    /***
     * Java Crash 收集器
     */
    private CrashCollector javaMonitor;

    /***
     * ANR crash 收集器
     */
    private CrashCollector anrMonitor;

    /***
     * Native Crash 收集器
     */
    private CrashCollector nativeMonitor;

    /**
     * Non-null only while registered; registerCrashReceiver and removeCrashReceiver use it to
     * avoid a double register or unregister.
     */
    private CrashActionReceiver crashReceiver;

    /***
     * 是否停止, 不再接受新的 Crash
     */
    private volatile boolean stopped;

    /**
     * Created once in init; until then sendMsg drops every message.
     */
    private ServiceHandler serviceHandler;
    /**
     * What codes handled by dispatchMessage. CrashActionReceiver sends 10003 and 1004 as literals,
     * so those two values must stay equal to MSG_RECEIVE_CRASH and MSG_TRIGGER_UPLOAD.
     */
    private final int MSG_START = 10001;
    private final int MSG_HEARTBEAT = 10002;
    private final int MSG_RECEIVE_CRASH = 10003;
    private final int MSG_TRIGGER_UPLOAD = 1004;
    private final int MSG_STOP = 1005;
    
    /**
     * Only stores the context; init must run before collection starts, because the handler thread
     * and every collector are created from it.
     */
    public CrashController(Context context) {
        this.context = context;
        stopped = false;
    }

    @SuppressWarnings("static-access")
    public void init(CrashUpLoadRequest request){
        // A repeated init reuses the existing thread and handler, but the rest of init runs again
        // and posts another MSG_START, which startImpl then ignores.
        if(serviceHandler == null){
            HandlerThread handlerThread = new HandlerThread("CrashHandler", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            serviceHandler = new ServiceHandler(this, handlerThread.getLooper());

            ExecutorDelivery.init(serviceHandler);
        }
        
        EventTracker.init(context, "YOUR_APP_ID");
        this.uploadRequest = request;
        // set default upload request implements
        if(this.uploadRequest == null){
            // A null request falls back to the default upload request implementation.
            this.uploadRequest = new CrashUploadRequestImpl();
        }
        cacheManager = SettingsManager.getInstance();
        // getInstance can be null before the settings manager is initialized, so it is initialized
        // once and read again.
        if(cacheManager == null){
            SettingsManager.initialize(context);
            cacheManager = SettingsManager.getInstance();
        }

        // set crash server url
        String crashServerUrl = UploadServerConfig.getServerUrl();
        // Server URL priority: a value already set in UploadServerConfig, then the cached
        // "server_url" setting, then a debug or release default. It is written back only when
        // UploadServerConfig was empty.
        if(StringUtil.isEmpty(crashServerUrl)){
            crashServerUrl = cacheManager.getString("server_url");
            if(StringUtil.isEmpty(crashServerUrl)){
                crashServerUrl = Logger.isDebugEnabled()? "http://logtest.example/uplog.aspx" : "http://log.example/do";
            }
            UploadServerConfig.setServerUrl(crashServerUrl);
        }

        Logger.debug("CrashHandler", "init | serverUrl = " + crashServerUrl);

        //设置缓存uid
        if(StringUtil.isEmpty(UserStrategy.getUid())){
            String cacheUid = UserStrategy.getCacheUid();
            if(StringUtil.isNotBlank(cacheUid)){
                UserStrategy.setUid(cacheUid);
                EventTracker.setUid(context, cacheUid);
            }
        }

        // The heavy setup runs later on the handler thread, so init returns without waiting for
        // it.
        serviceHandler.sendEmptyMessage(MSG_START);
    }

    private void startImpl(){
        // if it started, return
        if(environmentCollect != null){
            Logger.debug("CrashHandler", "startImpl | it has started!");
            return;
        }

        environmentCollect = new BaseEnvironmentCollectImpl(context);

        // Whether upload is enabled is read here once and passed to the crash store.
        dataManager = new CrashDataManagerImpl(context, UserStrategy.isEnableUpload());  // 初始化

        // initialize the model
        environmentInfo = EnvironmentInfo.getInstance(context);

        // dump data managerment
        dumpCollector = new DumpDataManagerImpl(context);
        DumpDataHelper.setManager(dumpCollector);

        // crash upload
        crashUploader = CrashUploadFactory.createController(context, dataManager, serviceHandler);
        crashUploader.setUploadRequest(uploadRequest);

        // start java crash collector if isEnableJavaCrashCollect is true
        if (UserStrategy.isEnableJavaCrashMonitor()) {
            javaMonitor = new com.iflytek.crashcollect.javacrash.JavaCrashHandler(context);
            javaMonitor.init(this);
            javaMonitor.start();
            Logger.debug("CrashHandler", "startImpl | start java crash collector");
        }

        // start anr crash collector if isEnableANRCrashCollect is true
        if (UserStrategy.isEnableAnrCrashMonitor()) {
            anrMonitor = new com.iflytek.crashcollect.anr.AnrCrashHandler(context, serviceHandler);
            anrMonitor.init(this);
            anrMonitor.start();
            Logger.debug("CrashHandler", "startImpl | start anr crash collector");
        }

        // start native crash collector if isEnableNativeCrashCollect is true
        if (UserStrategy.isEnableNativeCrashMonitor()) {
            nativeMonitor = new NativeCrashHandler(context);
            nativeMonitor.init(this);
            nativeMonitor.start();
            Logger.debug("CrashHandler", "startImpl | start native crash collector");
        }

        // The heartbeat is scheduled before the receiver is registered; initHeartbeat does nothing
        // when upload is disabled.
        initHeartbeat();

        // Register the receiver
        registerCrashReceiver();

        // Only when upload is disabled is a TriggerUploadTask posted, after the configured report
        // delay in milliseconds.
        if (!UserStrategy.isEnableUpload()) {
            /* trigger upload after the app report delay */
            int delay = UserStrategy.getAppReportDelay();

            Logger.debug("CrashHandler", "startImpl | enable = false, delay = " + delay + "ms call trigger upload");
            if(serviceHandler != null){
                serviceHandler.postDelayed(new TriggerUploadTask(this), delay);
            }
        }

        EventTracker.trackEvent(context, "event_crash_init");
    }

    /***
     * onCrash 是崩溃信息的接受者, 此处不添加任何形式的同步控制.
     * @param crash Crash 信息
     */
    @Override
    public void onCrash(CrashInfo crash) {
        // The stopped check comes first, and the rest needs startImpl to have run, since
        // environmentCollect and dataManager are used without a check.
        Logger.debug("CrashHandler", "onCrash");
        if (stopped) {
            Logger.debug("CrashHandler", "onCrash | stopped = true, return");
            return;
        }

        if (crash == null) {
            Logger.debug("CrashHandler", "onCrash | crash is null--->return!");
            return;
        }

        // 类型为 1 的 crash 在填充基础信息之前上报统计
        if(crash.getType() == CrashInfo.NATIVE_CRASH){
            recordCrashCatched(crash);
        }

        // 1. fill basic crash info
        Logger.debug("CrashHandler", "onCrash | fillBasicCrashInfo start");
        environmentCollect.fillBasicCrashInfo(crash);
        Logger.debug("CrashHandler", "onCrash | fillBasicCrashInfo finished");

        // 2. save crash info to database
        dataManager.addCrash(crash);
        Logger.debug("CrashHandler", "onCrash | CrashDataManager.addCrash finished");

        if(crash.getType() != CrashInfo.NATIVE_CRASH){
            recordCrashCatched(crash);
        }

        // 3. 触发上传
        if(crashUploader != null){
            crashUploader.uploadNow(true);
        }

        // 4. dispatch the crash to listener
        dispatchCrash(crash);
    }

    /**
     * dispatch the crash info to listener
     *
     * @param crash
     */
    private void dispatchCrash(CrashInfo crash) {

        // The broadcast carries only the sender's pid, not the crash; every receiving process
        // schedules its own trigger upload.
        sendCrashInfo(crash);

        // bug事件回调
        CrashProcessorFactory.create(crash).process(context, crash);
    }

    /***
     * 上报捕获的异常
     * @param ex 异常值
     */
    public void postCatchedException(Throwable ex) {
        Logger.debug("CrashHandler", "postCatchedException");
        if (stopped) {
            Logger.debug("CrashHandler", "postCatchedException | stopped = true, return");
            return;
        }
        if (ex == null) {
            return;
        }

        // Colons in the stack trace become spaces; for example "java.lang.IllegalStateException:
        // bad" becomes "java.lang.IllegalStateException  bad". The message is kept unchanged.
        String message = ex.getMessage();
        String errorMsg = Log.getStackTraceString(ex);
        if (!TextUtils.isEmpty(errorMsg)) {
            errorMsg = errorMsg.replace(':', ' ');
        }

        Logger.error("CrashHandler", "postCatchedException | msg = " + message + "\nerrormsg = " + errorMsg);
        // The thread id and name are taken on the calling thread before posting, so the record
        // names the thread that reported the exception, not the handler thread.
        long threadId = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        CrashInfo crash = new CrashInfo(CrashInfo.CATCH_EXCEPTION, errorMsg, message, threadId, threadName);
        crash.setExname(ex.getClass().getName());
        // onCrash then runs on the handler thread and checks stopped again there.
        serviceHandler.post(() -> onCrash(crash));
    }


    /**
     * Runs on the single handler thread, so start, heartbeats, uploads and stop never overlap.
     * EventTracker is flushed after heartbeat, crash and trigger messages, but not after start or
     * stop.
     */
    final void dispatchMessage(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case MSG_START:
                startImpl();
            break;

            case MSG_HEARTBEAT:
                sendHeartbeat();
                EventTracker.flush(context);
            break;

            case MSG_RECEIVE_CRASH:
                handleReceiveCrash(msg);
                EventTracker.flush(context);
                break;

            case MSG_TRIGGER_UPLOAD:
                handleTriggerUpload();
                EventTracker.flush(context);
                break;

            case MSG_STOP:
                handleStop();
                break;

            default:
            break;

        }
    }

    /***
     * 发送触发上传的广播
     */
    public void triggerUpload() {
        if (stopped) {
            Logger.debug("CrashHandler", "triggerUpload | stopped = true, return");
            return;
        }

        try {
            // The broadcast is limited to this package, and this process's own receiver also gets
            // it: message 1004 then leads to handleTriggerUpload.
            Intent intent = new Intent(getTriggerUploadAction());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            Logger.debug("CrashHandler", "triggerUpload | send trigger upload broadcast");
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("CrashHandler", "triggerUpload error",e);
            }
        }
    }

    /**********************************************************************************************
     *
     * Heartbeat 管理
     *
     *********************************************************************************************/
    /***
     * 发送心跳数据
     */
    private void sendHeartbeat() {
        // Does nothing before startImpl or after stop, because crashUploader is null then. A
        // heartbeat goes out even when upload is disabled, but only an enabled upload schedules
        // the next one.
        if (crashUploader != null) {
            if (UserStrategy.isEnableUpload()) {
                // 如果上报满足控制则处理本地数据
                if(dataManager != null){
                    dataManager.checkCache();
                }

                // update last heartbeat time
                cacheManager.putLong("last_heartbeat_time", System.currentTimeMillis());

                // 设置下次的发送心跳
                sendHeartbeatMsg((45 + new Random(System.currentTimeMillis()).nextInt(30)) * 60 * 1000);
            }

            Logger.debug("CrashHandler","sendHeartbeat | send heartbeat and set next heartbeat");
            crashUploader.sendHeartbeat(environmentCollect.makeHeartbeat());

            EventTracker.trackEvent(context, "event_crash_heartbeat");
        }
    }

    private void sendHeartbeatMsg(int time){
        Logger.debug("CrashHandler", "sendHeartbeatMsg | delayTime = " + time/60000 + "m");
        // A negative delay is replaced by one hour, but 0 passes through and is sent at once. The
        // log line above divides the value before this correction.
        if (time < 0) {
            // set as default
            time = 3600000;
        }

        postMsg(MSG_HEARTBEAT, time);
    }

    /**
     * A fixed-delay message with no payload.
     */
    private void postMsg(final int what, final int delayTime){
        sendMsg(what, delayTime, null);
    }

    /***
     * 向 serviceHandler 发送消息
     */
    final void sendMsg(final int what,final int delayTime,Object obj){
        if (stopped) {
            Logger.debug("CrashHandler", "sendMsg | stopped = true, return");
            return;
        }

        if(serviceHandler == null){
            Logger.debug("CrashHandler", "sendMsg | serviceHandler == null");
            return;
        }

        Message msg = serviceHandler.obtainMessage();
        msg.what = what;
        if(obj != null){
            msg.obj = obj;
        }

        // 如果存在延迟时间
        if(delayTime > 0){
            serviceHandler.removeMessages(what);
            serviceHandler.sendMessageDelayed(msg, delayTime);
        } else{
            serviceHandler.sendMessage(msg);
        }
    }

    private void initHeartbeat() {
        Logger.debug("CrashHandler", "initHeartbeat");
        if (UserStrategy.isEnableUpload()) {
            long lastSetTime = cacheManager.getLong("last_heartbeat_time", 0L);
            long inteval = System.currentTimeMillis() - lastSetTime;

            // A last time of 0 (never sent), a clock moved backwards, or more than an hour since
            // the last heartbeat sends one after ten times the report delay. Otherwise the normal
            // 45 to 74 minute delay applies, for example when the last heartbeat was 20 minutes
            // ago.
            if (inteval <= 0 || inteval > 3600000L) {
                Logger.debug("CrashHandler", "initHeartbeat | inteval > ONE_HOUR, report now");
                sendHeartbeatMsg(UserStrategy.getAppReportDelay() * 10);
            } else {
                Logger.debug("CrashHandler", "initHeartbeat | inteval <= ONE_HOUR");
                sendHeartbeatMsg((45 + new Random(System.currentTimeMillis()).nextInt(30)) * 60 * 1000);
            }
        } else {
            Logger.debug("CrashHandler", "initHeartbeat | UserStrategy.isEnableUpload = false");
        }
    }

    /**********************************************************************************************
     *
     * 广播
     *
     *********************************************************************************************/
    private void registerCrashReceiver() {
        if (crashReceiver == null) {
            Logger.debug("CrashHandler", "registerCrashReceiver");
            // Register the Broadcast receiver
            try {
                crashReceiver = new CrashActionReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(getNewCrashAction());
                intentFilter.addAction(getUidChangeAction());
                intentFilter.addAction(getTriggerUploadAction());
                // On Android 13 and later the receiver is registered as not exported, so it gets
                // only broadcasts from this app; older versions register without the flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(crashReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(crashReceiver, intentFilter);
                }
            } catch (Exception e) {
                // On failure the field stays null, so removeCrashReceiver treats the receiver as
                // not registered.
                crashReceiver = null;
                if (Logger.isDebugEnabled()) {
                    Logger.error("CrashHandler", "registerCrashReceiver error",e);
                }
            }
        } else {
            Logger.debug("CrashHandler" , "registerNewCrashReceiver | has register");
        }
    }

    final String getNewCrashAction(){
        final String NEW_CRASH_ACTION = ".action_new_crash";
        // Action names are the package name plus a suffix, such as "<package>.action_new_crash",
        // so every process of the same package uses matching actions.
        return context != null ? context.getPackageName() + NEW_CRASH_ACTION : NEW_CRASH_ACTION;
    }

    private void removeCrashReceiver() {
        if (crashReceiver == null) {
            Logger.debug("CrashHandler", "removeCrashReceiver | has removed");
            return;
        }

        try {
            context.unregisterReceiver(crashReceiver);
            // The field is cleared only when unregistering succeeds; after a failure it stays set.
            crashReceiver = null;
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("CrashHandler","removeCrashReceiver error", e);
            }
        }
        Logger.debug("CrashHandler", "removeCrashReceiver finished");
    }

    private void sendCrashInfo(CrashInfo c) {
        Logger.debug("CrashHandler", "sendCrashInfo");

        if (c == null) {
            return;
        }

        try {
            Intent intent = new Intent(getNewCrashAction());
            intent.setPackage(context.getPackageName());
            // The pid is attached, but the receiver's new-crash path ignores it, so the crashing
            // process also handles its own broadcast.
            int pid = Process.myPid();
            intent.putExtra(CrashActionReceiver.EXTRA_PID, pid);
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("CrashHandler", "sendCrashInfo error", e);
            }
        }
    }

    private void handleReceiveCrash(Message msg) {
        // check the crash upload status
        if (!UserStrategy.isEnableUpload()) {
            Logger.debug("CrashHandler", "handleReceiveCrash | isEnableUpload = false");
            return;
        }
        if(msg == null || msg.obj == null){
            Logger.debug("CrashHandler", "handleReceiveCrash | msg is invalid");
            return;
        }

        try {
            // random the delaytime
            Random random = new Random(System.currentTimeMillis());
            // The delay is the report delay plus 0 to 19 seconds, for example delay 5000 and
            // nextInt 7 give 12000 ms. postMsg replaces any pending trigger, so repeated crash
            // broadcasts reschedule one upload.
            int delayTime = UserStrategy.getAppReportDelay() + random.nextInt(20) * 1000;

            Logger.debug("CrashHandler", "handleReceiveCrash | delaytime = " + delayTime);
            postMsg(MSG_TRIGGER_UPLOAD, delayTime);
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.error("CrashHandler", "handleReceiveCrash error", e);
            }
        }
    }

    private void handleTriggerUpload() {
        if (!UserStrategy.isEnableUpload()) {
            Logger.debug("CrashHandler", "handleTriggerUpload | isEnableUpload = false");
            return;
        }
        if (stopped) {
            Logger.debug("CrashHandler", "triggerUpload | stopped = true, return");
            return;
        }

        // The cache is checked before uploading, and both steps are skipped when upload is
        // disabled or stopped.
        if(dataManager != null){
             dataManager.checkCache();
            Logger.debug("CrashHandler", "handleTriggerUpload | crashDataManager.checkCache");
        }

        if(crashUploader != null){
            crashUploader.uploadNow(true);
            Logger.debug("CrashHandler", "handleTriggerUpload | crashUpload.triggerUpload");
        }
    }

    /**********************************************************************************************
     *
     * 停止
     *
     *********************************************************************************************/
    public void stop(){
        // Goes through sendMsg, so it is dropped before init or once stopped. Messages already
        // queued run first, and delayed messages still arrive after stop.
        postMsg(MSG_STOP, 0);
    }

    private void handleStop(){
        Logger.debug("CrashHandler", "handleStop");
        // Set first so that any later sendMsg, onCrash or trigger-upload call returns early.
        // environmentCollect stays set, so a later MSG_START could not rebuild anything.
        stopped = true;

        removeCrashReceiver();

        if (crashUploader != null) {
            crashUploader.destroy();
            crashUploader = null;
        }

        if (javaMonitor != null) {
            javaMonitor.stop();
        }

        if (nativeMonitor != null) {
            nativeMonitor.stop();
        }

        if (anrMonitor != null) {
            anrMonitor.stop();
        }

    }

    /**********************************************************************************************
     *
     * Private Methods
     *
     *********************************************************************************************/
    final String getUidChangeAction() {
        final String UID_CHANGE_ACTION = ".action_uid_change";
        // Same package-prefix scheme as getNewCrashAction.
        return context != null ? context.getPackageName() + UID_CHANGE_ACTION : UID_CHANGE_ACTION;
    }

    final String getTriggerUploadAction() {
        final String TRIGGER_UPLOAD_ACTION = ".action_trigger_upload_change";
        return context != null ? context.getPackageName() + TRIGGER_UPLOAD_ACTION : TRIGGER_UPLOAD_ACTION;
    }

    /**********************************************************************************************
     *
     * UID
     *
     *********************************************************************************************/
    /***
     * App 主动调用方式
     *
     * 设置 UID
     * @param newUid  新的 uid 值
     */
    public void setUid(String newUid) {
        String LOGTAG = "CrashHandler";
        Logger.debug(LOGTAG, "setUid | uid = " + newUid);
        if (StringUtil.isEmpty(newUid)) {
            return;
        }

        // An unchanged uid is a no-op. A new one updates memory, the tracker and the cached "uid"
        // setting, then is broadcast with this pid so only other processes apply it.
        String lastUid = UserStrategy.getUid();
        if (StringUtil.equals(newUid, lastUid)) {
            Logger.debug(LOGTAG,"setUid | uid = lastUid");
            return;
        } else {
            UserStrategy.setUid(newUid);
            EventTracker.setUid(context, newUid);
        }

        SettingsManager settingsManager = SettingsManager.getInstance();
        if (settingsManager != null) {
            settingsManager.putString("uid", newUid);
            Logger.debug(LOGTAG,"setUid | cache uid " + newUid);
        }

        try {
            // set new Crash
            Intent intent = new Intent(getUidChangeAction());
            intent.setPackage(context.getPackageName());
            intent.putExtra(CrashActionReceiver.EXTRA_UID, newUid);
            intent.putExtra(CrashActionReceiver.EXTRA_PID, Process.myPid());
            context.sendBroadcast(intent);
            Logger.debug(LOGTAG, "setUid | send new uid broadcast");
        } catch (Throwable e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(LOGTAG, "setUid error", e);
            }
        }
    }

    void onReceivedUid(String uid) {
        Logger.debug("CrashHandler", "onReceivedUid | uid = " + uid);

        if (StringUtil.isEmpty(uid)) {
            Logger.debug("CrashHandler", "onReceivedUid | uid is null");
            return;
        }

        // Applies a uid received from another process without broadcasting again, so a uid change
        // cannot echo back and forth between processes.
        String lastUid = UserStrategy.getUid();
        if (StringUtil.equals(uid, lastUid)) {
            Logger.debug("CrashHandler", "onReceivedUid | uid = lastUid");
            return;
        }

        UserStrategy.setUid(uid);
        EventTracker.setUid(context, uid);
        SettingsManager settingsManager = SettingsManager.getInstance();
        if (settingsManager != null) {
            settingsManager.putString("uid", uid);
            Logger.debug("CrashHandler", "onReceivedUid | cache uid " + uid);
        }
    }

    private void recordCrashCatched(CrashInfo crash){
        Map<String,String> properties = new HashMap<String,String>();
        // The type is stored as its decimal string, and crash_id is added only when the crash has
        // an id.
        properties.put("crash_type",(crash.getType()) + "");
        String id = crash.getId();
        if(id != null)
            properties.put("crash_id",id);
        EventTracker.trackEventWithProperties(context, "event_crash_catched", properties);
    }
}
