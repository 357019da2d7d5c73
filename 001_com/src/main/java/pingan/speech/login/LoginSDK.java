/*
 * Fetches, caches and exposes the speech SDK's runtime settings: app id, engine address,
 * environment, log and analysis endpoints, end-of-speech value, UAPS endpoint and tokens, and the
 * ASR/TTS/NLP switches. initialSDK either decodes a cached encrypted config from shared
 * preferences or starts InitSDKConfigTask, which posts the package-based bundle id to configUrl
 * and then decrypts and parses the reply on the main thread. Both paths end in obtainConfigInfo,
 * or in useTempConfig if that fails, and both fill the same static fields that the getters later
 * return re-encrypted. The registered InitSDKListener is called at most once and then cleared. A
 * separate instance-level check records briefly to test microphone access.
 */
package pingan.speech.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.util.Logs;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pingan.speech.constant.PASpeechSDKError;
import pingan.speech.util.AesCrypto;
import pingan.speech.util.AudioRecorder;
import pingan.speech.util.FileCleaner;
import pingan.speech.util.FileUtil;
import pingan.speech.util.HttpHelper;
import pingan.speech.util.PALogUtil;
import pingan.speech.util.SharedPrefsManager;

/**
 * Almost all state is static and shared by every caller; the singleton instance holds only the
 * permission listener.
 */
public final class LoginSDK {
    private static final String TAG = "LoginSDK";

    private static LoginSDK instance = null;
    public synchronized static LoginSDK getInstance() {
        if (null == instance) {
            instance = new LoginSDK();
        }
        return instance;
    }

    /**
     * One-shot callback: each path that reports a result sets it back to null, so a listener must
     * be registered before every initialSDK call that should notify it.
     */
    private static InitSDKListener initListener;
    /**
     * Captured at the start of initialSDK and read later by InitSDKConfigTask, so the saved
     * UpdateTime is the start time of the most recent initialSDK call, not the moment the fetch
     * completed.
     */
    private static long currentTime = 0L;

    private static boolean debugMode = false;

    // 描述文件包名
    private static String loginMsg;

    private LoginSDK() {
    }

    private static String configUrl = "https://voice-config.example/ISPS-CORE-WLS-APP-ADMIN/GetConfigByBundleId";

    /** Points the config fetch of initialSDK(context[, configOf]) at another server. */
    public static void setConfigUrl(String url) {
        configUrl = url;
    }

