/*
 * Wraps a speech recognition engine as a single shared object that runs three kinds of session:
 * microphone capture, audio pushed by the caller, and an audio file read from disk. Each public
 * start call builds a parameter string from login-supplied configuration plus values stored by
 * setParams, checks state in checkStart, then posts a numbered message to ASRDefaultHandler, which
 * drives the engine on a background HandlerThread. Engine callbacks land in recognizerListener,
 * which edits results and, on the final one, starts an audio and log upload. recognizerListener
 * forwards every event as a 20000-series message to uiHandler, which calls the user's listeners on
 * the main looper. The listening flag is set when a session is queued and cleared on the final
 * result, an error, cancel or destroy, so a start call must come before writeAudio or the stop
 * calls.
 */
package pingan.speech.asr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.aipsdk.asr.RecognizerListener;
import com.iflytek.aipsdk.asr.RecognizerResult;
import com.iflytek.aipsdk.asr.SpeechRecognizer;
import com.iflytek.aipsdk.session.SessionHelper;
import com.iflytek.aipsdk.util.SpeechError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import pingan.speech.base.ExBaseListener;
import pingan.speech.login.LoginSDK;
import pingan.speech.util.AesCrypto;
import pingan.speech.util.AudioUploadTask;
import pingan.speech.util.FileUtil;
import pingan.speech.util.MemoryUtil;
import pingan.speech.util.PALogUtil;
import pingan.speech.util.ReadFile;
import pingan.speech.util.UploadListener;

public class PARecognizer implements PARecognizerInterface {

    static final String TAG = "PARecognizer";

    /**
     * Engine object kept static so ASRDefaultHandler reaches it as PARecognizer.recognizer; the
     * destroy message sets it to null and checkStart creates a new one on the next start.
     */
    private static SpeechRecognizer recognizer;// 语音识别对象

    /**
     * Singleton returned by createRecognizer; the destroy message resets it to null, so a later
     * createRecognizer builds a fresh object.
     */
    private static PARecognizer instance;

    private PARecognizerListener listener;// 语音识别回调

    private SessionListener sessionListener;// 语音识别会话回调

    private ASRDefaultHandler handler;

    private final Context context;

    /**
     * Time of the last successfully queued session, written under lock; checkStart rejects any
     * start less than 1200 ms after it.
     */
    private static long lastStartTime = 0;

    /**
     * Copied from LoginSDK on every buildInitParam call, so it reflects configuration at the
     * latest start; false makes checkStart return 40000.
     */
    private boolean functionAsr;

    public static final int INIT_ENGINE = 10000;

    String logRecordUrl,env,appId,cacheDir;

    String sceneId = "default";// 用户传进来的录音场景

    String userId = "";// 用户传进来的用户号

    /**
     * End-of-speech timeout in milliseconds as text; the constructor seeds it from the login value
     * in seconds, and setParams with "eos=" overrides it.
     */
    private String eosTimeout;// 用户传进来的断句时间

    /**
     * Empty by default, which puts "bos=" with no value into the parameter string.
     */
    private String bosTimeout = "";// 用户传进来的前端超时

    private String vadResult = "";// 用户传进来的vad端点检测信息

    private String handleTime = "5"; // 用户传进来的结果判停时间

    /**
     * Passed to AudioUploadTask.setOutputPath when the final result of a session arrives.
     */
    String outputSetting = ""; // 音频输出路径设置

    /**
     * Guards writes to listening, lastStartTime, sceneId, removePunctuation and uploadFileFormat,
     * and the upload block run on the final result.
     */
    final Object lock = new Object();

    private boolean listening = false;

    public static final int ONTIMEOUT = 20003;

    boolean removePunctuation = false;// 是否需要屏蔽标点符号，默认false

    /**
     * Stored lower-cased; only "wav" changes the uploaded file name from sessionId.aac to
     * sessionId.wav.
     */
    String uploadFileFormat = "";// pcm汇聚格式，上传到日志服务器的音频格式，可以指定wav,默认不传为aac

    /**
     * Set only through setParams with "aue="; while it is empty, buildInitParam picks the format
     * from available memory.
     */
    private String audioFormat;// 语音数据编码格式，“speex-wb”或“raw”，为空时按可用内存选择

    /**
     * Threshold in bytes; the default 100 MiB equals 104857600 bytes, and the AVAIL_MEMORY key
     * sets it in MiB.
     */
    private long availMemory = 100 * 1024 * 1024;// 设置最低可用内存

    private String timeOut = "10";// 设置超时时

    /**
     * When non-empty, buildInitParam uses it as the engine URL ahead of any configured address.
     */
    private String proxy = "";// 设置转接口的地址

    /**
     * Applied as audio_source only in startListening; file and stream sessions always pass -2
     * instead.
     */
    private String audioSource;// 设置音频源

