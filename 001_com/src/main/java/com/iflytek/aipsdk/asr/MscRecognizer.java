/*
 * Runs one speech recognition session on the native mt_scylla engine and reports to a
 * RecognizerListener, with audio from a microphone recorder or, in VAD mode, from a feed thread.
 * Each step runs as a message that processMessage dispatches by what: 0 starts recording, 1 opens
 * an engine session, 2 uploads a recorded frame, 3 finishes after stopListening, 4 delivers a
 * result, and 23 and 24 write VAD frames. Audio writes and result polling post their text back as
 * message 4, with the recognition status in arg1, where 5 means final. The session id mScySid and
 * the flags stopRequested and cancelled are shared by every step and decide when a result is last
 * and when the session ends.
 */
package com.iflytek.aipsdk.asr;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.aipsdk.audio.AudioRecordCallback;
import com.iflytek.aipsdk.audio.AudioRecorder;
import com.iflytek.aipsdk.audio.VadAudioRecorder;
import com.iflytek.aipsdk.common.ByteConverter;
import com.iflytek.aipsdk.common.RecognizeMode;
import com.iflytek.aipsdk.common.ResultFormat;
import com.iflytek.aipsdk.common.SessionBase;
import com.iflytek.aipsdk.common.SessionState;
import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.NetworkUtil;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own AudioRecordCallback. Recorder frames come in through onAudioData and are
 * queued as message 2 instead of being written to the engine at once, so engine writes happen in
 * processMessage order.
 */
public class MscRecognizer extends SessionBase implements AudioRecordCallback {

    /**
     * In VAD mode uploadData puts every recorded frame here instead of writing it to the engine.
     */
    AudioQueue audioCache  = new AudioQueue();
    /**
     * Handle from SCYMTAudioCreate in createVadAudio. procRecordStopped destroys it and resets it
     * to empty.
     */
    volatile String audioHandle = "";
    boolean savePcmEnabled = false;
    boolean vadEnabled = false;
    /**
     * Set by stopListening, cancel and the error paths. In VAD mode it decides whether a status-5
     * result is delivered as the last one and whether endSession reports onEndOfSpeech.
     */
    boolean stopRequested = false;
    /**
     * Set when a last text result is delivered, so releaseRecord does not add a second, empty last
     * result.
     */
    boolean resultSent = false;
    /**
     * Session id taken from the first successful session begin after a VAD start. It names the
     * files that writeVadPcm writes.
     */
    String vadSid = "";
    /**
     * Set by procStart in VAD mode and cleared by the next successful session begin or by
     * stopListening. While set, the next session id is stored as vadSid.
     */
    boolean pendingVadSession = false;
    /**
     * Directory for the savePcm debug files. It falls back to a VadSource folder when the
     * configured folder cannot be created.
     */
    String savePath = "";
    /**
     * data.pcm gets every frame in uploadData, ah.pcm each VAD frame before its engine write, and
     * end.pcm the same frame after the write.
     */
    File dataPcmFile = null;
    File ahPcmFile = null;
    File endPcmFile = null;
    /**
     * Chooses between writePcm, which names files by mScySid, and writeVadPcm, which names them by
     * vadSid, when writeAudioMessage saves output.
     */
    Boolean writeAsRaw = false;


    /**
     * Set by cancel and cleared by procStart. procRecordStopped checks it after the end write and
     * in its polling loop, so it delivers nothing more once a cancel has been seen.
     */
    boolean cancelled = false;
    
    /**
     * Snapshot of getParams().toString() with a trailing comma. createVadAudio splits it on
     * "vad_path=", and uploadData searches it for "savePcm".
     */
    private String startParams = null;

    /**
     * 100 * 1024 * 1024 = 104857600 bytes. A pcm output file longer than this makes writePcm and
     * writeVadPcm move on to the next file index.
     */
    private static int maxFileSize = 100 * 1024 * 1024;

    /**
     * Set in startListening and cleared at the end of onEnd. Most callbacks check it for null
     * first, so events after onEnd are dropped.
     */
    protected volatile RecognizerListener mRecognizerListener = null;
    
    /**
     * Once true, later non-VAD frames are written with audio state 2 instead of 1.
     */
    protected boolean mFirstFrameArrived = false;
    protected boolean mFirstResultArrived = false;
    /**
     * Read from audio_source with default 1. -2 means no recorder is opened, and only values above
     * -1 lead to onBeginOfSpeech in procStart.
     */
    protected int mAudioSource = 1;
    protected boolean mRecordStarted = false;
    protected boolean mVisible = true;
    protected boolean mIsStoping = false;
    protected AudioRecorder mRecorder = null;
    /**
     * Number of leading recorded bytes that onAudioData still has to drop. It is computed in
     * parseParams and counted down to zero.
     */
    private int filterBytes = 0;



    /**
     * Counts failed session begins that have been retried. procSessionBegin throws once the count
     * passes 2.
     */
    private int mSessionRetry = 0;



    /**
     * From notify_record_data. When true, notifyVolume also posts each raw frame to the listener
     * as event 21003.
     */
    private boolean mNeedPostBuffers = false;

    /**
     * Engine instance shared through SpeechUtility. When it is null, procSessionBegin fails with
     * error 10111.
     */
    mt_scylla mScyMtts = null;

    /**
     * Empty while no engine session is open. endSession and procSessionBegin clear it, and most
     * engine calls are guarded by a non-empty check.
     */
    private String mScySid = "";

    /**
     * Bytes sent in the current session. procStart and endSession reset it, and it is logged as
     * seconds of audio using the recorder's byte rate.
     */
    private long mSendBytes = 0;

    /**
     * Takes the shared engine before setParams applies the parameters through the base class.
     */
    public MscRecognizer(Context context,HashParam params, HandlerThread thread) {
        super(context, thread);
        mIsStoping = false;
        mScyMtts = SpeechUtility.get_mt_scylla();
        setParams(params);
    }

    /**
     * The "param" string from getParams. startListening merges its entries into params.
     */
    private String paramString;
    /**
     * Directory that writePcm and writeVadPcm save to. A null value turns saving off.
     */
    private String outputDir;
    /**
     * Frame length handed to AudioRecorder. procStart takes it from "mi" in params and accepts
     * only 40, 80, 100 or 160.
     */
    private int frameSize = 40;

    /**
     * Holds the entries parsed from the "param" string. Some settings are read from here and
     * others from getParams(), so a key can take effect only if it is placed in the matching
     * source.
     */
    HashParam params = new HashParam();

    /**
     * Value of "output" from params. outputDir is used only while both this and outputDir are
     * non-null.
     */
    private String outputPath;