    /**
     * 初始化，获取配置
     * @param context 上下文
     * @param configOf 追加在包名后的标识
     */
    public synchronized static void initialSDK(Context context, String configOf) {
        // Config is refetched when the app's version code or name differs from the cached one,
        // when the last update is more than 7 days old, or when nothing is cached; otherwise the
        // cached encrypted config is decoded synchronously.
        PALogUtil.w(TAG, "---initialSDK---SDKVersion:" + getSDKVersion());
        if (context == null) {
            PALogUtil.e(TAG, "---initialSDK---context is null");
            if (null != initListener) {
                initListener.onInitSDKState(false, new PASpeechSDKError(41005, "初始化错误，context为空"));
                initListener = null;
            }
            return;
        }

        // The application context is passed to the preferences manager, but InitSDKConfigTask
        // receives the caller's context as given.
        SharedPrefsManager spManage = SharedPrefsManager.getInstance("initSDKSP", context.getApplicationContext());

        // The defaults 0 and "" make a first run differ from any real installed version, so the
        // first call always fetches.
        int vCodeSp = spManage.getInt2("VersionCode", 0);
        String vNameSp = spManage.getString3("VersionName", "");

        currentTime = System.currentTimeMillis();
        // Defaulting to currentTime gives a zero age when no time is stored, so a missing
        // UpdateTime alone never triggers a refetch.
        long updateTime = spManage.getLong2("UpdateTime", currentTime);
        // Seven days is 7*24*60*60*1000 = 604,800,000 ms; for example, an UpdateTime 8 days old
        // gives 691,200,000 ms, which is over the limit and forces a fetch.
        boolean isBeyond7 = (currentTime - updateTime) > 7L * 24L * 60L * 60L * 1000L;

        PALogUtil.w(TAG, "initialSDK---上次更新时间:" + FileUtil.formatTime(updateTime) + "，当前时间：" + FileUtil.formatTime(currentTime));

        // String concatenation turns a null configOf into the text "null"; for package "a.b" and
        // configOf "X" the bundle id is "a.bX".
        loginMsg = context.getApplicationContext().getPackageName() + configOf;

        PALogUtil.w(TAG, "initialSDK---loginMsg=" + loginMsg);
        String configEncodeSp = spManage.getString3("SDK_CONFIG", null);

        // Log flags use debugMode and basePath as they are at this moment, so setDebugLog has to
        // be called before initialSDK to take effect.
        Logs.setSaveFlag(debugMode, basePath);
        Logs.setPerfFlag(debugMode);
        Logs.setPrintFlag(debugMode);
        SpeechUtility.createUtility(context, null);

        PALogUtil.w(TAG, "---initialSDK---debugMode=" + debugMode + "--BASE_PATH=" + basePath);

        try {
            PackageManager pgManager = context.getPackageManager();
            PackageInfo pgInfo = pgManager.getPackageInfo(context.getPackageName(), 0);
            versionName = pgInfo.versionName;
            versionCode = pgInfo.versionCode;
        } catch (Exception e) {
            PALogUtil.e(TAG, "---initialSDK---" + Log.getStackTraceString(e));
            // If the package info can't be read, these fixed values still differ from the stored
            // ones on the first run, so a fetch happens.
            versionName = "temp_version";
            versionCode = 999;
        }
        PALogUtil.d(TAG, "---initialSDK---vCodeThis=" + versionCode + "--vNameThis=" + versionName);
        if (versionCode != vCodeSp || !versionName.equals(vNameSp) || isBeyond7) {
            PALogUtil.w(TAG, "---initialSDK---new version/updateTime");
            InitSDKConfigTask task = new InitSDKConfigTask(context);
            task.execute();
        } else {
            PALogUtil.w(TAG, "---initialSDK---old version---");
            if (!TextUtils.isEmpty(configEncodeSp)) {
                String configInfo;
                try {
                    // A decrypt failure, bad JSON, or a non-numeric FUNCTION_VALUE throwing out of
                    // obtainConfigInfo all reach the catch below and fall back to useTempConfig.
                    configInfo = AesCrypto.decrypt(configEncodeSp, "CONFIG_KEY_00000");
                    if (obtainConfigInfo(configInfo)) {
                        // A successful cached parse also moves UpdateTime forward, so the 7-day
                        // window counts from the last successful initialisation, not from the last
                        // network fetch.
                        spManage.putLong("UpdateTime", currentTime);
                    } else {
                        useTempConfig();
                    }
                } catch (Exception e) {
                    PALogUtil.e(TAG, "---initialSDK---decode err:" + Log.getStackTraceString(e));
                    useTempConfig();
                }
                // On the cached path the listener always hears success, even when the temporary
                // config was used.
                if (null != initListener) {
                    initListener.onInitSDKState(true, null);
                    initListener = null;
                }
            } else {
                PALogUtil.w(TAG, "---initialSDK---sp no config---");
                InitSDKConfigTask task = new InitSDKConfigTask(context);
                task.execute();
            }
        }

        // 删除缓存内容
        try {
            // The temp-dir cleanup runs on its own thread, so initialSDK returns without waiting
            // for it; any exception from starting it is only logged.
            FileCleaner clearThread = new FileCleaner();
            clearThread.setSrcDir(FileUtil.getTempDir(context));
            new Thread(clearThread).start();
            PALogUtil.i(TAG, "---initialSDK--del temp...");
            PALogUtil.setAutoClean(true, 5);
        } catch (Exception e) {
            PALogUtil.e(TAG, "---initialSDK---delete temp file error:" + Log.getStackTraceString(e));
        }
        PALogUtil.d(TAG, "---initialSDK finish---");
    }

    /**
     * Fallback settings with every feature switched on; other fields such as env, the URLs and the
     * tokens keep whatever earlier config set.
     */
    private static void useTempConfig() {
        appId = "YOUR_APP_ID";
        engineUrl = "203.0.113.10:80";

        asrEnabled = true;
        ttsEnabled = true;
        nlpEnabled = true;
        PALogUtil.w(TAG, "---getTempConfig---temp use");
    }