    /**
     * 底层返回的数据经过处理后，调用此函数返回给用户
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()){
        // Runs on the main looper, so every user callback arrives on the UI thread; each 200xx
        // code maps to exactly one listener call, and messages are ignored while no listener is
        // set.
        @Override
        public void handleMessage(final Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 20001: // ONBEGIN
                    PALogUtil.w(TAG, "get ui ONBEGIN");
                    if (listener != null) {
                        listener.onBeginOfSpeech();
                    }
                    break;
                case 20002: // ONEND
                    PALogUtil.w(TAG, "get ui ONEND");
                    if (listener != null) {
                        listener.onEndOfSpeech();
                    }
                    break;
                case 20000: // ONRESULT
                    PALogUtil.w(TAG, "get ui ONRESULT");
                    String result = bundle.getString("result");
                    boolean isLast = bundle.getBoolean("isLast");
                    // Clearing the flag on the final result is what lets checkStart accept the
                    // next session instead of returning 40011.
                    if (isLast) {
                        synchronized (lock) {
                            listening = false;
                        }
                    }
                    if (listener != null) {
                        listener.onResult(result, isLast);
                    }
                    break;
                // The output file path is delivered through onResult with isLast false, so the
                // user cannot tell it from a partial result by the flag alone.
                case 20006: // ONOUTPUTFILE
                    PALogUtil.w(TAG, "get ui ONOUTPUTFILE");
                    String filepath = bundle.getString("filepath");
                    if (listener != null) {
                        listener.onResult(filepath, false);
                    }
                    break;
                case 20005: // ONVOLUME
                    int vol = bundle.getInt("vol");
                    if (listener != null) {
                        listener.onVolumeChanged(vol);
                    }
                    PALogUtil.d(TAG, "---get ui vol:" + vol);
                    break;
                case 20004: // ONERROR
                    PALogUtil.e(TAG, "get ui ONERROR");
                    final int errCode = bundle.getInt("errCode");
                    String errDes = bundle.getString("errDes");
                    // An error ends the session as far as this object is concerned, so a new start
                    // is allowed right away.
                    synchronized (lock) {
                        listening = false;
                    }
                    if (listener != null) {
                        listener.onError(errCode,errDes);
                    }
                    break;
                // The session id goes to sessionListener, not to the recognition listener, and is
                // dropped when none was set.
                case 20007: // ONSESSIONID
                    PALogUtil.w(TAG, "get ui ONSESSIONID");
                    if (sessionListener != null) {
                        sessionListener.onSessionId(bundle.getString("sid"));
                    }
                    break;
                case 20008: // ONEOSEND
                    PALogUtil.w(TAG, "get ui ONEOSEND");
                    if (listener != null) {
                        listener.onEosEnd();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Private so that createRecognizer controls creation; it creates the engine and starts the
     * background thread whose looper backs ASRDefaultHandler.
     */
    private PARecognizer(Context context) {
        this.context = context;
        recognizer = SpeechRecognizer.createRecognizer(context, null);
        HandlerThread thread = new HandlerThread("ASRDefaultThread");
        thread.start();
        handler = new ASRDefaultHandler(this, thread.getLooper());
        //解密
        String eos = LoginSDK.getEosValue();
        String newEos = AesCrypto.decrypt(eos,"EXPORT_KEY_00000");
        // A null or empty decrypted value falls back to 300000 ms; otherwise the value is whole
        // seconds, so "5" becomes 5 * 1000 = "5000".
        if(newEos==null|| newEos.equals("")){
            eosTimeout = "300000";
        }else{
            eosTimeout = Integer.valueOf(newEos) * 1000 + "";
        }

        // Temp directory handed to the engine as output= and used by the upload as both the source
        // .pcm location and the target file location.
        cacheDir = FileUtil.getTempDir(context);
        PALogUtil.w(TAG, "PARecognizer---create---new");
    }

