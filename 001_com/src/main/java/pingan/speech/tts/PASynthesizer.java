/*
 * Wraps a single shared cloud speech-synthesis engine behind PASynthesizerInterface and relays its
 * callbacks to the caller's listeners. Voice and session settings go in through setParams, and
 * startSpeaking reads them. Just before each engine call, startSpeaking decrypts the login
 * configuration into an engine parameter string. Engine callbacks go straight to the speak
 * listener, except buffer completion and session id, which are posted to a main-thread handler
 * first. When a run completes, a background thread uploads the text, the error code, the start
 * time, the scene and the uid to the log-record URL.
 */
package pingan.speech.tts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.aipsdk.session.SessionHelper;
import com.iflytek.aipsdk.tts.SpeechSynthesizer;
import com.iflytek.aipsdk.tts.SynthesizerListener;
import com.iflytek.aipsdk.util.SpeechError;

import pingan.speech.base.ExBaseListener;
import pingan.speech.constant.PASpeechSDKError;
import pingan.speech.login.LoginSDK;
import pingan.speech.util.AesCrypto;
import pingan.speech.util.FileUtil;
import pingan.speech.util.PALogUtil;
import pingan.speech.util.TTSGetFileTask;
import pingan.speech.util.TtsUploadTask;

/**
 * 语音合成接口，需要进行参数设置。
 * <p>
 * 语音参数设置参考SDK接口文档说明:{@link #setParams}
 * <p>
 */

@SuppressWarnings("unused")
public class PASynthesizer implements PASynthesizerInterface {
    static final String TAG = "PASynthesizer";
    private static PASynthesizer instance;
    /**
     * Static, so every instance shares it; it is replaced each time the private constructor runs,
     * and destroy does not null it.
     */
    private static SpeechSynthesizer ttsEngine;
    /**
     * Used in the extend params, in the session init string and in the upload record; setParams
     * turns null or empty into "default".
     */
    String sceneId = "default";
    String uid = "";
    String text = "";
    String appId;
    String env;
    String logRecordUrl;
    private final String cacheDir;
    PASynthesizerListener speakListener;
    TTSSessionListener sessionListener;
    private String proxyUrl = "";
    TTSBufferDataListener bufferDataListener;
    /**
     * Refreshed from LoginSDK on every buildInitParams call, so it reflects the login state at the
     * moment startSpeaking is called.
     */
    private boolean ttsEnabled;
    /**
     * Sent to the engine as "ttsplay=true" or "ttsplay=false" on each startSpeaking call.
     */
    private boolean ttsPlay = true;   // 是否自动播放

    private PASynthesizer(Context context) {
        cacheDir = FileUtil.getTempDir(context);
        ttsEngine = new SpeechSynthesizer(context, null);
        PALogUtil.w(TAG, "---PASynthesizer---create--new");
    }

    /**
     * The Context is used only on the first call, or on the first call after destroy has cleared
     * instance; later calls return the existing object and ignore their argument.
     */
    public static synchronized PASynthesizer createSynthesizer(Context context) {
        if (instance == null) {
            instance = new PASynthesizer(context);
        }
        return instance;
    }

    /**
     * Defaults that are sent verbatim as strings, the voice id in the init string and the rest in
     * the setParamEx string, until setParams replaces them.
     */
    private String voiceId = "65040";
    private String speed = "0";
    private String volume = "0";
    private String pitch = "0";
    private String ramValue = "0";
    private String rdnValue = "0";
    private String regValue = "0";
    /**
     * Holds the path last reported by onBufferCompleted; destroy clears it.
     */
    String bufferResult = "";
    /**
     * A non-empty value makes the init string carry an output directory and makes
     * onBufferCompleted copy the buffer file here before reporting.
     */
    String outputPath = "";
    String sessionId = "";
    /**
     * Together with errorCode, recorded for the upload task that onCompleted starts.
     */
    long startTime = 0l;
    int errorCode = 0;