    /**
     * 配置信息解析
     **/
    private static boolean obtainConfigInfo(String jsonStr) throws JSONException {
        // Only keys present in the JSON overwrite fields, so values from an earlier config stay in
        // place when a later one omits them.
        PALogUtil.w(TAG, "---obtainConfigInfo---in");
        boolean initialSuccess = false;
        JSONTokener jParser = new JSONTokener(jsonStr);
        JSONObject configInfo = new JSONObject(jParser);

        Iterator<String> keys = configInfo.keys();
        while (keys.hasNext()) {
            // Appending "" turns the key into a string for the switch; keys that aren't listed are
            // ignored.
            switch ((keys.next() + "")) {
                case "APP_ID":
                    appId = configInfo.getString("APP_ID");
                    break;
                case "ENGINE_URL":
                    engineUrl = configInfo.getString("ENGINE_URL");
                    break;
                case "FUNCTION_VALUE":
                    functionValue = configInfo.getString("FUNCTION_VALUE");
                    break;
                case "ENV":
                    env = configInfo.getString("ENV");
                    break;
                case "LOG_RECORD_URL":
                    logRecordUrl = configInfo.getString("LOG_RECORD_URL");
                    break;
                case "ANALYSIS_URL":
                    analysisUrl = configInfo.getString("ANALYSIS_URL");
                    break;
                case "EOS_VALUE":
                    eosValue = configInfo.getString("EOS_VALUE");
                    break;
                case "UAPS_URL":
                    // The UAPS keys use optString and the others getString; both read a key that
                    // the iterator has just reported as present.
                    uapsUrl = configInfo.optString("UAPS_URL");
                    break;
                case "UAPS_TOKEN_ASR":
                    uapsTokenAsr = configInfo.optString("UAPS_TOKEN_ASR");
                    break;
                case "UAPS_TOKEN_TTS":
                    uapsTokenTts = configInfo.optString("UAPS_TOKEN_TTS");
                    break;
                default:
                    break;
            }
        }

        //功能配置
        if (functionValue != null && !functionValue.equals("")) {
            // FUNCTION_VALUE is a bit mask: bit 0 is ASR, bit 1 is TTS, bit 2 is NLP. For example,
            // "5" (binary 101) enables NLP and ASR and disables TTS; a non-numeric value throws
            // NumberFormatException to the caller.
            int vFunction = Integer.valueOf(functionValue);
            nlpEnabled = (((vFunction >> 2) & 1) == 1);
            ttsEnabled = (((vFunction >> 1) & 1) == 1);
            asrEnabled = ((vFunction & 1) == 1);
        }

        // Success depends only on a non-empty app id and engine URL; the other fields may be
        // absent.
        if (null != appId && !appId.equals("") && (null != engineUrl && !engineUrl.equals(""))) {
            initialSuccess = true;
            PALogUtil.w(TAG, "---obtainConfigInfo---success!!!");
        } else {
            PALogUtil.e(TAG, "---obtainConfigInfo---appid | url empty");
        }
        return initialSuccess;
    }

    /**
     * Receives the result of the microphone check that setOnCallPermissionListener starts.
     */
    public interface OnCallPermissionListener {
        void onAcquirePermissionSuccess();

        void onAcquirePermissionFail();
    }

    private OnCallPermissionListener onCallPermissionListener;

    /**
     * Registering the listener immediately starts the background recording check, so each call
     * runs a new check.
     */
    public void setOnCallPermissionListener(OnCallPermissionListener onCallPermissionListener) {
        this.onCallPermissionListener = onCallPermissionListener;
        checkRecorderPermission();
    }

