/*
 * Manages a single native audio session held in sid, and feeds it microphone or caller-supplied
 * audio. startRecord creates the session from the parsed params and then opens a recorder whose
 * callbacks go to PcmRecordAdapter. That adapter posts copied chunks to audioHandler. init creates
 * a session without a recorder, so the caller pushes bytes through startUnSpeex. audioHandel
 * passes each chunk to mtScylla and sends the returned buffer to listener. A nonzero status tears
 * down both the recorder and the session. Every create destroys any earlier session first, and an
 * empty sid means no session is open.
 */
package com.iflytek.aipsdk.audio;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.ResourceUtil;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

public class AudioHelper {

	/**
	 * Used as the log prefix here and by PcmRecordAdapter through the helper reference.
	 */
	final String TAG = AudioHelper.class.getSimpleName();
	private mt_scylla mtScylla = new mt_scylla();
	Context context;
	/**
	 * Handle returned by SCYMTAudioCreate. It is set back to "" after each destroy, so a second
	 * stopRecord or a later create skips the destroy call.
	 */
	String sid;
	AudioHandler audioHandler = new AudioHandler(this);
	/** 声音输入源 */
	private AudioRecorder recorder;
	/**
	 * Count of leading recorded bytes that PcmRecordAdapter discards and counts down. Nothing in
	 * this class changes it from 0.
	 */
	int filter_audio = 0;
	/**
	 * Written by startRecord from the "mi" param and read by start when it builds the recorder.
	 */
	private int frameMs = 40;
	AudioListener listener;
	public AudioHelper(Context c) {
		context = c;
	}
	
	AudioRecordCallback pcmRecordListener = new PcmRecordAdapter(this);

	private int start() {
		// A new recorder is built on every start, using the frame length chosen in startRecord.
		// A recorder left from an earlier start is stopped first, so it does not keep the microphone.
		if (null != recorder) {
			recorder.stopRecording(true);
		}
		// Built with arguments 16000, 16, 1 and the frame length chosen in startRecord.
		recorder = new AudioRecorder(16000, 16, 1,
				frameMs);
		try {
			recorder.startRecording(pcmRecordListener);
		}
		catch (SpeechError e) {
			Logs.e("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][start] "+"[Line "
			+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+ e.getMessage());
			// The recorder's own error code becomes startRecord's return value.
			return e.getErrorCode();
		}

		return 0;
	}

	/**
	 * The one-element arrays are out-parameters filled by the native call. lenghs[0] is the valid
	 * byte count of rbuffer, and status[0] alone picks the success or teardown path.
	 */
	final int audioHandel(byte[] data) {
		int[] lenghs = new int[1];
		int[] status = new int[1];
		int[] ept = new int[1];
		Logs.e("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][audioHandel] "+"[Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"--sid--"+sid+" data.lenght:"+data.length);
		byte[] rbuffer = mtScylla.SCYMTAudioHandel(sid, data, data.length,
				lenghs, status, ept);
		if (status[0] == 0) {
			if (null != listener) {
				listener.onRecordBuffer(rbuffer, lenghs[0]);
			}
		} else {
			
			// On a nonzero status the recorder is stopped before the session is destroyed. The
			// status is still returned, so startUnSpeex callers see it as well as the listener.
			if (null != recorder) {
				recorder.stopRecording(true);
			}
			if (!TextUtils.isEmpty(sid)) {
				mtScylla.SCYMTAudioDestory(sid);
				sid = "";
			}
			if (null != listener) {
				Logs.e("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][audioHandel] "+"[Line "
						+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"onError:"+status[0]);
				listener.onError(status[0]);
			}
		}
		return status[0];
	}

	public int startRecord(String param, AudioListener featureListener) {
		if (!TextUtils.isEmpty(sid)) {
			mtScylla.SCYMTAudioDestory(sid);
			sid = "";
		}
		listener = featureListener;
		int[] errorcode = new int[1];
		HashParam hash = new HashParam();
		hash.putMultiParam(param);
		// Only 80, 100 and 160 are kept. Any other value, or a missing "mi", gives 40; for
		// example, mi=120 results in 40 ms frames.
		final int msc = hash.getInt("mi", 40);
		switch (msc) {
		case 100:
			frameMs = 100;
			break;
		case 80:
			frameMs = 80;
			break;
		case 160:
			frameMs = 160;
			break;
		default:
			frameMs = 40;
			break;
		}
		final String filename=hash.getString("vad_res");
		if(!TextUtils.isEmpty(filename)){
			// A res value of 1 is mapped to 2 before the path is built, and other values pass
			// unchanged. "res" is then removed, so hash.toString() no longer carries it to the
			// native create.
			int resType = hash.getInt("res",0);
			if(resType ==1){
				resType = 2;
			}
			String vad_file = ResourceUtil.generateResourcePath(context, resType, filename);
			hash.putParam("vad_res", vad_file);
			hash.removeParam("res");	
		}
		param = hash.toString();
		Logs.d("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][startRecord] "+"[Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"SCYMTAudioCreate param:"+param);
		sid = mtScylla.SCYMTAudioCreate(param, errorcode, null);
		// The recorder is started only when creation succeeded. The error code is returned either
		// way.
		// A recorder that fails to start gives its own code instead.
		if(errorcode[0]==0){
		errorcode[0] = start();
		}
		return errorcode[0];
	}
	
	/**
	 * Returns the native destroy code, or 0 when no session was open.
	 */
	public int stopRecord(){
		int errorcode = 0;
		if (null != recorder) {
			recorder.stopRecording(true);
		}
		if (!TextUtils.isEmpty(sid)) {
			errorcode = mtScylla.SCYMTAudioDestory(sid);
			sid = "";
		}
		return errorcode;
	}
	
	/**
	 * Reports a failed create through the listener rather than a return value, so audioListener
	 * must not be null. sid still takes whatever the create returned.
	 */
	public void init(String param,AudioListener audioListener){
		if (!TextUtils.isEmpty(sid)) {
			mtScylla.SCYMTAudioDestory(sid);
			sid = "";
		}
		listener = audioListener;
		int[] errorCode =  new int[1];
		Logs.d("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][init] "+"[Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"SCYMTAudioCreate param:"+param);
		sid  = mtScylla.SCYMTAudioCreate(param, errorCode, null);
		if (errorCode[0] != 0) {
			Logs.e("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][audioHandel] "+"[Line "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"init:"+errorCode[0]);
			audioListener.onError(errorCode[0]);
		}
	}
	public int startUnSpeex(byte[] buffer){
		return audioHandel(buffer);
	}
}