    /**
     * Also has side effects: it sets appId, env, logRecordUrl and ttsEnabled, which startSpeaking
     * checks right after this call and onCompleted uploads.
     */
    private String buildInitParams() {
        StringBuilder builder = new StringBuilder();
        appId = AesCrypto.decrypt(LoginSDK.getAPPID(), "EXPORT_KEY_00000");
        String tempUrl = AesCrypto.decrypt(LoginSDK.getEngineUrl(), "EXPORT_KEY_00000");
        env = AesCrypto.decrypt(LoginSDK.getENV(), "EXPORT_KEY_00000");
        logRecordUrl = AesCrypto.decrypt(LoginSDK.getLogRecordUrl(), "EXPORT_KEY_00000");
        String uapsUrl = AesCrypto.decrypt(LoginSDK.getUapsUrl(), "EXPORT_KEY_00000");
        String uapsToken = AesCrypto.decrypt(LoginSDK.getUapsTokenTts(), "EXPORT_KEY_00000");
        ttsEnabled = LoginSDK.getFunctionTTS();

        // URL priority: a proxy set with the "proxy" key wins, then a non-empty UAPS URL, and
        // otherwise the decrypted engine URL.
        if (!TextUtils.isEmpty(proxyUrl)) {
            tempUrl = proxyUrl;
        } else if (!TextUtils.isEmpty(uapsUrl)) {
            tempUrl = uapsUrl;
        }
        // Builds a comma-separated string such as
        // extend_params={"params":"ability=ab_tts,token=T,sceneid=S"},appid=A,url=U,...,vid=65040,
        // and leaves a trailing comma.
        builder.append("extend_params={")
                .append("\"params\":")
                .append("\"").append("ability=ab_tts,token=").append(uapsToken).append(",")
                .append("sceneid=").append(sceneId).append("\"},")
                .append("appid=").append(appId).append(",")
                .append("url=").append(tempUrl).append(",")
                .append("engine_type=").append("cloud,")
                .append("svc=").append("tts,")
                .append("aue=").append("raw,")
                .append("auf=").append("4,")
                .append("uid=").append(uid).append(",")
                .append("vid=").append(voiceId).append(",");

        // The value added is the cache directory from the constructor, not outputPath itself;
        // outputPath only decides whether it is added.
        if (!TextUtils.isEmpty(outputPath)) {
            builder.append("output=").append(cacheDir).append(",");
        }

        return builder.toString();
    }