    private void checkRecorderPermission() {
        // The check runs on a plain thread, so both callbacks arrive off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecorder audioRecorder = AudioRecorder.getInstance();
                // 400 remains as the value only when start() throws; it is used in the log lines
                // and does not decide the outcome.
                int start_err = 400;
                try {
                    // Records for roughly 100 ms, then the finally block stops the recorder and
                    // judges access by how much was recorded.
                    start_err = audioRecorder.start();
                    Thread.sleep(100);
                } catch (Exception e) {
                    PALogUtil.e(TAG, "---checkRecorderPermission---Exception" + Log.getStackTraceString(e));
                } finally {
                    audioRecorder.stop();
                    // A size of -1 or 0 counts as failure; any positive size counts as success.
                    if (audioRecorder.getRecordSize() == -1) {
                        PALogUtil.e(TAG, "---checkRecorderPermission---fileSize=-1" + "---start_err=" + start_err);
                        if (onCallPermissionListener != null) {
                            onCallPermissionListener.onAcquirePermissionFail();
                        }
                    } else if (audioRecorder.getRecordSize() == 0) {
                        PALogUtil.e(TAG, "---checkRecorderPermission---fileSize=0" + "---start_err=" + start_err);
                        if (onCallPermissionListener != null) {
                            onCallPermissionListener.onAcquirePermissionFail();
                        }
                    } else {
                        PALogUtil.w(TAG, "---checkRecorderPermission---fileSize=" + audioRecorder.getRecordSize() + "---start_err=" + start_err);
                        if (onCallPermissionListener != null) {
                            onCallPermissionListener.onAcquirePermissionSuccess();

                        }
                    }
                    // The test recording is removed after every check, whatever the outcome.
                    File file = new File(AudioRecorder.getRecordPath());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * Network fetch of the config: doInBackground runs on a worker thread, and onPostExecute
     * parses the reply and updates the shared static state on the main thread.
     */
    private static class InitSDKConfigTask extends AsyncTask<String, Integer, String> {
        SharedPrefsManager spManage;

        private InitSDKConfigTask(Context context) {
            spManage = SharedPrefsManager.getInstance("initSDKSP", context);
        }

        @Override
        protected String doInBackground(String... params) {
            // Form-encoded body; loginMsg must already be set by initialSDK before execute().
            String postContent= "bundleId="+loginMsg +"&system=android";
            String httpResult;
            httpResult = new HttpHelper().postWithCode(configUrl, postContent);

            return httpResult;
        }

        @Override
        protected void onPostExecute(String httpResult) {
            // An empty reply, such as a failed request, falls back to the temporary config and
            // still reports success.
            if (TextUtils.isEmpty(httpResult)) {
                PALogUtil.e(TAG, "---InitSDKConfigTask---onPostExecute---httpResult is null");
                useTempConfig();
                if (null != initListener) {
                    initListener.onInitSDKState(true, null);
                    initListener = null;
                }
            } else {
                // The reply is split at its last '#': for "abc#ok", codeStr is "abc" and errorStr
                // is "ok".
                String codeStr = httpResult.substring(0, httpResult.lastIndexOf('#'));
                String errorStr = httpResult.substring(httpResult.lastIndexOf('#') + 1);
                boolean initialSuccess = false;
                // "noApp" is the only reply that reports failure to the listener; no config fields
                // are changed in that case.
                if ("noApp".equals(codeStr)) {
                    if (null != initListener) {
                        initListener.onInitSDKState(false, new PASpeechSDKError(41001, "初始化错误,未在后台配置该应用"));
                        initListener = null;
                    }
                    PALogUtil.e(TAG, "---InitSDKConfigTask---onPostExecute:noApp");
                } else {
                    try {
                        // The same key decrypts both this reply and the cached SDK_CONFIG, which
                        // is why codeStr can be stored unchanged and decoded again on later runs.
                        String configInfo = AesCrypto.decrypt(codeStr, "CONFIG_KEY_00000");
                        PALogUtil.w(TAG, "---InitSDKConfigTask---onPostExecute---decode finish");
                        initialSuccess = obtainConfigInfo(configInfo);
                        // Cache, version stamp and time are saved only after a successful parse,
                        // so a failed fetch leaves the old cache and triggers another fetch on the
                        // next run.
                        if (initialSuccess) {
                            spManage.putString("SDK_CONFIG", codeStr);
                            spManage.putInt("VersionCode", versionCode);
                            spManage.putString("VersionName", versionName);
                            spManage.putLong("UpdateTime", currentTime);
                            PALogUtil.w(TAG, "---InitSDKConfigTask---onPostExecute---initialSuccess ... saveSP");
                            if (null != initListener) {
                                initListener.onInitSDKState(true, null);
                                initListener = null;
                            }
                            return;
                        }
                    } catch (Exception e) {
                        PALogUtil.e(TAG, "---InitSDKConfigTask---onPostExecute---" + Log.getStackTraceString(e));
                    }
                    // Reached after a parse that lacked an app id or URL, or after any exception;
                    // both fall back to the temporary config and report success.
                    PALogUtil.w(TAG, "---InitSDKConfigTask---onPostExecute---initialSuccess？---" + initialSuccess);
                    useTempConfig();
                    if (null != initListener) {
                        initListener.onInitSDKState(true, null);
                        initListener = null;
                    }
                }
                PALogUtil.d(TAG, "---InitSDKConfigTask---onPostExecute---end");
            }
        }
    }

    /**
     * A null or empty path keeps the current basePath.
     */
    public static void setDebugLog(boolean mode, String path) {
        debugMode = mode;
        if (!TextUtils.isEmpty(path)) {
            basePath = path;
        }
    }

    /**
     * 如需要保存写入内容,则调用该方法改为true
     */
    public static String setSaveLog(boolean save, String path) {
        PALogUtil.w(TAG, "---setSaveLog---save:" + save + ",path:" + path);
        // A null or empty path means the SDK directory; the returned string is the path actually
        // used.
        if (path == null || path.equals("")) {
            path = FileUtil.getSdkDir();
        }
        PALogUtil.setSaveFlag(save, path);
        return path;
    }

    public static String getSDKVersion() {
        return "v2.2.0";
    }

    public static final String STG = "stg";
    public static final String PRD = "prd";
    /**
     * Filled by initialSDK from the package info and written to preferences only by a successful
     * fetch.
     */
    private static String versionName;
    private static int versionCode;

    private static String analysisUrl = "";
    /**
     * Every string getter returns its value encrypted with the export key, never the plain value.
     */
    public static String getAnalysisUrl() {
        return AesCrypto.encrypt(analysisUrl,"EXPORT_KEY_00000");
    }

    private static String logRecordUrl = "";
    public static String getLogRecordUrl() {
        return AesCrypto.encrypt(logRecordUrl,"EXPORT_KEY_00000");
    }
    private static String env = "";
    public static String getENV() {
        return AesCrypto.encrypt(env,"EXPORT_KEY_00000");
    }
    private static String appId;
    public static String getAPPID() {
        return AesCrypto.encrypt(appId,"EXPORT_KEY_00000");
    }
    private static String engineUrl;
    public static String getEngineUrl() {
        return AesCrypto.encrypt(engineUrl,"EXPORT_KEY_00000");
    }
    /**
     * Raw text of FUNCTION_VALUE; the three boolean switches below are derived from it in
     * obtainConfigInfo.
     */
    private static String functionValue;
    private static boolean asrEnabled;
    public static boolean getFunctionASR() {
        return asrEnabled;
    }
    private static boolean nlpEnabled;
    public static boolean getFunctionNLP() {
        return nlpEnabled;
    }
    private static boolean ttsEnabled;
    public static boolean getFunctionTTS() {
        return ttsEnabled;
    }
    private static String eosValue;
    public static String getEosValue() {
        return AesCrypto.encrypt(eosValue,"EXPORT_KEY_00000");
    }

    //UAPS
    private static String uapsUrl;
    private static String uapsTokenAsr;
    private static String uapsTokenTts;

    public static String getUapsUrl() {
        return AesCrypto.encrypt(uapsUrl,"EXPORT_KEY_00000");
    }

    public static String getUapsTokenAsr() {
        return AesCrypto.encrypt(uapsTokenAsr,"EXPORT_KEY_00000");
    }

    public static String getUapsTokenTts() {
        return AesCrypto.encrypt(uapsTokenTts,"EXPORT_KEY_00000");
    }

    /**
     * Replaces any listener still pending, so only the latest registration is notified.
     */
    public static void setOnCallInitSDKStateListener(InitSDKListener initListener) {
        LoginSDK.initListener = initListener;
    }

    /**
     * Initialised from FileUtil when the class loads; setDebugLog may replace it.
     */
    private static String basePath = FileUtil.getSdkDir();

    /**
     * Manual setup: sets engine, app id and env directly, with no fetch, no cache, no listener
     * callback and no synchronization.
     */
    public static void initialSDK(Context context, String engineUrl, String appId, String env) {
        PALogUtil.w(TAG,"---initialSDK---SDKVersion:"+getSDKVersion());
        PALogUtil.w(TAG,"---initialSDK---set yourself,url:"+engineUrl+",appid:"+appId+",env:"+env);

        LoginSDK.engineUrl=engineUrl;
        LoginSDK.appId=appId;
        LoginSDK.env=env;
        // uapsUrl is cleared, but the UAPS tokens and other fields keep any values set by an
        // earlier config.
        LoginSDK.uapsUrl="";

        LoginSDK.asrEnabled = true;
        LoginSDK.nlpEnabled = true;
        LoginSDK.ttsEnabled = true;

        Logs.setSaveFlag(debugMode, basePath);
        Logs.setPerfFlag(debugMode);
        Logs.setPrintFlag(debugMode);
        SpeechUtility.createUtility(context, null);

    }

    /**
     * Uses the bare package name as the bundle id.
     */
    public static void initialSDK(Context context) {
        initialSDK(context, "");
    }
}