    /**
     * Logs the caller's line and posts 20004 to uiHandler, so listener.onError runs on the main
     * thread and listening is cleared there.
     */
    final void reportError(int errCode, String errString, int line) {
        PALogUtil.e(TAG, "errCode:" + errCode + ",errorMsg:"+errString+",from:"+line);
        Message msg = Message.obtain();
        msg.what = 20004;
        Bundle bundle = new Bundle();
        bundle.putInt("errCode", errCode);
        bundle.putString("errDes", errString);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    /**
     * 获取识别对象的单例。
     * 
     * @param context
     *            上下文
     * @return PARecognizer 语音识别对象
     */
    public synchronized static PARecognizer createRecognizer(Context context) {

        PALogUtil.w(TAG, "---createRecognizer---");

        // The context is used only on the first call; later calls return the existing object
        // unchanged.
        if (null == instance) {
            instance = new PARecognizer(context);
        }

        return instance;
    }

    /**
     * Returns null before the first createRecognizer call and after the destroy message has been
     * processed.
     */
    public static PARecognizer getPARecognizer() {
        return instance;
    }

    /**
     * Decrypts the login configuration on each call and stores appId, env and logRecordUrl in
     * fields that checkStart and the upload read later, so it must run before checkStart.
     */
    private String buildInitParam() {


        StringBuilder params = new StringBuilder();
        //解密
        String appIdd = LoginSDK.getAPPID();
        appId = AesCrypto.decrypt(appIdd,"EXPORT_KEY_00000");

        String engineUrlAse = LoginSDK.getEngineUrl();
        String engineUrl = AesCrypto.decrypt(engineUrlAse,"EXPORT_KEY_00000");

        String envAse = LoginSDK.getENV();
        env = AesCrypto.decrypt(envAse,"EXPORT_KEY_00000");

        String logRecordUrlAse = LoginSDK.getLogRecordUrl();
        logRecordUrl = AesCrypto.decrypt(logRecordUrlAse,"EXPORT_KEY_00000");

        String uapsUrlAse = LoginSDK.getUapsUrl();
        String uapsUrl = AesCrypto.decrypt(uapsUrlAse,"EXPORT_KEY_00000");

        String uapsTokenTas = LoginSDK.getUapsTokenAsr();
        String uapsTokenAsr = AesCrypto.decrypt(uapsTokenTas,"EXPORT_KEY_00000");

        // 如果岗位开通了语音识别岗位才下发ASR开关为true
        functionAsr = LoginSDK.getFunctionASR();

        // 设置了中转代理地址，优先使用中转代理
        if (!TextUtils.isEmpty(proxy)) {
            engineUrl = proxy;
        } else if (!TextUtils.isEmpty(uapsUrl)) {
            engineUrl = uapsUrl;
        }

        // 语音数据编码格式aue=raw speex-wb auto
        String finalAudioFormat;
        // Without an explicit format, low memory picks raw: with 80 MiB free and the default 100
        // MiB threshold, 80 < 100 gives "raw", otherwise "speex-wb".
        if (!TextUtils.isEmpty(audioFormat)) {
            finalAudioFormat = audioFormat;
        } else {
            if (MemoryUtil.getAvailableMemory(context) < availMemory || MemoryUtil.isLowMemory(context)) {
                finalAudioFormat = "raw";
            } else {
                finalAudioFormat = "speex-wb";
            }
        }

        // Builds an extend_params JSON value with its own comma list, followed by comma-separated
        // key=value pairs; fileRecognizer later edits the first "eos=" and "bos=" segments by text
        // search, so each must stay followed by a comma.
        params.append("extend_params={\"params\":\"").append("ability=").append("ab_asr").append(",")
                .append("token=").append(uapsTokenAsr).append(",")
                .append("bos=").append(bosTimeout).append(",")
                .append("eos=").append(eosTimeout).append(",")
                .append("sceneid=").append(sceneId).append("\"}")
                .append(",").append("appid=").append(appId)
                .append(",").append("url=").append(engineUrl)
                .append(",").append("aue=").append(finalAudioFormat)
                .append(",").append("time_out=").append(timeOut)
                .append(",").append("svc=iat,auf=audio/L16;rate=16000,type=1").append(",")
                .append("uid=").append(userId)
                .append(",").append("handle_time=").append(handleTime)
                .append(",").append("iat_time_out=300,res=1,mi=160,").append("output=").append(cacheDir);

        // vad_res is added only when the caller has set a value, so the engine otherwise gets no
        // such key.
        if (!TextUtils.isEmpty(vadResult)) {
            params.append(",").append("vad_res=").append(vadResult);
        }
        params.append(",");

        return params.toString();
    }

    /**
     * Returns 0 when a session may start, 41001 for empty configuration, 40000 when recognition is
     * not enabled, 40010 for a start within 1200 ms of the previous one, or 40011 while a session
     * is active; only 41001 and 40000 are also reported to the listener.
     */
    private int checkStart(boolean isFunctionASROn) {
        int result = 0;
        // The destroy message sets the engine to null, so it is rebuilt here before the session
        // starts.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createRecognizer(context, null);
        }
        // The same for the handler thread, which destroy quits.
        if (!handler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("ASRDefaultThread");
            thread.start();
            handler = new ASRDefaultHandler(this, thread.getLooper());
        }

        // An empty appId is checked first, so missing configuration wins over every other reason.
        if (TextUtils.isEmpty(appId)) {
            result = 41001;
            if (listener != null) {
                reportError(result, "\u521d\u59cb\u5316\u9519\u8bef\uff0c\u540e\u53f0\u914d\u7f6e\u4e3a\u7a7a",PALogUtil.getThisLine());
            }
            PALogUtil.e(TAG, "---checkStart---error end:config empty ");
            return result;
        }

        if (!isFunctionASROn) {
            result = 40000;
            if(listener != null){
                reportError(result, "\u672a\u5f00\u901a\u8bed\u97f3\u8bc6\u522b\u529f\u80fd", PALogUtil.getThisLine());
            }
        }else if(System.currentTimeMillis() - lastStartTime < 1200) {
            result = 40010;
        } else if (listening) {
            result = 40011;
        }
        PALogUtil.w(TAG, "---checkStart---end:" + result);
        return result;
    }

    @Override
    public int startListening(PARecognizerListener listener) {
        PALogUtil.w(TAG, "---startListening---begin");
        this.listener = listener;
        String param = buildInitParam();
        // The token value is masked before logging, since the parameter string carries it in
        // clear.
        PALogUtil.w(TAG, "---startListening---initParam:" + param.replaceAll("token=[^,]*", "token=***"));
        int ret = checkStart(functionAsr);
        if (ret == 0) {
            // A null handler or a rejected parameter string turns the result into -33 and nothing
            // is queued.
            if (handler != null && recognizer.setParameter("param", param)) {
                recognizer.setParameter("audio_source", audioSource);
                Message msg = Message.obtain();
                msg.what = 10001;
                Bundle bundle = new Bundle();
                bundle.putString("sceneid", sceneId);
                bundle.putInt("beginType", 30000);
                bundle.putString("filepath", "");
                msg.setData(bundle);
                handler.sendMessage(msg);
                // The flag is set when the message is queued, not when the engine has started, so
                // a start failure is seen only through onError.
                synchronized (lock) {
                    lastStartTime = System.currentTimeMillis();
                    listening = true;
                }
            } else {
                ret = -33;
            }
        }

        PALogUtil.w(TAG, "---startListening---end:" + ret);
        return ret;

    }

