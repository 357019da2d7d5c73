/*
 * Drives one text-to-speech request through the native mt_scylla engine on a session thread and
 * hands the audio back to a TtsListener. The constructor adds resolved common and speaker resource
 * paths to the raw parameter string. startSynthesis stores the text and listener before prepare is
 * called. processMessage handles codes 0, 1 and 5: code 0 sends 1, and a successful session begin
 * sends 5, which polls audio into audioChunks and reports it through notifyProgress and a final
 * result. Native sessions are closed through endSession, and the static ttsStop flag ends polling
 * for every instance.
 */
package com.iflytek.aipsdk.tts;

import android.content.Context;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.aipsdk.common.RecognizeMode;
import com.iflytek.aipsdk.common.SessionBase;
import com.iflytek.aipsdk.common.SessionState;
import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.ResourceUtil;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class MscSynthesizer extends SessionBase {
    private static final String TAG = "AIPSDK";
    public static int ttsState = 0;
    public static int ttsType = 0;
    /**
     * Static, so one assignment stops the polling loop of every instance; the loop checks it
     * before each fetch and, when it is set, leaves with no error, so the final result at 100 is
     * still sent.
     */
    public static boolean ttsStop = false;
    private Context context;
    private String text = "";
    private TtsListener listener = null;
    /**
     * 多段音频合成
     */
    private ArrayList<byte[]> audioChunks = null;
    /**
     * endPos is the audioPos of the last stored chunk, which grows by 5 per chunk rather than by
     * text index; beginPos is the start offset reported with the next batch.
     */
    private int endPos = 0;
    private int beginPos = 0;
    private mt_scylla synthesizer = null;
    private String sessionId = "";
    private StringBuilder textBuffer = null;
    private boolean spellInfo = false;
    /**
     * Stays -1 unless tts_buffer_time is set; a negative value holds each chunk until the next one
     * arrives, while zero or more reports every chunk as soon as it arrives.
     */
    private int bufferTime = -1;
    /**
     * Shared by session-begin and text-put failures and not reset here, so the third failure of
     * either kind ends the request.
     */
    private int errorCount = 0;
    /**
     * Applied once by procMsgSessionBegin through SCYTTSSetParams and then cleared.
     */
    private String paramEx = "";
    /**
     * Chosen per session from the output parameter and sessionId in setLocalPath; null when no
     * output directory is given.
     */
    private String localPath;
    private long startTime;
    HashParam hashParam;
    //传递给底层的param
    private String paramString;

    /**
     * @param context  上下文对象
     * @param param    参数
     * @param thread   会话所用线程
     * @param srcParam 传递给底层的原始param
     */
    public MscSynthesizer(Context context, HashParam param, HandlerThread thread, String srcParam) {
        super(context, thread);
        this.context = context;
        hashParam = new HashParam();
        audioChunks = new ArrayList<>();
        textBuffer = new StringBuilder();
        this.synthesizer = new mt_scylla();
        setParams(param);
        //将传递给底层的重新赋值为原param
        paramString = srcParam;
        Logs.v(TAG, logPrefix("MscSynthesizer") + "MscSynthesizer-init--:" + System.currentTimeMillis());
        // 设置默认语音合成引擎参数
        String entryParam[] = paramString.split(",");
        // Parsing the raw string into hashParam lets res, common, speaker and output be read here,
        // in bindSpeakPath and in setLocalPath.
        hashParam.putMultiParam(paramString);
        // 根据param添加资源信息，类型1与2均按Apk路径绑定
        int resType = hashParam.getInt("res", 0);
        switch (resType) {
            case 0:
                bindSpeakPath(entryParam, 0);
                break;
            case 1:
                bindSpeakPath(entryParam, 2);
                break;
            case 2:
                bindSpeakPath(entryParam, 2);
                break;
            // Any other res value appends no path keys, so paramString stays exactly as passed in.
            default:
                break;
        }
        if (param != null) {
            Logs.v(TAG, logPrefix("MscSynthesizer") + "getResult:" + "result=" + param);
        }
    }

    /**
     * 日志前缀：[线程名][类名][方法名] [Line 调用方行号]
     */
    private static String logPrefix(String method) {
        // Frame index 3 is meant to be the caller of logPrefix; calling this from another helper
        // would shift the reported line to a different frame.
        return "[" + Thread.currentThread().getName() + "][" + "MscSynthesizer" + "][" + method + "] " + "[Line "
                + Thread.currentThread().getStackTrace()[3].getLineNumber() + "] ";
    }

    /**
     * 绑定合成资源所在的具体路径
     *
     * @param entryParam  地址拼接所需的参数
     * @param resFileType 路径类型	0 File、1 Content、2 Apk
     */
    private void bindSpeakPath(String[] entryParam, int resFileType) {
        // 设置默认合成资源  common | speaker
        String common_path = "";
        String speaker_path = "";
        // Only common and speaker from hashParam are read; entryParam is not consulted for the
        // paths.
        switch (resFileType) {
            case 0:
                // File
                String commonPath = hashParam.getString("common");
                String speakerPath = hashParam.getString("speaker");
                if (commonPath != null) {
                    common_path = ResourceUtil.generateResourcePath(context, 0, commonPath);
                }
                if (speakerPath != null) {
                    speaker_path = ResourceUtil.generateResourcePath(context, 0, speakerPath);
                }
                break;
            case 1:
                // Content
                break;
            case 2:
                // Apk
                commonPath = hashParam.getString("common");
                speakerPath = hashParam.getString("speaker");
                if (commonPath != null) {
                    common_path = ResourceUtil.generateResourcePath(context, 2, commonPath);
                }
                if (speakerPath != null) {
                    speaker_path = ResourceUtil.generateResourcePath(context, 2, speakerPath);
                }
                break;
            default:
                break;
        }
        // For example, with res=0 and common=a.jet, this appends ",common_path=<path resolved from
        // a.jet>,speaker_path=" because speaker was absent.
        String newParams = "," + "common_path=" + common_path
                + "," + "speaker_path=" + speaker_path;
        paramString = paramString + newParams;
        Logs.v(TAG, logPrefix("bindSpeakPath") + "newParams:" + "newParams" + paramString);
    }

    /**
     * Safe to call repeatedly: the native end call runs only while sessionId is non-empty, and
     * sessionId is cleared afterwards even if that call fails.
     */
    private void endSession() {
        Logs.d(TAG, logPrefix("sessionEnd"));
        int result = 0;
        if (!TextUtils.isEmpty(sessionId)) {
            Logs.d(TAG, logPrefix("sessionEnd") + "SCYMTSessionEndEx begin tts_sid is:" + sessionId);
            result = synthesizer.SCYMTSessionEndEx(sessionId);
            Logs.d(TAG, logPrefix("sessionEnd") + "SCYMTSessionEndEx end");
        }
        if (result != 0) {
            Logs.e(TAG, logPrefix("sessionEnd") + "会话关闭失败,错误码是" + result);
        }
        sessionId = "";
    }

    private void notifyProgress() {
        // For example, endPos 10 and a 40-character text give 25; endPos 50 on a 40-character text
        // gives 125, capped to 99.
        int progress = Math.min(99, 100 * endPos / text.length());// 最大要为99，100会被上层当做结束标志处理
        listener.onResult(audioChunks, progress, beginPos, endPos, textBuffer
                .toString(), localPath);
        textBuffer.delete(0, textBuffer.length());
        // A fresh list is assigned instead of clearing, so the list already handed to the listener
        // is not emptied afterwards.
        audioChunks = new ArrayList<byte[]>();
        // For example, endPos 10 on a 40-character text moves beginPos to 11; on a 5-character
        // text it is held at 4, the last index.
        beginPos = Math.min(endPos + 1, text.length() - 1);
    }

    @Override
    protected void parseParams() {
        // The current field value is the default, so without tts_buffer_time it stays -1.
        bufferTime = getParams().getInt("tts_buffer_time",
                bufferTime);
        super.parseParams();
    }

    public void startSynthesis(String text, TtsListener listener) {
        Logs.d(TAG,
                logPrefix("startSyn") + "startSyn:" + System.currentTimeMillis());
        if (text != null) {
            Logs.v(TAG,
                    logPrefix("startSyn") + "startSyn:" + "text=" + text);
        }
        this.text = text;
        this.listener = listener;

        // Null or empty text is reported as error 20009 through the listener, which must therefore
        // be non-null, and no session is started.
        if (text == null || TextUtils.isEmpty(text)) {
            SpeechError error = new SpeechError(20009);
            Logs.e(TAG, logPrefix("startSyn") + " onError:" + 20009);
            this.listener.onCompleted(error);
            return;
        }
        // Read before prepare so that the setting is fixed for this request.
        spellInfo = getParams().getBoolean(
                "tts_spell_info", false);
        prepare();
    }

    @Override
    protected void processMessage(Message msg) {
        // Codes other than 0, 1 and 5 are ignored.
        switch (msg.what) {
            case 0:
                procMsgStart();
                break;
            case 1:
                procMsgSessionBegin();
                break;
            case 5:
                procMsgTtsAudio();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMsgProcError(SpeechError error) {
        Logs.e(TAG,
                logPrefix("onMsgProcError") + "onMsgProcError:" + error);
        // Closes any open native session so that a processing error does not leave it running.
        endSession();
    }

    protected void procMsgStart()

    {
        Logs.d(TAG,
                logPrefix("proc_Msg_Start") + "tts msg start:" + System.currentTimeMillis());
        getParams().getString(
                "engine_type");
        getParams().getBoolean(
                "net_check", true);
        // Moves straight on to session begin.
        sendMsg(1);
    }

    /**
     * Lets checked exceptions from getBytes("utf-8") and the thrown SpeechError leave the method
     * without a throws clause.
     */
    @SneakyThrows
    protected void procMsgSessionBegin() {
        if (synthesizer != null) {
            Logs.d(TAG,
                    logPrefix("proc_Msg_SessionBegin") + "proc_Msg_SessionBegin:" + System.currentTimeMillis());
            int[] ret = new int[1];
            String svc = getParams().getString("svc");
            String type = getParams().getString("type");
            String uid = getParams().getString("uid");
            String vid = getParams().getString("vid");
            String txt_code = getParams().getString("txt_code");
            // Text encoding falls back to utf8 when txt_code is not given.
            if (txt_code == "" || txt_code == null) {
                txt_code = "utf8";
            }
            String params = "svc=" + svc + ",type=" + type + ",uid=" + uid + ",vid=" + vid + ",txt_code=" + txt_code;
            String tts_param = paramString;

            String engine_type = getParams().getString("engine_type");
            String tts_res_path = "";
            if (engine_type != "" && engine_type != null) {
                tts_param += ",engine_type=" + engine_type;
            }
            if ((tts_res_path = getParams().getString("tts_res_path")) != "" && tts_res_path != null) {
                tts_param += "," + tts_res_path;
            }
            Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "param is " + tts_param);

            // 未设置参数时使用默认合成参数
            String defaultParams = "svc=tts,type=1,uid=YOUR_UID,aue=speex-wb,vid=hym,url=tts.example,appid=YOUR_APPID";
            // The built-in defaults are used only when no parameter string is left at all.
            if (TextUtils.isEmpty(paramString)) {
                paramString = defaultParams;
            }

            // A session still open from an earlier run is ended first, so beginning a new one does
            // not leave the old one alive.
            if (sessionId != null && !TextUtils.isEmpty(sessionId)) {
                Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYMTSessionEndEx begin tts_sid is:" + sessionId);
                int res = synthesizer.SCYMTSessionEndEx(sessionId);
                Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYMTSessionEndEx end");
                if (res != 0) {
                    Logs.v(TAG, logPrefix("proc_Msg_SessionBegin") + "会话关闭失败,错误码是" + res);
                }
                sessionId = "";
            }
            Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYMTSessionBeginEx begin");
            // The native call takes paramString with the appended resource paths and returns its
            // error code in ret[0].
            sessionId = synthesizer.SCYMTSessionBeginEx(paramString, ret, null);

            // The listener learns the session id only when the begin succeeded.
            if(ret[0] == 0 && listener!= null){
                listener.onSessionBegin(sessionId);
            }

            Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYMTSessionBeginEx end tts_sid is:" + sessionId);
            Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "error " + ret[0]);
            Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "mListener " + listener);
            if (ret[0] != 0) {

                Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYMTSessionBegin is error " + ret[0]);

                // For example, a begin failure makes the count 1 and re-sends message 1; the third
                // failure reports ret[0] and closes the session. A retry is only sent while the
                // session is still running.
                errorCount++;
                if (errorCount > 2) {
                    listener.onCompleted(new SpeechError(ret[0]));
                    endSession();
                } else if (isRunning()) {
                    sendMsg(1, RecognizeMode.normal, false, 15);
                }
                return;
            }

            // 设置tts参数
            if (!"local".equals(engine_type)) {
                String paramSpeed = "";
                String speed = getParams().getString("speed");
                if (speed != "" && speed != null) {
                    paramSpeed += "6=" + speed;
                }
                String volume = getParams().getString("volume");
                if (volume != "" && volume != null) {
                    paramSpeed += ";8=" + volume;
                }
                String pitch = getParams().getString("pitch");
                if (pitch != "" && pitch != null) {
                    paramSpeed += ";9=" + pitch;
                }

                if (paramSpeed != "") {
                    int[] ret2 = new int[1];
                    byte[] tts_param_string = new byte[128];
                    synthesizer.SCYTTSSetParams(sessionId, paramSpeed, ret2,
                            tts_param_string);
                }
            }
            // The native text call takes a UTF-8 byte count, not a char count: "你好" is 2 chars but
            // 6 bytes.
            int text_len = text.getBytes("utf-8").length;

            //paramEx控制播放人播放速度等
            if (!TextUtils.isEmpty(paramEx)) {
                // A failure here is final, with no retry: the error code goes to the listener and
                // the session is closed.
                int[] ret2 = new int[1];
                byte[] tts_param_string = new byte[100];
                Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "paramEx is ： " + paramEx);
                int res = synthesizer.SCYTTSSetParams(sessionId, paramEx, ret2, tts_param_string);
                Logs.v(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYTTSSetParams params is " + paramEx);
                if (res != 0) {
                    Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYTTSSetParams is error " + res);
                    listener.onCompleted(new SpeechError(res));
                    endSession();
                    return;
                }
                //置空，确保不会二次调用
                paramEx = "";
            }

            // The output file name is built from sessionId, so the path can only be chosen after
            // the session has begun.
            if (sessionId != null) {
                //设置路径
                setLocalPath();
            }

            // ret is reused to hold the text-put error code.
            ret[0] = synthesizer.SCYMTTextPutEx(sessionId, text, text_len, null);

            if (ret[0] != 0) {

                Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYMTTextPut is error " + ret[0]);

                errorCount++;
                if (errorCount > 2) {
                    listener.onCompleted(new SpeechError(ret[0]));
                    endSession();
                } else if (isRunning()) {
                    sendMsg(1, RecognizeMode.normal, false, 15);
                }
                return;
            }

            // Only after the text is accepted does the state change and audio polling start with
            // message 5.
            setState(SessionState.waitresult);
            sendMsg(5);
            updateTimeoutMsg();
        } else {
            Logs.v(TAG, logPrefix("proc_Msg_SessionBegin") + "SCYMTSessionBegin is error, mtscylla not init ");
            Logs.e(TAG, logPrefix("proc_Msg_SessionBegin") + " onError:" + 10111);
            SpeechError error = new SpeechError(10111);
            throw error;
        }
    }

    @SneakyThrows
    protected void procMsgTtsAudio() {
        Logs.v(TAG,
                logPrefix("proc_Msg_Tts_Audio") + "proc_Msg_Tts_Audio:");
        int[] error_code = new int[1];
        int[] ttsResultState = new int[1];
        // Starts at 1 so the loop runs at least once; the engine sets it to 0 with the last
        // segment.
        ttsResultState[0] = 1;
        int[] audio_len = new int[1];
        int audioPos = 0;
        byte[] audio_buff;
        startTime = System.currentTimeMillis();
        //SCYMTAudioGetEx若非末段合成ttsResultState[0]为1 ，反之用0 判断是否末端
        while (ttsResultState[0] != 0 && error_code[0] == 0 && !ttsStop) {

            //零时变量置0，刷掉上一次的声音
            audio_len[0] = 0;
            // audio_len is reset and a fresh 1 MB buffer is used on each pass, so a pass that
            // returns nothing is seen as length 0 and no earlier audio is reused.
            audio_buff = new byte[1024 * 1024];

            synthesizer.SCYMTAudioGetEx(sessionId, audio_buff, audio_len, ttsResultState,
                    error_code, null);
            Logs.e(TAG, logPrefix("proc_Msg_Tts_Audio") + "SCYMTAudioGetEx errorCode:" + error_code[0] + "   recStatus:" + ttsResultState[0] + "  ttsStop:" + ttsStop);
            if (error_code[0] != 0) {
                listener.onCompleted(new SpeechError(error_code[0]));
                endSession();
                return;
            }
            Logs.perf(startTime,
                    logPrefix("proc_Msg_Tts_Audio") + "TTS_TIME");
            if (audio_len[0] != 0) {
                // audioPos counts chunks in steps of 5: the first chunk is at 5, the second at 10,
                // and so on.
                audioPos += 5;
                byte[] audio = new byte[audio_len[0]];
                System.arraycopy(audio_buff, 0, audio, 0, audio_len[0]);
                // In the default mode each chunk is held back. When the second chunk arrives
                // (endPos 5, audioPos 10), the first chunk is sent. The last held chunk goes out
                // in the final result after the loop.
                if (bufferTime < 0) {
                    if (endPos != 0 && audioPos != endPos && audioChunks.size() > 0) {
                        notifyProgress();
                    }
                }
                // Each received chunk refreshes the session timeout, so a long synthesis that
                // keeps producing audio is not timed out.
                updateTimeoutMsg();
                endPos = audioPos;
                audioChunks.add(audio);
                // With a buffer time set, every chunk is reported on its own as soon as it is
                // stored.
                if (bufferTime >= 0) {
                    notifyProgress();
                }
            } else {
                // An empty pass waits 10 ms before polling again so the loop does not spin.
                Thread.sleep(10);
            }
        }
        Logs.perf(startTime,
                logPrefix("proc_Msg_Tts_Audio") + "TTS_TIME");
        if (listener != null) {

            // The final call sends whatever chunks are left, with progress 100 and the range
            // ending at the last text index, which the listener takes as the end.
            if (error_code[0] == 0) {
                listener.onResult(audioChunks, 100, beginPos,
                        text.length() - 1, textBuffer.toString(), localPath);
            } else {
                int progress = Math.min(99, 100 * endPos / text.length());// 最大要为99，100会被上层当做结束标志处理
                listener.onResult(audioChunks, progress, beginPos, endPos,
                        textBuffer.toString(), localPath);
            }
            // The saved-audio callback reports localPath with 0 when external storage is mounted,
            // otherwise null with -1.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Logs.e(TAG, logPrefix("proc_Msg_Tts_Audio") + "localPath is  " + localPath);
                listener.onAudioSaved(localPath, 0);
            } else {
                listener.onAudioSaved(null, -1);
            }
        }
        // Finishes the session through SessionBase once all results have been delivered.
        exit(null);
    }

    @Override
    public void cancel(boolean immediately) {
        // Only an immediate cancel of a running session reports 20017. onEnd then skips
        // onCompleted while cancelRequested is set, so the listener is not told twice.
        if (immediately && isRunning() && listener != null) {
            Logs.e(TAG, logPrefix("cancel") + " onError:" + 20017);
            listener.onCompleted(new SpeechError(20017));
        }

        super.cancel(immediately);
    }

    @Override
    protected void onEnd(SpeechError error) {
        Logs.e(TAG, logPrefix("onEnd") + "error:" + error);
        // The native session is closed before the base class finishes, and onCompleted is skipped
        // after a cancel request because cancel already reported 20017.
        endSession();
        super.onEnd(error);
        if (listener != null) {
            if (cancelRequested) {
                Logs.d(TAG, logPrefix("onEnd") + "MscSynthesizer#onCancel");
            } else {
                Logs.d(TAG, logPrefix("onEnd") + "MscSynthesizer#onEnd");
                listener.onCompleted(error);
            }
        }
    }

    @Override
    public String getSessionID() {
        // Returns an empty string when no native session is open, since endSession resets it.
        Logs.e(TAG, logPrefix("getSessionID") + "tts_sid:" + sessionId);
        return sessionId;
    }

    /**
     * 设置合成参数，在下次会话开始时生效
     */
    public void setParamEx(String paramEx) {
        Logs.e(TAG, logPrefix("setParamEx") + "--setParamEx----" + paramEx);
        this.paramEx = paramEx;
    }

    /**
     * path1 must contain a '/': the part before the last slash is the directory, created if it is
     * missing, and the rest is the file name.
     */
    public boolean checkPath(String path1) {
        String filename = path1.substring(path1.lastIndexOf("/") + 1);
        String path2 = path1.substring(0, path1.lastIndexOf("/"));
        File path = new File(path2);
        if (!path.exists()) {
            path.mkdirs();
        }
        try {
            File file = new File(path, filename);
            // Opening and closing the stream creates or truncates the file, which shows that the
            // location is writable; it returns false only when the file cannot be opened.
            FileOutputStream out = new FileOutputStream(file);
            out.close();
        } catch (FileNotFoundException e) {
            Logs.v(TAG, logPrefix("checkPath") + "e=" + e);
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Logs.v(TAG, logPrefix("checkPath") + "e=" + e);
            e.printStackTrace();
        }
        return true;
    }

    public void setLocalPath() {
        // Only a non-blank output parameter gives a path: it becomes "<output>/<sessionId>.pcm".
        if (hashParam != null && hashParam.getString("output") != null &&
                !hashParam.getString("output").trim().equals("")) {

            //带文件路径的
            String fileName = sessionId + ".pcm";
            String filePathName = hashParam.getString("output");
            Logs.e(TAG, logPrefix("setLocalPath") + " output:" + filePathName);
            filePathName = filePathName + "/" + fileName;
            if (checkPath(filePathName)) {
                localPath = filePathName;

            } else {
                // If that file cannot be created, the same name is placed under ttsAudio in
                // external storage instead, without checking that location.
                localPath = Environment.getExternalStorageDirectory().getPath() + "/" + "ttsAudio" + "/" + fileName;
            }

        } else {
            // No output means no file path, so onAudioSaved later gets null as the path.
            localPath = null;
        }
        Logs.e(TAG, logPrefix("setLocalPath") + " localPath:" + localPath);
    }
}