    /**
     * Handles message 3. Without VAD it writes an empty frame with state 4, forwards the text that
     * comes back, and polls SCYMTGetResultEx until status 5, an error or a cancel. It then ends
     * the session and exits. It is synchronized, as are uploadData, writeAudioMessageGrs and
     * endSession, so the end write cannot interleave with a frame write on the same instance.
     */
    private synchronized void procRecordStopped() throws SpeechError, UnsupportedEncodingException {
        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer]" +
                "[proc_Msg_Record_Stoped] " + "[Line " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] ");
        // Stops the recorder before the end of the stream is written, so no new frame follows
        // state 4. When no session is open this also delivers the empty last result.
        releaseRecord();


        // writeAudioMessageGrs returns at once on zero-length data, so a one-byte array is queued
        // with arg1 4 so that it is written as the final frame.
        if (vadEnabled) {
            if(!TextUtils.isEmpty(mScySid) ){
                sendMsg(obtainMessage(23, 4, 0, new byte[1]));
            } else if(mRecognizerListener != null ) {
                mRecognizerListener.onEndOfSpeech();
            }

                // Destroying the VAD audio object also sets stopRequested, so the next status-5
                // result is delivered as the last one.
                if (audioHandle != "" && audioHandle != null) {
                    mScyMtts.SCYMTAudioDestory(audioHandle);
                    stopRequested = true;
                    Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                            "][proc_Msg_Record_Stoped] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTAudioDestory toStop:" + stopRequested);
                    audioHandle = "";
                }

            // The VAD path stops here. The empty state-4 write, the result polling and
            // exit(null) below run only without VAD.
            return;
        }

        String cur_result;
        int[] ep_status = new int[1];
        int[] reco_status = new int[1];
        byte[] audio = new byte[0];
        // state 4 marks the end of the audio stream
        int audio_state = 4;

        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                "][proc_Msg_Record_Stoped] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "  + "DEBUG: mtts: " + mScyMtts + ", iat_sid:" + mScySid);
        // Without an engine or an open session there is nothing to finish. The else branch only
        // ends the session and exits.
        if (mScyMtts != null && !TextUtils.isEmpty(mScySid)) {
            int[] errCode = new int[1];


            // Appends zero bytes. This only creates this session's output file if it is missing.
            if(outputPath != null && outputDir != null) {
                writePcm(audio,outputDir);
            }

            // The status arrays are outputs: reco_status[0] gets the recognition status and
            // errCode[0] the error code of this write.
            cur_result = mScyMtts.SCYMTAudioWriteEx(mScySid, audio, 0, audio_state, ep_status, reco_status, errCode, null);
            if(cancelled){
                Logs.d("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "has cnacel");
                return;
            }

            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + " cur_result:" + cur_result);


            // On an error with a listener the session is ended and the error thrown, which skips
            // exit(null).
            if (0 != errCode[0]) {
                Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTGetResultEx,SCYMTAudioWriteEx error, ret is " + errCode[0]);
                releaseRecord();
                if (null != mRecognizerListener) {
                    endSession(mScySid);
                    throw new SpeechError(errCode[0]);
                } else {
                    Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "-proc_Msg_Record_Stoped--SCYMTAudioWriteEx--");
                }
            } else if (5 != reco_status[0]) {

                    Message msg = obtainMessage(4, reco_status[0], 0, cur_result);

                    Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "proc_Msg_Record_Stoped,cur_result is "
                            + cur_result);
                    if (hasMessages(4)) {
                        sendMsg(msg,RecognizeMode.normal,false,0);
                    } else {
                        sendMsg(msg,RecognizeMode.max,false,0);
                    }

            }
            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "  + "DEBUG: recogStatus[0]: " + reco_status[0]);
            // ret starts at 0, so the final-status check and the polling loop depend only on the
            // status returned by the end write.
            int[] ret = new int[1];
            ret[0] = 0;
            StringBuffer result = new StringBuffer();

            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTAudioWriteEx: cur_result: " + cur_result);
            // When the end write already returns status 5, that text is posted as the final result
            // and the polling loop below does not run.
            if (reco_status[0] == 5 && ret[0] == 0 ) {

                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTAudioWriteEx: cur_result: " + cur_result);
                result.append(cur_result);
                Message msg = obtainMessage(4, 5, 0, cur_result);

                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "proc_Msg_Record_Stoped, the last msg is " + cur_result);
                if (hasMessages(4)) {
                    sendMsg(msg,RecognizeMode.normal,true,0);
                } else {
                    sendMsg(msg,RecognizeMode.max,true,0);
                }
            }

            // Each poll waits time_out from params, 5 by default, and every successful poll is
            // posted with its status. The last one therefore carries 5, and procResult delivers it
            // as last.
            while (5 != reco_status[0] && ret[0] == 0&&!cancelled) {

                int wait = params.getInt("time_out", 5);
                cur_result = mScyMtts.SCYMTGetResultEx(mScySid, reco_status, wait, ret, null);
                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTGetResultEx cur_result: " + cur_result);

                // The JSON check only decides whether the text is added to the collected result.
                // For example {"result":""} is still posted but not collected. Text that is not
                // JSON throws JSONException and is neither collected nor posted.
                if (0 == ret[0]) {
                    try {
                        JSONObject json = new JSONObject(cur_result);
                        String text = null;

                        if (json.has("result")) {
                            text = json.getString("result");
                        } else if (json.has("rec_result")) {
                            text = json.getString("rec_result");
                        }

                        if (null != text && text.length() > 0) {
                            result.append(cur_result);
                        }
                        Message msg = obtainMessage(4, reco_status[0], 0, cur_result);

                        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "proc_Msg_Record_Stoped, the last msg is " + cur_result);
                        if (hasMessages(4)) {
                            sendMsg(msg,RecognizeMode.normal,false,0);
                        } else {
                            sendMsg(msg,RecognizeMode.max,false,0);
                        }
                    } catch (JSONException e) {
                        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "e=" + e);
                    }
                }
            }

            // A polling error is handled like a write error: the recorder is released and, with a
            // listener, the session is ended and the error thrown.
            if (0 != ret[0]) {

                Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTGetResultEx,SCYMTGetResultEx error, ret is " + ret[0]);
                releaseRecord();
                if (null != mRecognizerListener) {
                    endSession(mScySid);
                    throw new SpeechError(ret[0]);
                } else {
                    Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "-proc_Msg_Record_Stoped--SCYMTGetResultEx--");
                }
            }

            // The collected text is only logged. Listeners get results through the message 4 posts
            // above.
            String return_string = new String(result.toString().getBytes(), "UTF-8");
            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "proc_Msg_Record_Stoped, the last msg is " + return_string);

            endSession(mScySid);
        } else {
            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Record_Stoped] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTAudioWrite error, mtts or iat_sid error");

            endSession(mScySid);
        }

        // Reached on every path that neither returned nor threw above, including the case where no
        // session was open.
        exit(null);
    }




    /**
     * Handles message 14, which onError posts when the recorder fails. It ends any open session
     * but does not release the recorder.
     */
    private void procMicOpenFail() {
        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_MicOpenFail] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "sid:"+mScySid);

        if (!TextUtils.isEmpty(mScySid)) {
            endSession(mScySid);
        }
    }

    /**
     * Handles message 15. It stops the recorder and ends the session without delivering any
     * result.
     */
    private void clearBeforeQuit() {
        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][clearBeforeQuit] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "sid:"+mScySid);
        releaseRecord();

        endSession(mScySid);
    }

    /**
     * Delivers a result string. Before each result the listener gets event 20001 with the session
     * id in a Bundle. A last result sets resultSent even when there is no listener, so
     * releaseRecord will not add an empty one later.
     */
    private void notifyResultText(boolean isLast, String reresult)  throws SpeechError, UnsupportedEncodingException  {

        if(isLast){
            resultSent = true;
        }

        // lastResultTime is updated whether or not a listener is attached.
        lastResultTime = SystemClock.elapsedRealtime();

        if (null == mRecognizerListener) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("session_id", getSessionID() );
        mRecognizerListener.onEvent(20001, 0, 0, bundle);



        RecognizerResult br= new RecognizerResult(reresult);
        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][notifyResultEx] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "onResult--" + "reresult\uff1a" + br + ";;;isLast : " + isLast );

        mRecognizerListener.onResult(br,isLast);
    }


    /**
     * Unlike notifyResultText, this does not set resultSent, and it calls exit(null) after a
     * last result. Null or empty bytes become an empty string.
     */
    private void notifyResultBytes(boolean isLast, byte[] reresult)  throws SpeechError, UnsupportedEncodingException  {

        lastResultTime = SystemClock.elapsedRealtime();

        String strResult = null;

        if (reresult != null && reresult.length > 0) {
            strResult = new String(reresult, "utf-8");
        } else {
            strResult = "";
        }

        if (null != mRecognizerListener) {
            Bundle bundle = new Bundle();
            bundle.putString("session_id", getSessionID() );
            mRecognizerListener.onEvent(20001, 0, 0, bundle);



            RecognizerResult br= new RecognizerResult(strResult);
            Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][notifyResult] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "onResult--" + "reresult\uff1a" + br+"isLast"+isLast );

            mRecognizerListener.onResult(br,isLast);
        }

        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][notifyResult] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "msc result time:" + System.currentTimeMillis() );

        // A last byte result ends the whole run here, while the text path leaves exit(null) to its
        // caller.
        if(isLast){
            exit(null);
        }
    }

    /**
     * Releases the recorder and, when no session is open, delivers an empty final result.
     */
    private void releaseRecord() {
        Logs.e("AIPSDK",  "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][releaseRecord] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "iat_sid:" + mScySid);

        // Event 22003 is sent only when a recorder was actually stopped, so a second call after
        // stopListening sends nothing.
        if (mRecorder != null) {

            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][releaseRecord] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "releaseRecord" );
            mRecorder.stopRecording(true);
            mRecorder = null;

            if (mRecognizerListener != null) {
                mRecognizerListener.onEvent(22003, 0,
                        0, null);
            }
        }

        // With no session open, the listener still gets a final result: an empty last result is
        // delivered unless one was already sent or a result message is still queued. Cancelling
        // before the session begins takes this path.
        if(TextUtils.isEmpty(mScySid)){
            try {
                if (hasMessages(4)) {
                    Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][releaseRecord] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "has result Messages" );
                }

                if(!resultSent && !hasMessages(4)) {
                    notifyResultText(true, "");
                }

            } catch (SpeechError e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens the file in append mode on each call and closes it again. The class-level lock keeps
     * all instances from writing at the same time. I/O errors are printed and not thrown, so the
     * caller always continues.
     */
    public static synchronized  void appendToFile(File file, byte[] content){


        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file,true);
            out.write(content);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Ends the open engine session and clears mScySid, so a second call does nothing.
     * onEndOfSpeech fires every time without VAD, but in VAD mode only once stopRequested is set,
     * so a VAD session closed between segments stays silent.
     */
    private synchronized void endSession(String sid) {
        Logs.e("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][sessionEnd] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] ");


        Logs.perf(startTime,"["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][sessionEnd] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " );

        if(mScyMtts != null && !TextUtils.isEmpty(mScySid) ) {
            Logs.e("AIPSDK","["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][sessionEnd] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"SCYMTSessionEndEx beign, sid:" + mScySid);
            mScyMtts.SCYMTSessionEndEx(mScySid);

            mScySid = "";
            Logs.e("AIPSDK","["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][sessionEnd] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"SCYMTSessionEndEx end:");




            if((vadEnabled && stopRequested)|| !vadEnabled ){
                if (mRecognizerListener != null ) {
                    mRecognizerListener.onEndOfSpeech();
                }
            }


            // The byte count restarts with each session, so the logged seconds cover one session.
            mSendBytes = 0;
            Logs.perf(startTime,"["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][sessionEnd] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "session end... " );

        }

    }
    
    /**
     * Computes the volume of a PCM buffer in decibels, clamped at zero.
     */
    private int computeVolume(byte[] buffer, int bufferSize){
        // Divides by the byte count, not the sample count. For example, samples 100 and -100 in 4
        // bytes give v = 20000, mean 5000 and 10 * log10(5000) ≈ 37. Pure silence gives log10(0) =
        // -infinity, which is replaced by 1.
        short[] buffer_short = ByteConverter.getInstance().bytesToShortArray(buffer);
        long v = 0;
        for (int i = 0; i < buffer_short.length; i++) {
            // Each squared short is at most 32768 * 32768 = 1073741824, which fits in an int. The
            // sum is kept in a long so a long buffer does not overflow.
            v += buffer_short[i] * buffer_short[i];
        }
        double mean = v / (double) bufferSize;
        double volume = 10 * Math.log10(mean);
        if (Double.isInfinite(volume))
            volume = 1;

        if (volume > 0) {
            return (int)volume;
        } else {
            return 0;
        }
    }

    public int getAudioSource() {
        return this.mAudioSource;
    }

    public ConcurrentLinkedQueue<byte[]> getBufferQueue() {

        return null;
    }




    /**
     * Reports volume only while the session runs and a listener is attached. With
     * notify_record_data on, the frame also goes out as event 21003, with the volume in arg1 and
     * the bytes under "data".
     */
    public void notifyVolume(byte[] buffers, int volume) {
        if (mRecognizerListener != null && isRunning()) {
            mRecognizerListener.onVolumeChanged(volume, buffers);


            if (mNeedPostBuffers) {
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", buffers);
                mRecognizerListener.onEvent(21003, volume, 0, bundle);
            }
        }
    }


    /**
     * Entry point for a run. It drops every queued message and callback, snapshots the parameters,
     * resets stopRequested and attaches the listener before prepare, so leftover messages from an
     * earlier run cannot act on the new one.
     */
    public synchronized void startListening(RecognizerListener listener) {
       Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][startListening] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "  + "sid:"+mScySid);


        removeCallbacksAndMessages(null);
        // The trailing comma lets createVadAudio take the text after vad_path= as a
        // comma-terminated value.
        startParams = getParams().toString() + ",";
        stopRequested = false;

        mRecognizerListener = listener;


        // The entries in the "param" string are merged into params, where settings such as
        // sample_rate, mi, savePcm, output and time_out are read.
        if (getParams() != null) {
            paramString = getParams().getString("param");
            params.putMultiParam(paramString);
        }

        prepare();
    }

    @Override
    protected void prepare() {

        super.prepare();
    }

    /**
     * The base class handles the message first, and then the local step for msg.what runs. Codes
     * not listed are ignored. Exceptions from a step propagate to the caller of processMessage.
     */
    @Override
    protected void processMessage(Message msg) throws Exception {
        super.processMessage(msg);

        switch (msg.what) {
            case 0: {
                procStart();

                break;
            }

            case 1: {

                procSessionBegin();

                break;
            }

            case 2: {

                procAudioData(msg);

                break;
            }

            case 3: {
                procRecordStopped();

                break;
            }

            case 4: {
                procResult(msg);

                break;
            }

            // Message 9 stops only a session that has reached the recording state.
            case 9: {
                stopIfRecording();
                break;
            }

            case 14: {
                procMicOpenFail();

                break;
            }

            case 15: {
                clearBeforeQuit();

                break;
            }

            // Message 23 writes one VAD frame and then polls until the result is final. Message 24
            // writes one frame and forwards only what that write returns.
            case 23: {
                writeAudioMessageGrs(msg,msg.arg1);
                break;
            }


            case 24: {
                writeAudioMessage(msg,msg.arg1);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Creates the engine's VAD audio object from vad_path in startParams. For
     * "a=1,vad_path=/x/v.jet," the value is "/x/v.jet,". If vad_path= is absent, the split gives a
     * single element and indexing [1] throws ArrayIndexOutOfBoundsException.
     */
    void createVadAudio () throws SpeechError, IOException {

        String vadPath = startParams.split("vad_path=")[1];
        // When the path points at assets, the VAD resource is copied to a file under
        // sdcard/iflyrobot/vad, overwriting any earlier copy, and that file's absolute path plus a
        // comma is used instead.
        if (vadPath.contains("assets")) {

            File vf = new File("sdcard/iflyrobot/vad/");
            if (!vf.exists()) {
                vf.mkdirs();
            }
            File file = new File(vf.getAbsolutePath(), "meta_vad_16k.jet");
            if (!file.exists()) {
                file.createNewFile();
            }
            vadPath = file.getAbsolutePath() + ",";

            // copy the VAD resource out of the assets
            BufferedInputStream in = new BufferedInputStream(context.getAssets().open("meta_vad_16k.jet"));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));


            byte[] buffer = new byte[2048];
            int count = 0;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            out.flush();
            out.close();

            in.close();


        }

        int[] errNo = new int[1];
        errNo[0] = -1;

        String params = "aue=" + "raw" + ",vad_res=" + vadPath;

        Logs.i("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][audioCreate] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "vadParam:" + params);
        // On an engine error the state is set to exited, any open session is ended and the error
        // is thrown to processMessage. In VAD mode stopRequested is set first so endSession
        // reports end of speech.
        audioHandle = mScyMtts.SCYMTAudioCreate(params, errNo, null);

        if (0 != errNo[0]) {
            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][audioCreate] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "onError:" + errNo[0]);

            if(vadEnabled){
                stopRequested = true;
            }

            setState(SessionState.exited);
            endSession(mScySid);
            throw new SpeechError(errNo[0]);
        }
    }

    /**
     * Start of the current run in milliseconds. It is the reference for the perf logs.
     */
    private long startTime = 0;
    /**
     * Handles message 0. It opens the recorder or skips it for source -2, prepares VAD resources
     * and debug files, and then either starts the VAD feed thread or queues message 1 to open the
     * engine session.
     */
    protected void procStart() throws SpeechError, IOException {
        if(vadEnabled) {
            pendingVadSession = true;
        }

        cancelled = false;
        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                "][proc_Msg_Start] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "start "
                + "connecting");


        // Runs NetworkUtil.checkNetwork unless net_check is false.
        if(getParams().getBoolean("net_check",true)) {
            NetworkUtil.checkNetwork(context);
        }

        int sampleRate = getParams().getInt("sample_rate", 16000);
        int sampleBit = getParams().getInt("sample_bit", 16);

        Logs.d("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                "][proc_Msg_Start] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "start record, mAudioSource = " + mAudioSource);

        // Source -2 opens no recorder. The VAD object is created here because the later creation
        // step requires mAudioSource above -1.
        if(mAudioSource == -2 ){
            String sourcePath = getParams().getString("asr_source_path");
            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                    "][proc_Msg_Start] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "start record, path_source = " + sourcePath);
            mRecorder = null;
            if(vadEnabled){
                createVadAudio();
            }
        } else {
            // A sample_rate other than 16000 in params forces 8000, overriding the value read from
            // getParams().
            if (params.getInt("sample_rate", 16000) != 16000) {
                sampleRate = 8000;
            }

            frameSize = params.getInt("mi",40);

            // Any other mi value falls back to 40. For example, mi=60 gives frameSize 40.
            switch (frameSize){
                case 40:
                    frameSize = 40;
                    break;
                case 80:
                    frameSize = 80;
                    break;
                case 100:
                    frameSize = 100;
                    break;
                case 160:
                    frameSize = 160;
                    break;
                default:
                    frameSize = 40;
                    break;
            }


            Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                    "][proc_Msg_Start] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "mi:"+frameSize);

            mRecorder = new AudioRecorder(sampleRate,sampleBit, mAudioSource,frameSize);

            // A queued message 3 means stop came before recording began. The run fails with 10118
            // instead of opening the microphone, and end of speech is reported first.
            if(hasMessages(3)){
                Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                        "][proc_Msg_Start] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "onError:" + new SpeechError(10118));
                if(vadEnabled){
                    stopRequested = true;
                }

                if (mRecognizerListener != null) {
                    mRecognizerListener.onEndOfSpeech();
                }
                throw new SpeechError(10118);
            }


            // From here recorded frames come back through onAudioData with this object as
            // callback.
            mRecorder.startRecording(this);
        }
        mSendBytes = 0;

        startTime = System.currentTimeMillis();

        Logs.perf(startTime, "["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][proc_Msg_Start] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "start recording... " );


        // Only a real recording source with a listener creates the VAD object here and reports
        // begin of speech. Without a listener no VAD object is created on this path.
        if (mRecognizerListener != null && mAudioSource > -1) {
            Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                    "][proc_Msg_Start] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"\u5f55\u97f3\u8c03\u7528");

            if(vadEnabled){
                createVadAudio();
            }

            mRecognizerListener.onBeginOfSpeech();
        }

        // savePcm debug files are set up only in VAD mode. A blank or missing value sets savePath
        // to null.
        if(vadEnabled){

            String pcmFile = params.getString("savePcm");

            if(pcmFile != null && ! pcmFile.trim().equals("")){

                File f = new File(pcmFile);

                if(f.exists()){
                    savePath = pcmFile;
                }else{
                    f.mkdirs();

                    if(f.exists()){
                        savePath = pcmFile;
                    }else{
                        savePath = Environment.getExternalStorageDirectory().getPath() + "/VadSource";
                    }

                }

                // These three files receive frames at the three points described on their field.
                dataPcmFile = new File(savePath + "/data.pcm");
                ahPcmFile = new File(savePath + "/ah.pcm");
                endPcmFile = new File(savePath + "/end.pcm");


            } else{
                savePath = null;
            }

            // A Thread can be started only once, so a second VAD procStart on this instance starts
            // a new feed thread unless the last one still waits for audio. In VAD mode no
            // session-begin message is queued here, unlike the branch below.
            if (!vadThread.isAlive()) {
                vadThread = new Thread(new AudioFeedRunnable(this), "tVad");
                vadThread.start();
            }
        }else{
            Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                    "][proc_Msg_Start] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "MSC_GRS_SESSION_BEGIN");
            // Without VAD the engine session is opened next by message 1.
            sendMsg(1,RecognizeMode.max,false,0);
        }


    }

    /**
     * Handles message 1. It ends any session still open, begins a new one with the "param" string
     * from getParams, and on success moves to the recording state. On failure it retries or
     * throws. It then sets up the optional output directory.
     */
    protected void procSessionBegin() throws SpeechError {
        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                "][proc_Msg_Session_Begin] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+ "sid:"+mScySid);

        if (mScyMtts == null) {
            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                    "][proc_Msg_Session_Begin] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                    + "SCYMTSessionBegin is error, mtscylla not init ");
            if(vadEnabled){
                stopRequested = true;
            }
            endSession(mScySid);
            throw new SpeechError(10111);
        }

        String param = getParams().getString("param");
        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                "][proc_Msg_Session_Begin] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                + "asr param:" + param);
        // end a session that is still open before starting a new one
        if (mScyMtts != null && !TextUtils.isEmpty(mScySid)) {


            Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                    "][proc_Msg_Session_Begin] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                    + "SCYMTSessionEndEx beign, sid:" + mScySid);


            mScyMtts.SCYMTSessionEndEx(mScySid);
            mScySid = "";


            Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                    "][proc_Msg_Session_Begin] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                    + "SCYMTSessionEndEx end:");
        }



        int err[] = new int[1];
        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                "][proc_Msg_Session_Begin] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                + "SCYMTSessionBeginEx begin");


        // err[0] is filled by the engine. An empty or null id leads to the retry branch below.
        mScySid = mScyMtts.SCYMTSessionBeginEx(param, err, null);

        if(0 == err[0]){
            mRecognizerListener.onSessionID(mScySid);
        }

        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                "][proc_Msg_Session_Begin] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                + "SCYMTSessionBeginEx end sid:" + mScySid);

        // Only the first session after a VAD start is kept in vadSid, so VAD output files keep one
        // name across later sessions of that run.
        if (pendingVadSession && !mScySid.equals("")) {
            vadSid = mScySid;
            pendingVadSession = false;
        }

        if (mScyMtts != null && !TextUtils.isEmpty(mScySid)) {

            // The recording state is what stopIfRecording checks. It is set only while the session
            // is still running.
            if (isRunning()) {
                setState(SessionState.recording);
                Logs.perf(startTime, "["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][proc_Msg_Session_Begin] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+ "session begin... " );
            }
        } else {
            // retry the session begin up to two times before reporting the error
            mSessionRetry++;
            // With the count starting at 0, the first two failures sleep 500 ms and queue message
            // 1 again. The third failure resets the count to 0 and throws err[0].
            if (mSessionRetry > 2) {
                mSessionRetry = 0;
                Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                        "][proc_Msg_Session_Begin] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "onError:" + err[0]);

                if(vadEnabled){
                    stopRequested = true;
                }

                if (mRecognizerListener != null) {
                    mRecognizerListener.onEndOfSpeech();
                }
                throw new SpeechError(err[0]);
            } else {
                if (isRunning()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer" +
                                "][proc_Msg_Session_Begin] [Line "
                                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                                + "e=" + e);
                    }
                    sendMsg(1,RecognizeMode.max,false,0);
                }
            }
        }


        // When output is set, prepareOutputFile tries that folder. If the folder cannot take a
        // file, a ttsAudio folder on external storage is used instead.
        outputPath = params.getString("output");

        if (mScySid != null && outputPath != null && !outputPath.trim().equals("")) {
            boolean pathEnable = prepareOutputFile(outputPath);

            if(pathEnable){
                outputDir = outputPath;
            }else {
                outputDir = Environment.getExternalStorageDirectory().getPath() + "/ttsAudio";
            }

        }else {
            outputDir = null;
        }

    }

    /**
     * Handles message 2. Empty frames are ignored, and the rest are uploaded with the VAD flag.
     */
    protected void procAudioData(Message msg) throws SpeechError {
        byte[] audio = (byte[]) msg.obj;
        if (null == audio || 0 == audio.length) {
            return;
        }

        if (vadEnabled){
            uploadData(audio,true);
        }else{
            uploadData(audio,false);
        }

    }


    /**
     * Handles message 4 and delivers the result in arg1's status. Format 1 carries a String and
     * any other format a byte array. Status 0 is delivered as not last and status 5 as last,
     * except in VAD mode before a stop is requested. Status 2 and any other value are dropped.
     */
    void procResult(Message msg) throws SpeechError, UnsupportedEncodingException {
        int reco_status = msg.arg1;

        String result = null;
        byte[] result_bytes = null;

        if(ResultFormat.getFormat() == 1){
            result = (String) msg.obj;

            // The "ed" value is parsed only for the perf log. A parse failure is logged and does
            // not stop delivery.
            if(result != null && !result.equals("")){
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.has("ed"))
                    {

                        int ed = jsonObject.getInt("ed");

                        if(ed != -1) {

                            Logs.perf(startTime,
                                    "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Result] [Line "
                                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "RECV RESULT: ED="
                                            + ed);
                        }
                    }
                }catch (Exception e){
                    Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][proc_Msg_Result] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "e:" + e);
                }
            }
        } else {
            result_bytes = (byte[])msg.obj;
        }

        switch (reco_status) {
            case 0:
                if (!mFirstResultArrived) {
                    mFirstResultArrived = true;
                }

                if(ResultFormat.getFormat() == 1) {
                    notifyResultText(false, result);
                }else{
                    notifyResultBytes(false, result_bytes);
                }
                break;
            case 5:
                if (!mFirstResultArrived) {
                    mFirstResultArrived = true;
                }

                if(ResultFormat.getFormat() == 1) {
                    // with VAD the result is only final once stopping was requested
                    if(vadEnabled){
                        if(!stopRequested)
                            notifyResultText(false, result);
                        else
                            notifyResultText(true, result);
                    }else {
                        notifyResultText(true, result);
                    }
                }else{
                    if(vadEnabled && !stopRequested){
                        notifyResultBytes(false, result_bytes);
                    }else {
                        notifyResultBytes(true, result_bytes);
                    }
                }
                break;

            case 2:
                break;

            default:
                break;
        }
    }


    /**
     * Appends data to localpath/<sid>_<index>.pcm. The index restarts at 0 when the session id
     * changes, and each file over maxFileSize moves on to the next index through recursion. For
     * example, if abc_0.pcm already holds 104857601 bytes, the data goes to abc_1.pcm.
     */
    protected void writePcm(byte[] data, String localpath){

        Logs.v("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][writeToFile] [Line "
        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"localpaht=" + localpath);

        if(null == mScySid){
            Logs.v("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][writeToFile] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"sid\u4e3a\u7a7a");
            return;
        }

        FileOutputStream stream = null;

        if(!lastSid.equals(mScySid)){
            fileIndex = 0;
        }


        try {
            String filePath = localpath + "/" + mScySid + "_" + fileIndex + ".pcm";

            Logs.v("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][writeToFile] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"filepath=" + filePath);

            File file = new File(filePath);

            if(file.length() > maxFileSize){
                fileIndex++;
                writePcm(data,localpath);
                return;
            }

            if(!file.exists()){
                file.createNewFile();
            }

            // lastSid is updated only when a write is attempted, so the index reset above happens
            // on the first write of each new session.
            lastSid = mScySid;
            stream = new FileOutputStream(file,true);
            stream.write(data);
            Logs.v("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][writeToFile] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"data.length=" + data.length);
            stream.flush();


        } catch (IOException e) {
            Logs.e("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][writeToFile] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"e="+e);
        }finally {
             try {
                if(stream!=null)
                    stream.close();
            } catch (IOException e) {
                Logs.e("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][writeToFile] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"e="+e);
            }
        }


    }


    /**
     * Appends a VAD frame for messages 23 and 24. fileIndex is shared with writePcm, so the index
     * found here carries over to writePcm while the session id stays the same.
     */
    protected void writeVadPcm(byte[] data, String localpath){

        if(null == vadSid || vadSid.equals("")){
            return;
        }

        FileOutputStream stream = null;
        // The index is reset on every call and counts up past the files over the size limit, so
        // a VAD run writes to the first vadSid_N.pcm file with room. Nothing is written before a
        // VAD session id exists.
        fileIndex = 0;


        try {
            String filePath = localpath + "/" + vadSid + "_" + fileIndex + ".pcm";

            Logs.v("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][vadToFile] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"filepath=" + filePath);

            File file = new File(filePath);

            while(file.length() > maxFileSize){
                fileIndex++;
                file = new File(localpath + "/" + vadSid + "_" + fileIndex + ".pcm");
            }

            if(!file.exists()){
                file.createNewFile();
            }

            stream = new FileOutputStream(file,true);
            stream.write(data);
            Logs.v("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][vadToFile] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"data.length=" + data.length);
            stream.flush();


        } catch (IOException e) {
            Logs.e("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][vadToFile] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"e="+e);
        }finally {
            try {
                if(stream!=null)
                    stream.close();
            } catch (IOException e) {
                Logs.e("AIPSDK","[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][vadToFile] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " +"e="+e);
            }
        }


    }


    /**
     * Sets stopRequested, queues message 3 and stops the recorder on the calling thread.
     * procRecordStopped then finds mRecorder null, so event 22003 is sent once. It returns true in
     * every case.
     */
    public synchronized boolean stopListening(boolean isMSNTimeOut) {
        stopRequested = true;
        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][stopListening] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " );

        mIsStoping = isMSNTimeOut;

        sendMsg(3);
        if (mRecorder != null) {

            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][releaseRecord] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "releaseRecord" );
            mRecorder.stopRecording(true);
            mRecorder = null;

            if (mRecognizerListener != null) {
                mRecognizerListener.onEvent(22003, 0,
                        0, null);
            }
        }
        // Clearing this keeps a session that begins after the stop from being stored as vadSid.
        pendingVadSession = false;

        return true;
    }




    /**
     * Ends any open session, releases the recorder and marks the session exited. With the session
     * now closed, releaseRecord delivers an empty last result unless a last result was already
     * sent or a result message is queued.
     */
    public void finishSession(){
        if(mScyMtts != null && !TextUtils.isEmpty(mScySid)) {
            endSession(mScySid);
        }
        releaseRecord();
        setState(SessionState.exited);
    }
    /**
     * Sets stopRequested and cancelled first, so a procRecordStopped that is running stops polling
     * and returns.
     */
    @Override
    public void cancel(boolean async) {
        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][cancel] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+ "sid:"+mScySid);
        stopRequested = true;
        cancelled = true;
        // If no session is open, releaseRecord already delivers the empty last result here, and
        // the else branch below only adds onEndOfSpeech.
        releaseRecord();

        if(mScyMtts != null  && !TextUtils.isEmpty(mScySid) ){
            Logs.d("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][cancel] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "  + "SCYMTAudioWrite 4");

            // With a session open, the stream is closed with state 4 and the returned text is
            // discarded. The session is then ended and an empty last result is delivered.
            mScyMtts.SCYMTAudioWriteEx(mScySid, new byte[0], 0, 4, new int[1], new int[1], new int[1], new byte[1]);

            if(mScyMtts != null && !TextUtils.isEmpty(mScySid) ){
                endSession(mScySid);
            }

            try {

                 notifyResultText(true, "");

            } catch (SpeechError e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }




        }else if(mRecognizerListener != null){
            mRecognizerListener.onEndOfSpeech();
        }

        super.cancel(async);
    }

    /**
     * Runs when the session ends. It releases the recorder and the engine session before the base
     * class, reports an error through event 20001 and onError unless the run was cancelled, and
     * finally drops the listener so later callbacks do nothing.
     */
    @Override
    protected void onEnd(SpeechError error) {
        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onEnd] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                + "onSessionEnd");
        releaseRecord();

        if(mScyMtts != null  && !TextUtils.isEmpty(mScySid)){
            endSession(mScySid);
            mScySid = "";
        }
        super.onEnd(error);

        if (mRecognizerListener != null) {
            if (cancelRequested) {
                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onEnd] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "RecognizerListener#onCancel");
            } else {
                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onEnd] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "RecognizerListener#onEnd");

                if (error != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("session_id", getSessionID());
                    mRecognizerListener.onEvent(20001, 0, 0, bundle);
                    Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onEnd] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                            + "onError:" + error);
                    mRecognizerListener.onError(error);
                }
            }
        }


        mRecognizerListener = null;
    }


    /**
     * Also reached through message 9. It does nothing unless procSessionBegin has put the session
     * into the recording state.
     */
    public void stopIfRecording() {
        if (SessionState.recording == getState()) {

            if(mRecognizerListener != null && vadEnabled) {
                stopRequested = true;
            }

            stopListening(false);
        }
    }

    /**
     * Reads the recorder-related settings from getParams before the base class parses its own.
     */
    @Override
    protected void parseParams() {
        mAudioSource = getParams().getInt("audio_source", 1);
        int filterDuration = getParams().getInt("filter_audio_time", 0);
        // number of leading bytes to drop: 16-bit samples over the filter duration in ms
        filterBytes = getParams().getInt("sample_rate", super.sampleRate) / 1000 * 16 / 8 * filterDuration;

        mSpeechTimeOut = getParams().getInt( "speech_timeout",mSpeechTimeOut);

        mNeedPostBuffers = getParams().getBoolean("notify_record_data", false);

        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onParseParam] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                + "mSpeechTimeOut=" + mSpeechTimeOut);

        super.parseParams();
    }

    /**
     * Reports a step failure to the listener and then closes everything through finishSession.
     * Because finishSession already ends the session, the listener gets onError before the final
     * onEndOfSpeech.
     */
    @Override
    protected void onMsgProcError(SpeechError error) {
        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onMsgProcError] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                + "onError:" + error);
        if (mRecognizerListener != null) {
            mRecognizerListener.onError(error);
        }
        finishSession();
        if(!TextUtils.isEmpty(mScySid)) {
            Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onMsgProcError] [Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "sessionEnd");
            endSession(mScySid);
        }

        if (mRecognizerListener != null) {
            mRecognizerListener.onEndOfSpeech();
        }
    }



    /**
     * Sends one recorded frame. In VAD mode the frame only goes to audioCache and data.pcm.
     * Otherwise it is written to the engine, and any text that comes back is posted as message 4.
     */
    protected synchronized void uploadData(byte[] data,boolean vad) throws SpeechError {

        String pcmFile = params.getString("savePcm");

        // Needs savePcm both in the start snapshot and as a non-blank value in params. Once turned
        // on, the flag is not cleared in this method.
        if(startParams.indexOf("savePcm") != -1 && pcmFile != null && ! pcmFile.trim().equals("")){
            savePcmEnabled = true;
        }

        // Volume is reported for every frame, whether VAD is on or off.
        notifyVolume(data, computeVolume(data, data.length));
        if (vad){
            audioCache.put(data);
            if(savePcmEnabled){
                appendToFile(dataPcmFile,data);
            }

            if(mScyMtts != null) {

            }
        } else {

            String cur_result;
            int[] ep_status = new int[1];
            int[] reco_status = new int[1];
            int[] len = new int[1];
            int[] ret = new int[1];
            byte[] audio = new byte[2048];

            // state 2 marks a continuing frame, 1 the first frame
            int audio_state = 2;

            if (!mFirstFrameArrived) {
                mFirstFrameArrived = true;
                // The first frame is also reported to the listener as event 22002.
                audio_state = 1;


                if(mRecognizerListener != null ) {
                    mRecognizerListener.onEvent(22002,0, 0, null);
                }
            }



            // Frames that arrive while no session is open are not sent to the engine. This
            // includes frames recorded before message 1 has opened the session.
            if (mScyMtts != null && !TextUtils.isEmpty(mScySid)) {

                int[] errCode = new int[1];

                if(outputPath != null && outputDir != null) {
                    writePcm(data,outputDir);
                }

                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][uploadData] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + " data.lenght:" + data.length);
                cur_result = mScyMtts.SCYMTAudioWriteEx(mScySid, data, data.length, audio_state, ep_status, reco_status, errCode, null);

                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][uploadData] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + " asrResult:" + cur_result);


                mSendBytes += data.length;


                // Seconds of audio sent so far. For example, 32000 bytes at a byte rate of 32000
                // per second log as 1.0.
                if (null != mRecorder)
                    Logs.perf(startTime,"["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][uploadData] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                            + "SEND DATA: " + mSendBytes + ", ts:" + (mSendBytes / (float) mRecorder.getByteRate()));



                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][uploadData] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        +" recogStatus:" + reco_status[0]);
                // Status 5 ends the session and calls onEosEnd before finishSession. cur_result is
                // posted as the last result before finishSession, so no empty last result goes
                // ahead of it, and is not posted again below.
                if (reco_status[0] == 5) {

                    if(mScySid != null || !mScySid.equals("")) {
                        endSession(mScySid);
                    }
                    mRecognizerListener.onEosEnd();
                    if (0 == errCode[0] && !TextUtils.isEmpty(cur_result)) {
                        sendMsg(obtainMessage(4, 5, 0, cur_result));
                        cur_result = "";
                    }
                    finishSession();
                }

                // On a write error the recorder is released and the state set to exited. With a
                // listener, the session is ended and the error thrown to processMessage.
                int writeRet = errCode[0];
                if (0 == writeRet && !TextUtils.isEmpty(cur_result)) {

                    Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][uploadData] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                            + " ex result:" + cur_result);


                    Message msg = obtainMessage(4, 0, 0, cur_result);
                    if (hasMessages(4)) {
                        sendMsg(msg,RecognizeMode.normal,false,0);
                    } else {
                        sendMsg(msg,RecognizeMode.max,false,0);
                    }
                }
                if (0 != writeRet) {

                    releaseRecord();
                    setState(SessionState.exited);

                    Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][uploadData] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                            + "SCYMTAudioWrite error, ret is " + writeRet);
                    if (null != mRecognizerListener) {
                        endSession(mScySid);
                        throw new SpeechError(writeRet);
                    }
                }
            }
        }
    }

    /**
     * Handles message 24: it writes one VAD frame to the open session with the audio state in
     * arg1. ah.pcm and end.pcm are appended around the engine write. Interim text is forwarded
     * only for status 0, and status 5 closes the session.
     */
    protected void writeAudioMessage(Message msg, int audio_state) throws SpeechError {

        String cur_result;
        int[] ep_status = new int[1];
        int[] reco_status = new int[1];
        int[] len = new int[1];
        int[] ret = new int[1];
        byte[] audio = new byte[2048];





        byte[] data = (byte[]) msg.obj;
        if (null == data || 0 == data.length) {
            return;
        }

        if (mScyMtts != null && !TextUtils.isEmpty(mScySid)) {

            int[] errCode = new int[1];


            if(savePcmEnabled){
                appendToFile(ahPcmFile,data);
            }



            // Output is saved only when both output settings are present. writeAsRaw picks the
            // file naming.
            if(outputPath != null && outputDir != null) {
                if(writeAsRaw)
                    writePcm(data, outputDir);
                else
                    writeVadPcm(data,outputDir);
                        }


            cur_result = mScyMtts.SCYMTAudioWriteEx(mScySid, data, data.length, audio_state, ep_status, reco_status, errCode, null);

            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw] "+ "[Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + " asrResult:" + cur_result + ";recogStatus : " + reco_status[0]);

            if(savePcmEnabled){
                appendToFile(endPcmFile,data);
            }

            mSendBytes += data.length;


            if (null != mRecorder)
                Logs.perf(startTime,"["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][uploadData] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "SEND DATA: " + mSendBytes + ", ts:" + (mSendBytes / (float) mRecorder.getByteRate()));




            // Status 5 on a write ends the session at once. The text that came with it is posted
            // as the last result before finishSession; below only status 0 results are forwarded.
            if (reco_status[0] == 5) {

                if(mScySid != null || !mScySid.equals("")) {
                    stopRequested = true;
                    endSession(mScySid);
                }

                if (0 == errCode[0] && !TextUtils.isEmpty(cur_result)) {
                    sendMsg(obtainMessage(4, 5, 0, cur_result));
                }
                finishSession();
            }

            int writeRet = errCode[0];
            // Status 0 with text is posted as an interim result. Any other status with text gets
            // no post here.
            if (0 == writeRet && reco_status[0] == 0 && !TextUtils.isEmpty(cur_result)) {

                Logs.d("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + " ex result:" + cur_result);


                Message msg1 = obtainMessage(4, 0, 0, cur_result);
                if (hasMessages(4)) {
                    sendMsg(msg1,RecognizeMode.normal,false,0);
                } else {
                    sendMsg(msg1,RecognizeMode.normal,false,0);
                }
            }
            // On an error with a listener the state becomes exited and the session ends before the
            // throw. Without a listener the error is only logged.
            if (0 != writeRet) {

                Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "SCYMTAudioWrite error, ret is " + writeRet);
                if (null != mRecognizerListener) {
                    stopRequested = true;
                    setState(SessionState.exited);
                    endSession(mScySid);
                    throw new SpeechError(writeRet);
                }
            }
        }
    }

    /**
     * Handles message 23: it writes one VAD frame and then polls for results until status 5 or an
     * error. It then ends the session, so each message 23 uses up the session it was written to.
     */
    protected synchronized void writeAudioMessageGrs(Message msg, int audio_state) throws SpeechError {

        String cur_result;
        int[] ep_status = new int[1];
        int[] reco_status = new int[1];
        int[] len = new int[1];
        int[] ret = new int[1];
        byte[] audio = new byte[2048];


        byte[] data = (byte[]) msg.obj;
        if (null == data || 0 == data.length) {
            return;
        }

        if (mScyMtts != null && !TextUtils.isEmpty(mScySid)) {

            int[] errCode = new int[1];

            // The debug copies are appended before and after the engine write, just as in
            // writeAudioMessage.
            if(savePcmEnabled){
                appendToFile(ahPcmFile,data);
            }

            if(outputPath != null && outputDir != null) {
                writeVadPcm(data,outputDir);
            }

            cur_result = mScyMtts.SCYMTAudioWriteEx(mScySid, data, data.length, audio_state, ep_status, reco_status, errCode, null);

            Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] "+ "[Line "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+ " asrResult:" + cur_result + "; recogStatus : " + reco_status[0]);


            if(savePcmEnabled){
                appendToFile(endPcmFile,data);
            }

            mSendBytes += data.length;


            if (null != mRecorder)
                Logs.perf(startTime,"["+ Thread.currentThread().getName() +"]"+"[MscRecognizer][auw_grs_sse] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "SEND DATA: " + mSendBytes + ", ts:" + (mSendBytes / (float) mRecorder.getByteRate()));





            // A final status from the write itself closes the session and posts that text as the
            // last result. The polling loop below then does not run.
            if (reco_status[0] == 5) {

                if(mScySid != null || !mScySid.equals("")) {
                    stopRequested = true;
                    endSession(mScySid);
                }

                if (0 == errCode[0] && !TextUtils.isEmpty(cur_result)) {
                    sendMsg(obtainMessage(4, 5, 0, cur_result));
                }
                finishSession();
            }

            int writeRet = errCode[0];
            if (0 == writeRet && reco_status[0] == 0 && !TextUtils.isEmpty(cur_result)) {
                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + " asrResult:" + cur_result);


                Message msg1 = obtainMessage(4, 0, 0, cur_result);
                if (hasMessages(4)) {
                    sendMsg(msg1,RecognizeMode.normal,false,0);
                } else {
                    sendMsg(msg1,RecognizeMode.normal,false,0);
                }
            }

            // After the frame, results are polled until status 5 or an error, so each message 23
            // blocks until its result is final. Here time_out is read from getParams();
            // procRecordStopped reads it from params.
            while(reco_status[0] != 5 && errCode[0] == 0) {
                int wait = getParams().getInt("time_out", 5);

                cur_result = mScyMtts.SCYMTGetResultEx(mScySid, reco_status, wait, errCode, null);
                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTGetResultEx cur_result: " + cur_result);

                if (0 == errCode[0]) {
                    try {
                        JSONObject json = new JSONObject(cur_result);
                        String text = null;

                        if (json.has("result")) {
                            text = json.getString("result");
                        } else if (json.has("rec_result")) {
                            text = json.getString("rec_result");
                        }

                        Message msg1 = obtainMessage(4, reco_status[0], 0, cur_result);

                        Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] [Line "
                                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "auw_grs_sse, the last msg is " + cur_result);

                        if (hasMessages(4)) {
                            sendMsg(msg1,RecognizeMode.normal,false,0);
                        } else {
                            sendMsg(msg1,RecognizeMode.normal,false,0);
                        }
                    } catch (JSONException e) {
                        Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] [Line "
                                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "e=" + e);
                    }

                }

            }

            // A polling error is thrown only with a listener attached. Otherwise it is logged and
            // the method goes on to end the session.
            if (0 != errCode[0]) {

                Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "SCYMTGetResultEx,SCYMTGetResultEx error, ret is " + errCode[0]);
                releaseRecord();
                if (null != mRecognizerListener) {
                    stopRequested = true;
                    endSession(mScySid);
                    throw new SpeechError(errCode[0]);
                } else {
                    Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] [Line "
                            + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "-proc_Msg_Record_Stoped--SCYMTGetResultEx--");
                }
            }

            // Runs after every polled frame. Later messages 23 are skipped by the session check
            // until a new session id is set.
            endSession(mScySid);

            if (0 != writeRet) {

                Logs.v("AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][auw_grs_sse] [Line "
                        + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
                        + "SCYMTAudioWrite error, ret is " + writeRet);
                if (null != mRecognizerListener) {
                    stopRequested = true;
                    setState(SessionState.exited);
                    endSession(mScySid);
                    throw new SpeechError(writeRet);
                }
            }
        }
    }

    /**
     * Receives PCM data from the recorder, drops the configured leading bytes
     * and queues the rest for upload.
     */
    @Override
    public void onAudioData(byte[] data, int offset, int len) {
        // Ignores empty input and lengths longer than the buffer.
        if (data == null || len <= 0 || data.length < len) {
            return;
        }


        // Frames recorded while the session is not running are dropped.
        if (len > 0 && isRunning() ) {

            if (!mRecordStarted) {
                mRecordStarted = true;
            }

            byte[] dst = null;

            // For example, with filterBytes 1500 and frames of 1280 bytes, the first frame is
            // dropped whole, leaving 220. From the second frame 1060 bytes starting at offset +
            // 220 are queued, and after that every frame is queued in full.
            if (filterBytes > 0) {
                if (filterBytes >= len) {
                    filterBytes -= len;
                } else {
                    int drop = filterBytes;
                    dst = new byte[len - drop];
                    System.arraycopy(data, offset + drop, dst, 0, len - drop);
                    sendMsg(obtainMessage(2, dst));
                    filterBytes = 0;
                }
            } else {
                // The frame is copied because the recorder may reuse its buffer before message 2
                // is handled.
                dst = new byte[len];
                System.arraycopy(data, offset, dst, 0, len);
                sendMsg(obtainMessage(2, dst));
            }
        }

    }


    /**
     * A recorder error queues message 14 to end the open session, and the listener is told at once
     * on the calling thread.
     */
    @Override
    public void onError(SpeechError error) {
        Logs.e( "AIPSDK", "[" + Thread.currentThread().getName() + "]" + "[MscRecognizer][onError] [Line "
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + "onError:" + error);
        sendMsg(14,RecognizeMode.max,false,0);
        if (mRecognizerListener != null) {
            mRecognizerListener.onError(error);
        }
    }

    @Override
    public void onRecordStarted(boolean isRecording) {

    }

    /**
     * Only a VadAudioRecorder being released triggers a stop, with isMSNTimeOut true.
     */
    @Override
    public void onRecordReleased() {

        if(mRecorder != null && mRecorder instanceof VadAudioRecorder ){
            stopListening(true);
        }
    }


    /**
     * Returns an empty string when no session is open.
     */
    @Override
    public String getSessionID(){
        return TextUtils.isEmpty(mScySid)?"":mScySid;
    }

    /**
     * Current index of the pcm output file. writePcm, writeVadPcm and prepareOutputFile all use
     * it.
     */
    private long fileIndex = 0;
    private String lastSid = "";
    /**
     * The thread built here is never started. procStart replaces it with a new thread whenever it
     * is not alive, because a Thread can be started only once.
     */
    Thread vadThread = new Thread(new AudioFeedRunnable(this), "tVad");

    File currentFile = null;


    /**
     * Creates the folder if needed and touches the first output file, named by vadSid in VAD mode
     * and by mScySid otherwise, by opening it for append and closing it. It returns false only
     * when the file cannot be opened; other I/O errors still return true.
     */
    public boolean prepareOutputFile(String path) {
        File fd = new File(path);
        if(!fd.exists()){
            fd.mkdirs();
        }

        try {
            if(vadEnabled) {
                currentFile = new File(fd,vadSid+"_"+fileIndex+".pcm");
            }else{
                currentFile = new File(fd,mScySid+"_"+fileIndex+".pcm");
            }
            FileOutputStream fileOutputStream = new FileOutputStream(currentFile,true);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }
}