    @Override
    public void stopListening() {
        PALogUtil.w(TAG, "---stopListening---");
        if (handler != null && recognizer != null) {
            handler.obtainMessage(10003).sendToTarget();
        }
    }

    @Override
    public boolean isListening() {
        // Reports the flag, which spans from queueing a session to its final result, error, cancel
        // or destroy, not whether the engine is capturing audio.
        PALogUtil.w(TAG, "---isListening---" + listening);
        return listening;
    }

    @Override
    public int fileRecognizer(String filepath, PARecognizerListener listener) {
        PALogUtil.w(TAG, "---fileRecognizer---begin filepath="+filepath);
        this.listener = listener;
        String param = buildInitParam();
        PALogUtil.w(TAG, "---fileRecognizer---initParam:" + param.replaceAll("token=[^,]*", "token=***"));
        int ret = checkStart(functionAsr);
        if (ret == 0) {
            StringBuilder sb = new StringBuilder(param);
            int start = param.indexOf("eos=");
            if (start != -1) {
                // Replaces a segment such as "eos=300000," with "eos=," so the engine gets an
                // empty end-of-speech timeout; param is refreshed after the edit, so the next
                // search's indices match sb.
                sb = sb.replace(start, param.indexOf(",", start) + 1, "eos=,");
                param = sb.toString();
            }
            start = param.indexOf("bos=");
            if (start != -1) {
                // Same edit for bos; with the default empty value the segment is already "bos=,"
                // and stays the same.
                sb = sb.replace(start, param.indexOf(",", start) + 1, "bos=,");
                param = sb.toString();
            }
            if (handler != null && recognizer.setParameter("param", param)
                    && recognizer.setParameter("audio_source", -2 + ""))// 音频流识别
            {
                Message msg = Message.obtain();
                msg.what = 10001;
                Bundle bundle = new Bundle();
                bundle.putString("sceneid", sceneId);
                bundle.putInt("beginType", 30002);
                bundle.putString("filepath", filepath);
                msg.setData(bundle);
                handler.sendMessage(msg);
                synchronized (lock) {
                    lastStartTime = System.currentTimeMillis();
                    listening = true;
                }
            } else {
                ret = -33;
            }
        }

        PALogUtil.w(TAG, "---fileRecognizer---end:" + ret);
        return ret;
    }

    @Override
    public int writeAudio(byte[] buffer, int offset, int length) {

        int ret = 0;
        if (handler != null && listening) {
            Message msg = Message.obtain();
            msg.what = 10002;
            Bundle bundle = new Bundle();
            // Copies only the slice, so the caller may reuse its buffer; offset 100 with length
            // 3200 copies bytes 100 to 3299.
            bundle.putByteArray("audioData", Arrays.copyOfRange(buffer, offset, offset + length));
            bundle.putInt("length", length);
            bundle.putInt("offset", offset);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            ret = -1;
        }

        return ret;
    }

    @Override
    public int prepareWriteAudio(PARecognizerListener listener) {
        PALogUtil.w(TAG, "---prepareWriteAudio---begin");
        this.listener = listener;
        String param = buildInitParam();
        PALogUtil.w(TAG, "---prepareWriteAudio---initParam:" + param.replaceAll("token=[^,]*", "token=***"));
        int ret = checkStart(functionAsr);
        if (ret == 0) {
            if (handler != null && recognizer.setParameter("param", param)
                    && recognizer.setParameter("audio_source", -2 + ""))// 音频流识别
            {
                Message msg = Message.obtain();
                msg.what = 10001;
                Bundle bundle = new Bundle();
                bundle.putString("sceneid", sceneId);
                bundle.putInt("beginType", 30001);
                bundle.putString("filepath", "");
                msg.setData(bundle);
                handler.sendMessage(msg);
                synchronized (lock) {
                    lastStartTime = System.currentTimeMillis();
                    listening = true;
                }
            } else {
                ret = -33;
            }
        }
        PALogUtil.w(TAG, "---prepareWriteAudio---end:" + ret);
        return ret;
    }

    @Override
    public void stopWriteAudio() {
        PALogUtil.w(TAG, "---stopWriteAudio---");
        if (handler != null && recognizer != null) {
            handler.obtainMessage(10003).sendToTarget();
        }
    }

    @Override
    public void cancel() {
        PALogUtil.w(TAG, "---cancel---");
        if (handler != null && recognizer != null) {
            handler.obtainMessage(10005).sendToTarget();
        }
        synchronized (lock) {
            listening = false;
        }
    }

    @Override
    public void destroy() {
        PALogUtil.w(TAG, "---destroy---");
        if (handler != null) {
            handler.obtainMessage(10004).sendToTarget();
        }
        uiHandler.removeCallbacksAndMessages(null);
        synchronized (lock) {
            listening = false;
        }
    }