    /**
     * Keys must match exactly, including the trailing '=' on most of them (for example "spd=" and
     * not "spd"); only "proxy" and "TTS_PLAY_MODEL" have none.
     */
    @Override
    public boolean setParams(String key, String values) {
        boolean result = true;
        PALogUtil.w(TAG, "---setParams---key:" + key + "--values:" + values);
        switch (key) {
            case "spd=":
                speed = values;
                break;
            case "vol=":
                volume = values;
                break;
            case "pit=":
                pitch = values;
                break;
            case "ram=":
                ramValue = values;
                break;
            case "reg=":
                regValue = values;
                break;
            case "rdn=":
                rdnValue = values;
                break;
            case "output=":
                outputPath = values;
                break;
            case "sceneid=":
                // A null or empty scene falls back to "default", so the init and session strings
                // never carry an empty sceneid.
                if (values == null || values.equals("")) {
                    values = "default";
                }
                sceneId = values;
                break;
            case "uid=":
                uid = values;
                break;
            case "vid=":
                voiceId = values;
                break;
            case "proxy":
                proxyUrl = values;
                break;
            case "TTS_PLAY_MODEL":
                // 设置自动合成播放是否开通
                if (!TextUtils.isEmpty(values)) {
                    ttsPlay = values != null && Boolean.valueOf(values);
                }
                break;
            // Unknown keys change nothing, and the method returns false.
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public int startSpeaking(String text, PASynthesizerListener listener) {
        this.speakListener = listener;
        PALogUtil.w(TAG, "---startSpeaking---text:" + text);

        int result = -1;
        if (ttsEngine == null) {
            PALogUtil.e(TAG, "---startSpeaking---mTts is null");
            return result;
        }
        String initParam = buildInitParams();
        // 日志中隐藏token
        String maskedParam = initParam.replaceAll("token=[^,\"]*", "token=***");
        PALogUtil.w(TAG, "---startSpeaking---initParam:" + maskedParam);
        // Checked after buildInitParams because that call is what fills appId.
        if (appId == null || appId.equals("")) {
            result = 41001;
            PALogUtil.e(TAG, "---startSpeaking config empty");
            if (listener != null) {
                listener.onCompleted(new PASpeechSDKError(41001, "后台配置为空"));
            }
            return result;
        }

        PALogUtil.d(TAG, "---startSpeaking---TTS_function=" + ttsEnabled);
        if (ttsEnabled) {
            // A helper session is opened with only the scene id; its return value is used only in
            // the log line below.
            SessionHelper helper = new SessionHelper();
            String sceneIdParam = "sceneid=" + sceneId;
            String session;
            session = helper.initSession(sceneIdParam, null);

            ttsEngine.setNewParams(initParam);
            // With the defaults this gives "spd=0,vol=0,pit=0,ram=0,reg=0,rdn=0".
            String exParams = "spd=" + speed + "," +
                    "vol=" + volume + "," +
                    "pit=" + pitch + "," +
                    "ram=" + ramValue + "," +
                    "reg=" + regValue + "," +
                    "rdn=" + rdnValue;
            ttsEngine.setParamEx(exParams);
            ttsEngine.setParameter("params", "ttsplay=" + ttsPlay);

            if (PALogUtil.getDebugFlag()) {
                PALogUtil.w(TAG, "---startSpeaking---initParam：" + maskedParam + "--exParams：" + exParams);
            }

            this.text = text;
            // synthesizerListener, not the caller's listener, is passed to the engine, so every
            // callback first goes through the relay logic here.
            result = ttsEngine.startSpeaking(text, synthesizerListener);

            PALogUtil.w(TAG, "---startSpeaking---session=" + session + "---param=" + sceneIdParam);
            // 记录
            startTime = System.currentTimeMillis();
            sessionId = "";
            errorCode = 0;
        } else {
            // The caller's listener gets onPreError with 40001, and onCompleted is never called
            // here, unlike the empty-config path.
            result = 40001;
            PALogUtil.e(TAG, "---startSpeaking---未开通此功能");
            if (listener != null) {
                listener.onPreError(result);
            }
        }
        PALogUtil.d(TAG, "---startSpeaking---err:" + result);
        return result;
    }

    @Override
    public boolean isSpeaking() {
        boolean result = false;
        if (ttsEngine != null) {
            result = ttsEngine.isSpeaking();
            PALogUtil.w(TAG, "---isSpeaking---" + result);
        }
        return result;
    }

    @Override
    public void pauseSpeaking() {
        PALogUtil.w(TAG, "---pauseSpeaking");
        if (ttsEngine != null) {
            ttsEngine.pauseSpeaking();
        }
    }

    @Override
    public void resumeSpeaking() {
        PALogUtil.w(TAG, "---resumeSpeaking");
        if (ttsEngine != null) {
            ttsEngine.resumeSpeaking();
        }
    }

    @Override
    public void stopSpeaking() {
        PALogUtil.w(TAG, "---stopSpeaking");
        if (ttsEngine == null) {
            PALogUtil.e(TAG, "---stopSpeaking---mTts is empty");
            return;
        }
        ttsEngine.stopSpeaking();
    }

    /**
     * instance is cleared only when the engine reports a successful destroy; otherwise the next
     * createSynthesizer returns this same object.
     */
    @Override
    public void destroy() {
        PALogUtil.w(TAG, "---destroy");
        boolean result = true;
        if (ttsEngine != null) {
            result = ttsEngine.destroy();
        }
        if (result) {
            instance = null;
        }
        // Drops pending buffer-completed and session-id messages, so a listener does not receive
        // them after destroy.
        handler.removeCallbacksAndMessages(null);
        bufferResult = "";
        outputPath = "";
    }

    @Override
    public void setSessionListener(TTSSessionListener listener) {
        PALogUtil.w(TAG, "---setSessionListener---");
        this.sessionListener = listener;
    }

    /**
     * Relay between the engine and the caller: most callbacks are forwarded on the engine's
     * thread, and a few also update the run state that the upload task reads.
     */
    private final SynthesizerListener synthesizerListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            PALogUtil.w(TAG, "---SynthesizerListener---onSpeakBegin");
            if (speakListener != null) {
                speakListener.onSpeakBegin();
            }
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            PALogUtil.i(TAG, "---SynthesizerListener---onBufferProgress--percent:" + percent
                    + "--beginPos:" + beginPos + "--endPos:" + endPos + "--info:" + info);
            // 合成进度
            if (speakListener != null) {
                speakListener.onBufferProgress(percent, beginPos, endPos,
                        info);
            }
        }

        @Override
        public void onSpeakPaused() {
            PALogUtil.w(TAG, "---SynthesizerListener---onSpeakPaused");
            if (speakListener != null) {
                speakListener.onSpeakPaused();
            }
        }

        @Override
        public void onSpeakResumed() {
            PALogUtil.w(TAG, "---SynthesizerListener---onSpeakResumed");
            if (speakListener != null) {
                speakListener.onSpeakResumed();
            }
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            PALogUtil.d(TAG, "---SynthesizerListener---onSpeakProgress--percent:" + percent
                    + "--beginPos:" + beginPos + "--endPos:" + endPos);
            // 播放进度
            if (speakListener != null) {
                speakListener.onSpeakProgress(percent, beginPos, endPos);
            }
        }

        @Override
        public void onCompleted(SpeechError speechError) {
            PALogUtil.w(TAG, "---SynthesizerListener---onCompleted--speechError:" + speechError);
            if (speakListener != null) {
                speakListener.onCompleted(speechError);
            }

            // Set after the caller has been notified, so the upload reports 0 on success and the
            // engine's code on failure; it also overwrites any code stored by onPreError.
            if (speechError != null) {
                errorCode = speechError.getErrorCode();
            } else {
                errorCode = 0;
            }

            // Each completion starts a new, unmanaged thread, so uploads run off the engine
            // callback thread.
            TtsUploadTask uploadTask = new TtsUploadTask(logRecordUrl, appId, env, text, errorCode, startTime,
                    sceneId, uid);
            Thread thread = new Thread(uploadTask);
            thread.start();
        }

        // Completion is always reported through the handler (message 10001), so
        // speakListener.onBufferCompleted runs on the main thread.
        @Override
        public void onBufferCompleted(String path, final int code) {
            PALogUtil.w(TAG, "---SynthesizerListener---onBufferCompleted--s:" + path + "--i:" + code);
            bufferResult = path;
            // With an output path set, the buffer file is copied on a background thread, and the
            // copy task's result string is what the listener receives.
            if(outputPath != null && !outputPath.equals("")){
                TTSGetFileTask fileTask = new TTSGetFileTask();
                fileTask.setSourceFilePath(bufferResult);
                fileTask.setListener(new TTSGetFileTask.TTSGetFileListener() {
                    @Override
                    public void onFinish(String result) {
                        // The engine's code is kept with the copy result, so the listener gets the
                        // original synthesis status.
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result",result);
                        bundle.putInt("int",code);
                        msg.setData(bundle);
                        msg.what = 10001;
                        handler.sendMessage(msg);
                    }
                });
                fileTask.setOutFilePath(outputPath);
                Thread thread = new Thread(fileTask);
                thread.start();
            }else{
                // 合成结束
                if (speakListener != null) {
                    // In this branch outputPath is null or empty, so filePath stays "" and the
                    // listener receives an empty path.
                    String filePath = "";
                    if(outputPath != null && !outputPath.equals("")){
                        filePath = outputPath;
                    }
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("result",filePath);
                    bundle.putInt("int",code);
                    msg.setData(bundle);
                    msg.what = 10001;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            PALogUtil.w(TAG, "---SynthesizerListener---onEvent--i:" + eventType
                    + "--i1:" + arg1 + "--i2" + arg2 + "--bundle:" + obj);

            if (speakListener != null) {
                speakListener.onEvent(eventType, arg1, arg2, obj);
            }
        }

        @Override
        public void onPreError(int errorCode) {
            PALogUtil.w(TAG, "---SynthesizerListener---onPreError--errorCode:" + errorCode);
            // The inner parameter shadows the field, so the outer reference is needed to store it
            // for the upload.
            PASynthesizer.this.errorCode = errorCode;
            if (speakListener != null) {
                speakListener.onPreError(errorCode);
            }
        }

        @Override
        public void onSessionID(String sid) {
            PALogUtil.w(TAG, "---SynthesizerListener---onSessionID:" + sid);
            // Stored even when no session listener is set, and cleared again by the next
            // startSpeaking.
            sessionId = sid;
            // Posted as message 10002 so onSessionId runs on the main thread.
            if (sessionListener != null) {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("sid", sid);
                msg.setData(bundle);
                msg.what = 10002;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onBufferData(byte[] data) {
            PALogUtil.w(TAG, "---SynthesizerListener---onBufferData.len:" + data.length);
            if (bufferDataListener != null) {
                bufferDataListener.onBufferData(data);
            }
        }
    };

    /**
     * Bound to the main looper, so the callbacks it dispatches run on the UI thread whatever
     * thread the engine or the copy task used. It reads the listener fields at delivery time, so a
     * listener replaced in between gets the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 10001:
                    // 合成结束
                    String result = bundle.getString("result");
                    int code = bundle.getInt("int");
                    if (speakListener != null) {
                        speakListener.onBufferCompleted(result, code);
                    }
                    break;
                case 10002:
                    String sid = bundle.getString("sid");
                    if (sessionListener != null) {
                        sessionListener.onSessionId(sid);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Unknown type strings are ignored; a listener that does not implement the interface matching
     * its type fails the cast with a ClassCastException.
     */
    public void setExListener(String type, ExBaseListener listener) {
        PALogUtil.w(TAG, "---setExListener---type:" + type);
        switch (type) {
            case "sessionlistener":
                sessionListener = (TTSSessionListener) listener;
                break;
            case "datalistener":
                bufferDataListener = (TTSBufferDataListener) listener;
                break;
        }
    }
}