    @Override
    public boolean setParams(String key, String value) {
        PALogUtil.w(TAG, "---setParams---key:" + key + "--value:" + value);
        switch (key) {
            case "eos=":
                // Seconds become milliseconds: "1.5" gives 1500; an unparsable value leaves
                // timeout at 0 and stores "0"; an empty value or "0" is stored unchanged.
                if (!TextUtils.isEmpty(value) && !value.equals("0")) {
                    int timeout = 0;
                    try {
                        timeout = (int) (Double.valueOf(value) * 1000);
                    } catch (Exception e) {
                        PALogUtil.e(TAG, Log.getStackTraceString(e));
                    }
                    eosTimeout = timeout + "";
                } else {
                    eosTimeout = value;
                }
                break;
            case "bos=":
                if (!TextUtils.isEmpty(value) && !value.equals("0")) {
                    int timeout = 0;
                    try {
                        timeout = (int) (Double.valueOf(value) * 1000);
                    } catch (Exception e) {
                        PALogUtil.e(TAG, Log.getStackTraceString(e));
                    }
                    bosTimeout = timeout + "";
                } else {
                    bosTimeout = value;
                }
                break;
            case "vad_res=":
                vadResult = value;
                return true;
            case "handle_time=":
                handleTime = value;
                return true;
            case "output=":
                outputSetting = value;
                return true;
            case "sceneid=":
                // An empty scene id falls back to "default", matching the field's initial value.
                if (TextUtils.isEmpty(value)) {
                    value = "default";
                }
                synchronized (lock) {
                    sceneId = value;
                }
                break;
            case "uid=":
                userId = value;
                return true;
            case "REMOVE_PUNCTUATION":
                synchronized (lock) {
                    removePunctuation = "true".equalsIgnoreCase(value);
                }
                break;
            case "UPLOAD_FILE_FORMAT":
                if (!TextUtils.isEmpty(value)) {
                    synchronized (lock) {
                        uploadFileFormat = value.toLowerCase();
                    }
                }
                break;
            case "aue=":
                // Only "false", in any case, selects raw; any other value, including empty,
                // selects speex-wb, and once set the memory-based choice is no longer used.
                if (!TextUtils.isEmpty(value) && "false".equalsIgnoreCase(value)) {
                    audioFormat = "raw";
                } else {
                    audioFormat = "speex-wb";
                }
                break;
            case "AVAIL_MEMORY":
                try {
                    // The value is in MiB: "200" gives 200 * 1024 * 1024 = 209715200 bytes;
                    // anything unparsable restores 100 MiB.
                    availMemory = Long.valueOf(value) * 1024 * 1024;
                } catch (Exception e) {
                    availMemory = 100 * 1024 * 1024;
                }
                break;
            case "time_out=":
                timeOut = value;
                return true;
            case "proxy":
                proxy = value;
                return true;
            case "AUDIO_SOURCE":
                audioSource = value;
                return true;
            default:
                return false;
        }
        return true;
    }

    public void setSessionListener(SessionListener listener) {
        PALogUtil.w(TAG, "---setSessionListener---");
        sessionListener = listener;
    }

    /**
     * Only the "sessionlistener" key is handled, and the cast throws ClassCastException if the
     * listener does not implement SessionListener.
     */
    public void setExListener(String key, ExBaseListener listener) {
        PALogUtil.w(TAG, "---setExListener---type:" + key);
        switch (key) {
            case "sessionlistener":
                sessionListener = (SessionListener) listener;
                break;
            default:
        }
    }

    /**
     * Processes session commands one at a time on the background looper; the fields below carry
     * state from one message to the next within a session.
     */
    static class ASRDefaultHandler extends android.os.Handler {
        private SessionHelper sessionHelper = null;

        final PARecognizer recognizer;

        final WeakReference<PARecognizer> recognizerRef;

        /**
         * True only for a stream session whose engine start succeeded; it gates the 10002 write
         * path and is cleared by end, cancel and destroy.
         */
        boolean audioStarted = false;

        ReadFile fileReader;

        /**
         * Number of cached bytes not yet written to the engine, kept in step with tempByteList.
         */
        int tempLen;

        /**
         * beginType of the latest session: 30000 microphone, 30001 stream, 30002 file.
         */
        int sessionType;

        /**
         * Holds leftover pieces shorter than 5120 bytes until more audio arrives or the session
         * ends.
         */
        final List<byte[]> tempByteList;

        ASRDefaultHandler(PARecognizer instance, Looper looper) {
            super(looper);
            this.recognizerRef = new WeakReference<>(instance);
            recognizer = recognizerRef.get();
            tempByteList = new ArrayList<>();
        }

        /** Writes the cached bytes shorter than a block to the engine and empties the cache. */
        private void writeCachedAudio() {
            if (tempByteList != null && !tempByteList.isEmpty()) {
                byte[] temp = FileUtil.concatBytes(tempByteList);
                PARecognizer.recognizer.writeAudio(temp, 0, tempLen);
                PALogUtil.d(TAG, "end writeAudio---mIat---tempLen:" + tempLen);
                tempByteList.clear();
                tempLen = 0;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Without the owning object there is no uiHandler to report through, so every message
            // is ignored.
            if (recognizer == null) return;
            switch (msg.what) {
                case 10001: // 新建识别会话
                    PALogUtil.w(TAG, "get msg NEW_SESSION");
                    Bundle bundle = msg.getData();

                    String sceneId = bundle.getString("sceneid");

                    sessionType = bundle.getInt("beginType");

                    String filepath = bundle.getString("filepath");

                    // Each new session gets a new SessionHelper initialised with the scene id
                    // carried in the message.
                    sessionHelper = new SessionHelper();
                    String session = sessionHelper.initSession("sceneid=" + sceneId, null);

                    if (PARecognizer.recognizer != null) {

                        switch (sessionType) {
                            // Microphone mode: the engine captures audio itself, and the begin
                            // event comes later from its onBeginOfSpeech callback.
                            case 30000: // 麦克风识别
                                int r = PARecognizer.recognizer.startListening(recognizerListener);
                                if (r != 0) {
                                    recognizer.reportError(r, "\u542f\u52a8\u5931\u8d25", PALogUtil.getThisLine());
                                }
                                PALogUtil.w(TAG, "start finish sessionHelper:" + (session) + ",startResult:" + r);
                                break;
                            // Stream mode sends ONBEGIN itself as soon as the engine starts, and
                            // sets audioStarted so queued chunks are accepted.
                            case 30001: // 音频流识别
                                int ret = PARecognizer.recognizer.startListening(recognizerListener);
                                if (ret == 0) {
                                    audioStarted = true;
                                    recognizer.uiHandler.obtainMessage(20001).sendToTarget();
                                } else {
                                    recognizer.reportError(ret, "\u542f\u52a8\u5931\u8d25", PALogUtil.getThisLine());
                                }
                                PALogUtil.w(TAG, "audio finish sessionHelper:" + (session) + ",startResult:" + ret);
                                break;
                            case 30002: // 文件识别
                                // File mode starts a ReadFile on its own thread; its chunks go
                                // straight to the engine, not through the 10002 batching, and a
                                // failed write cancels the reading.
                                int code = PARecognizer.recognizer.startListening(recognizerListener);
                                if (code == 0) {
                                    recognizer.uiHandler.obtainMessage(20001).sendToTarget();
                                    fileReader = new ReadFile(filepath);
                                    fileReader.setListener(new ReadFile.ReadFileListener() {

                                        @Override
                                        public void onData(byte[] data, int length) {
                                            int error = PARecognizer.recognizer.writeAudio(data, 0, length);
                                            if (error != 0) {
                                                if (fileReader != null) {
                                                    fileReader.cancel();
                                                }
                                            }
                                            PALogUtil.d(TAG, "file asr write data err:" + error);
                                        }


                                        @Override
                                        public void onError(int errCode, String errorMsg) {
                                           recognizer.reportError(errCode,errorMsg,PALogUtil.getThisLine());
                                        }

                                        // Stopping the engine when the file has been read is what
                                        // leads to the final result and the upload.
                                        @Override
                                        public void onFinish() {
                                            if (PARecognizer.recognizer != null) {
                                                PARecognizer.recognizer.stopListening();
                                            }
                                        }
                                    });
                                    new Thread(fileReader).start();
                                } else {
                                    recognizer.reportError(code, "\u542f\u52a8\u5931\u8d25", PALogUtil.getThisLine());
                                }
                                PALogUtil.w(TAG, "file finish sessionHelper:" + (session) + ",startResult:" + code);
                                break;
                            default:
                                break;
                        }
                        PALogUtil.d(TAG, "start finish");
                    } else {
                        PALogUtil.e(TAG, "start error: mIat is null");
                    }
                    break;

                // Chunks under 5120 bytes are merged with the cache and written in 5120-byte
                // blocks; for example a 2000-byte cache plus a 4000-byte chunk makes tempLen 6000,
                // and if splitBytes yields 5120 and 880 bytes, the first is written, leaving
                // tempLen 880 with the 880 bytes cached.
                case 10002: // 写入音频

                    PALogUtil.d(TAG, "get msg WRITE_AUDIO");
                    Bundle tempBundle = msg.getData();
                    byte[] data = tempBundle.getByteArray("audioData");
                    int len = tempBundle.getInt("length");

                    if (audioStarted) {

                        // 音频不够5120的，缓存起来合并在处理
                        if (len < 5120) {
                            tempLen += len;
                            if (tempByteList != null && !tempByteList.isEmpty()) {
                                tempByteList.add(data);
                                data = FileUtil.concatBytes(tempByteList);
                                tempByteList.clear();

                            }
                            // requireNonNull throws if the message carried no audioData.
                            List<byte[]> dataList = FileUtil.splitBytes(Objects.requireNonNull(data), 5120);

                            for (byte[] aData : dataList) {

                                if (aData.length < 5120) {
                                    if (tempByteList != null) {
                                        tempByteList.add(aData);
                                    }
                                } else {
                                    if (PARecognizer.recognizer != null) {
                                        PARecognizer.recognizer.writeAudio(aData, 0, 5120);
                                        tempLen -= 5120;
                                        PALogUtil.d(TAG, "wirteAudio---mIat---tempLen:" + tempLen);
                                    }
                                }
                            }

                        } else {
                            // A chunk of 5120 bytes or more is written whole, right after any
                            // cached bytes, so the order of audio is kept.
                            if (PARecognizer.recognizer != null) {
                                // The cached bytes came first, so they go first.
                                writeCachedAudio();
                                PARecognizer.recognizer.writeAudio(data, 0, len);
                                PALogUtil.d(TAG, "wirteAudio---mIat---len:" + len);
                            }
                        }
                    }

                    break;

                // Cached bytes are written before stopping, so the tail of the stream reaches the
                // engine; clearing audioStarted makes later 10002 messages be dropped.
                case 10003: // 结束识别会话
                    PALogUtil.w(TAG, "get msg END_SESSION");
                    writeCachedAudio();

                    audioStarted = false;
                    if (PARecognizer.recognizer != null) {
                        PARecognizer.recognizer.stopListening();
                    }
                    if (fileReader != null) {
                        fileReader.cancel();
                        fileReader = null;
                    }

                    break;

                // Destroys the engine and clears both static references so the next
                // createRecognizer and checkStart rebuild them; quitting the looper ends this
                // thread, which checkStart detects and replaces.
                case 10004: // 销毁识别引擎
                    PALogUtil.w(TAG, "get msg UNINIT_ASR");
                    audioStarted = false;
                    if (tempByteList != null) {
                        tempByteList.clear();
                        tempLen = 0;
                    }
                    if (PARecognizer.recognizer != null) {
                        PARecognizer.recognizer.destroy();
                        PARecognizer.recognizer = null;
                        instance = null;
                    }
                    // A file still being read stops, as it no longer has an engine to write to.
                    if (fileReader != null) {
                        fileReader.cancel();
                        fileReader = null;
                    }

                    // Drops messages still queued, such as audio chunks, since they would target a
                    // destroyed engine.
                    if (recognizer.handler != null) {
                        recognizer.handler.removeCallbacksAndMessages(null);
                    }
                    getLooper().quitSafely();

                    break;

                // Unlike the end message, cancel throws away cached bytes instead of writing them,
                // then asks the engine to cancel.
                case 10005: // 取消识别
                    PALogUtil.w(TAG, "get msg CANCEL_ASR");
                    audioStarted = false;
                    if (tempByteList != null) {
                        tempByteList.clear();
                        tempLen = 0;
                    }
                    if (PARecognizer.recognizer != null) {
                        PARecognizer.recognizer.cancel();
                    } else {
                        PALogUtil.d(TAG, "---mIat is null");
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * 引擎返回数据后，业务层的处理，包括汇总结果，上传日志服务器，生成输出文件等,使用UI线程回调给用户
         */
        private final RecognizerListener recognizerListener = new RecognizerListener() {

            // Per-session values kept across engine callbacks; resultText and errorCode are reset
            // after each final result so the next session starts clean.
            long sessionStartTime;
            long speechEndTime;
            String resultText = "";
            String sessionId;
            String errorCode = "0";

            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                Message msg = Message.obtain();
                msg.what = 20005;
                Bundle bundle = new Bundle();
                bundle.putInt("vol", volume);
                msg.setData(bundle);
                recognizer.uiHandler.sendMessage(msg);
            }

            @Override
            public void onBeginOfSpeech() {

                PALogUtil.w(TAG, "---RecognizerListener---onBeginOfSpeech");

                recognizer.uiHandler.obtainMessage(20001).sendToTarget();
            }

            // The error code is kept for the upload parameters of the final result and also
            // reported to the user through uiHandler.
            @Override
            public void onError(SpeechError error) {

                if (error != null) {

                    errorCode = error.getErrorCode() + "";
                    recognizer.reportError(error.getErrorCode(), error.getErrorDescription(),
                            PALogUtil.getThisLine());
                }

            }

            @Override
            public void onEndOfSpeech() {

                PALogUtil.w(TAG, "---RecognizerListener---onEndOfSpeech---type:" + sessionType);
                speechEndTime = System.currentTimeMillis();

                recognizer.uiHandler.obtainMessage(20002).sendToTarget();
            }

            // Parses the engine JSON, optionally strips punctuation from its result field, and
            // appends that text to resultText when pgs is 1; the text is forwarded to the user
            // whether or not parsing succeeds.
            @Override
            public void onResult(RecognizerResult results, boolean isLast) {

                String text = "";
                if (results != null) {
                    text = results.getResultString();
                }
                PALogUtil.w(TAG, "---RecognizerListener---onResult---result:" + (text)
                        + ",isLast:" + isLast);

                if (!TextUtils.isEmpty(text)) {

                    try {

                        JSONObject json = new JSONObject(text);
                        String value = "";
                        Iterator<String> keys = json.keys();
                        // The appended value comes from the result key read earlier in this loop,
                        // so accumulation works only if result precedes pgs in the key order;
                        // otherwise an empty string is appended.
                        while (keys.hasNext()) {
                            String key = keys.next() + "";
                            switch (key) {
                                case "result":
                                    value = json.optString("result");
                                    if (recognizer.removePunctuation && !TextUtils.isEmpty(value)) {
                                        // Removes the ASCII comma and question mark, and the
                                        // full-width comma, full stop and question mark, then
                                        // writes the edited value back into the JSON sent to the
                                        // user.
                                        value = value.replaceAll(",", "");
                                        value = value.replaceAll("[?]", "");
                                        value = value.replaceAll("，", "");
                                        value = value.replaceAll("。", "");
                                        value = value.replaceAll("？", "");
                                        json.put("result", value);
                                        text = json.toString();
                                    }
                                    break;
                                case "pgs":
                                    if (json.optInt("pgs") == 1) {
                                        resultText += value;
                                    }
                                    break;
                                default:
                            }
                        }
                    } catch (Exception e) {
                        PALogUtil.e(TAG, Log.getStackTraceString(e));
                    }
                }

                // On the final result, builds the log parameters and starts an AudioUploadTask on
                // its own thread, holding lock so the fields it reads are consistent.
                if (isLast) {

                    synchronized (recognizer.lock) {

                        long speechEnd = speechEndTime == 0 ? System.currentTimeMillis()
                                : speechEndTime;
                        String startTime = FileUtil.formatTime(sessionStartTime);
                        String endTime = FileUtil.formatTime(speechEnd);
                        // Duration rounds up to whole seconds: a start at 10000 ms and an end at
                        // 12300 ms give ceil(2.3) = 3; an unset speech end time uses the current
                        // time.
                        int duration = (int) Math.ceil(((float) (speechEnd - sessionStartTime) / 1000));
                        Map<String, String> params = new HashMap<>();
                        String uploadFileName = sessionId + ".aac";

                        if ("wav".equals(recognizer.uploadFileFormat)) {
                            uploadFileName = sessionId + ".wav";
                        }

                        params.put("field", "APP");
                        params.put("type", "ASR");
                        params.put("interfaceType", "ASR_WS");
                        params.put("text", resultText);
                        params.put("nlpText", "");
                        params.put("fileName", uploadFileName);
                        params.put("appId", recognizer.appId);
                        params.put("sceneId", recognizer.sceneId);
                        params.put("userId", recognizer.userId);
                        params.put("system", "android");
                        params.put("env", recognizer.env);
                        params.put("startTime", startTime);
                        params.put("endTime", endTime);
                        params.put("errorCode", errorCode);
                        params.put("voiceDuration", (duration + ""));

                        AudioUploadTask uploadTask = new AudioUploadTask();
                        uploadTask.setAudioFormat(recognizer.uploadFileFormat);
                        uploadTask.setDirPath(recognizer.cacheDir);
                        uploadTask.setSid(sessionId);
                        uploadTask.setLogUrl(recognizer.logRecordUrl);
                        uploadTask.setParams(params);
                        // The upload reads the engine's sessionId.pcm from cacheDir and writes
                        // sessionId.aac or sessionId.wav beside it.
                        uploadTask.setSrcFilePath(recognizer.cacheDir + sessionId + ".pcm");
                        uploadTask.setOutFilePath(recognizer.cacheDir + uploadFileName);
                        uploadTask.setOutputPath(recognizer.outputSetting);
                        uploadTask.setSampleRate(16000);
                        // Cleared before the next session's results can arrive, so texts and error
                        // codes from two sessions never mix.
                        resultText = "";
                        errorCode = "0";

                        uploadTask.setListener(new UploadListener() {

                            // Posts the output path as 20006 whether or not success is true, so
                            // the user also receives a path from a failed output.
                            @Override
                            public void onOutputFile(boolean success, String filepath) {
                                Message msg = Message.obtain();
                                msg.what = 20006;
                                Bundle bundle = new Bundle();
                                bundle.putString("filepath", filepath);
                                msg.setData(bundle);
                                recognizer.uiHandler.sendMessage(msg);
                                PALogUtil.w(TAG, "---RecognizerListener---isLast---onOutputFile,success:"
                                        + success + ",filepath" + filepath);
                            }
                        });

                        new Thread(uploadTask).start();
                    }

                }

                // Sent for every callback, including empty text, so the user always receives the
                // final isLast flag that clears listening.
                Message msg = Message.obtain();
                msg.what = 20000;
                Bundle bundle = new Bundle();
                bundle.putString("result", text);
                bundle.putBoolean("isLast", isLast);
                msg.setData(bundle);
                recognizer.uiHandler.sendMessage(msg);

            }

            @Override
            public void onSpicedResult(RecognizerResult results, boolean isLast) {
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
                PALogUtil.w(TAG, "---RecognizerListener---onEvent");
            }

            @Override
            public void onWakeUp(String word, int score) {
                PALogUtil.w(TAG, "---RecognizerListener---onWakeUp");
            }

            // Marks the session start used for the upload's duration and start time, and keeps the
            // id that names the uploaded files.
            @Override
            public void onSessionID(String sid) {
                PALogUtil.w(TAG, "---RecognizerListener---onSessionID:" + sid);
                sessionStartTime = System.currentTimeMillis();
                sessionId = sid;
                Message msg = Message.obtain();
                msg.what = 20007;
                Bundle bundle = new Bundle();
                bundle.putString("sid", sid);
                msg.setData(bundle);
                recognizer.uiHandler.sendMessage(msg);
            }

            @Override
            public void onEosEnd() {
                PALogUtil.w(TAG, "---RecognizerListener---onEosEnd");
                recognizer.uiHandler.obtainMessage(20008).sendToTarget();
            }
        };
    }

}
