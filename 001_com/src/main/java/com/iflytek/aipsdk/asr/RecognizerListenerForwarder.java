/*
 * Wraps a client RecognizerListener and re-posts most callbacks to the main thread through
 * ForwardingHandler, so the engine may call it from any thread. onResult with isLast and onError
 * also finish the session: they save buffered audio when asr_audio_path is set and release the
 * recognizer's lock. Results dispatched on the main thread return through accumulateResult, which
 * keeps a running text and hands it to the client's onSpicedResult. onWakeUp is the one callback
 * called directly on the caller's thread.
 */
package com.iflytek.aipsdk.asr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.aipsdk.util.FileUtil;
import com.iflytek.aipsdk.util.FuncAdapter;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

import org.json.JSONException;
import org.json.JSONObject;

final class RecognizerListenerForwarder implements RecognizerListener {
	final RecognizerImpl recognizer;
	/**
	 * Concatenation of the result text of every result whose pgs flag was "1"; it starts empty and
	 * only grows.
	 */
	private String accumulated;
	RecognizerListener listener = null;
	private boolean stopped;
	private Handler handler;

	public RecognizerListenerForwarder(RecognizerImpl recognizer,
			RecognizerListener listener) {
		this.recognizer = recognizer;
		this.listener = null;
		this.stopped = false;
		this.accumulated = "";
		this.handler = new ForwardingHandler(this, Looper.getMainLooper());

		this.listener = listener;
	}

	/**
	 * Builds a new JSON result whose "result" is the accumulated text plus this result's text,
	 * copying pgs, speed and RequestTime as integers. Example: accumulated "hello " and
	 * {"result":"world","pgs":1} give {"result":"hello world","pgs":1}, after which accumulated
	 * becomes "hello world".
	 */
	final void accumulateResult(RecognizerResult recognizerResult, Boolean isLast) {
		try {
			JSONObject result = new JSONObject();
			String resultStr = recognizerResult.getResultString();

			// An empty final result is not parsed; the client gets the whole accumulated text with
			// pgs 1.
			if ((resultStr.equals("")) && (isLast.booleanValue())) {
				result.put("result", this.accumulated);
				result.put("pgs", 1);
				recognizerResult = new RecognizerResult(result.toString());
				this.listener.onSpicedResult(recognizerResult, isLast.booleanValue());
				return;
			}

			// Result text that is not JSON ends in the catch below, and no spiced result is sent
			// for it.
			JSONObject nresult = new JSONObject(resultStr);
			String tmpstr = nresult.optString("result");
			String flag = nresult.optString("pgs");
			String speed = nresult.optString("speed");
			String RequestTime = nresult.optString("RequestTime");
			if (!tmpstr.equals("")) {
				result.put("result", this.accumulated + tmpstr);
			}

			if (!flag.equals("")) {
				result.put("pgs", Integer.parseInt(flag));
			}
			if (!speed.equals("")) {
				result.put("speed", Integer.parseInt(speed));
			}
			if (!RequestTime.equals("")) {
				result.put("RequestTime", Integer.parseInt(RequestTime));
			}
			recognizerResult = new RecognizerResult(result.toString());
			this.listener.onSpicedResult(recognizerResult, isLast.booleanValue());
			// Only pgs "1" is stored; other results are sent with the prefix but do not extend it.
			if ("1".equals(flag))
				this.accumulated += tmpstr;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVolumeChanged(int volume, byte[] data) {
		Message m = this.handler.obtainMessage(1, volume, 0, data);
		this.handler.sendMessage(m);
	}

	@Override
	public void onEndOfSpeech() {
		Logs.e("AIPSDK",
				new StringBuilder()
						.append("[")
						.append(Thread.currentThread().getName())
						.append("][")
						.append("SpeechRecognizerImpl")
						.append("][onEndOfSpeech] ")
						.append("[Line ")
						.append(Thread.currentThread().getStackTrace()[2]
								.getLineNumber()).append("] ")
						.append("onEndOfSpeech").toString()
				);
		Message m = this.handler.obtainMessage(3, 0, 0, null);
		this.handler.sendMessage(m);
		// The flag is set on the calling thread right after the message is queued, before the
		// client's onEndOfSpeech runs on the main thread.
		this.recognizer.finished = true;
	}

	@Override
	public void onResult(RecognizerResult result, boolean isLast) {
		// The session is finished on the calling thread before the final result is queued for the
		// main thread.
		if (isLast) {
			finishSession();
		}
		Message m = this.handler.obtainMessage(4, isLast ? 1 : 0, 0, result);
		this.handler.sendMessage(m);
	}

	/**
	 * Writes the session's buffered audio to asr_audio_path, then formats it with audio_format and
	 * sample_rate, which defaults to the session's sampleRate. The unlock runs whether or not a
	 * path is set or the save succeeded.
	 */
	protected void finishSession() {
		String path = this.recognizer.session.getParams().getString(
				"asr_audio_path");
		if (!TextUtils.isEmpty(path)) {
			boolean ret = FileUtil.saveFile(
					this.recognizer.session.getBufferQueue(),
					path);

			if (ret) {
				String format = this.recognizer.session.getParams().getString(
						"audio_format", null);
				FileUtil.formatPcm(format, path, this.recognizer.session
						.getParams().getInt(
								"sample_rate",
								this.recognizer.session.sampleRate));
			}
		}
		FuncAdapter.UnLock(this.recognizer.engineHandle, this.recognizer.lock,
				null);
	}

	@Override
	public void onSessionID(String sid) {
		Message m = this.handler.obtainMessage(7, sid);
		this.handler.sendMessage(m);
	}

	@Override
	public void onEosEnd() {
		Message m = this.handler.obtainMessage(8);
		this.handler.sendMessage(m);
	}

	/**
	 * Accumulated results reach the client through accumulateResult calling the client listener
	 * directly, not through this method.
	 */
	@Override
	public void onSpicedResult(RecognizerResult recognizerResult, boolean isLast) {
	}

	@Override
	public void onBeginOfSpeech() {
		Logs.d("AIPSDK", new StringBuilder()
				.append("[")
				.append(Thread.currentThread().getName())
				.append("][")
				.append("SpeechRecognizerImpl")
				.append("][onBeginOfSpeech] ")
				.append("[Line ")
				.append(Thread.currentThread().getStackTrace()[2].getLineNumber())
				.append("] ").append("onBeginOfSpeech").toString());
		Message m = this.handler.obtainMessage(2, 0, 0, null);
		this.handler.sendMessage(m);
	}

	@Override
	public void onError(SpeechError error) {

		Logs.e("AIPSDK",
				new StringBuilder()
						.append("[")
						.append(Thread.currentThread().getName())
						.append("][")
						.append("SpeechRecognizerImpl")
						.append("][handleMessage] ")
						.append("[Line ")
						.append(Thread.currentThread().getStackTrace()[2]
								.getLineNumber()).append("] ")
						.append("onError:").append(error).toString()
				);

		// As with a final result, audio is saved and the lock released before the error is queued
		// to the main thread.
		finishSession();
		Message m = this.handler.obtainMessage(0, error);
		this.handler.sendMessage(m);

		this.recognizer.finished = true;
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		// The event's what, two ints and Bundle are packed into their own Message and carried as
		// obj of message 6, which ForwardingHandler unpacks.
		Message m2 = new Message();

		m2.what = eventType;
		m2.arg1 = arg1;
		m2.arg2 = arg2;
		m2.obj = obj;

		Message m = this.handler.obtainMessage(6, 0, 0, m2);
		this.handler.sendMessage(m);
	}

	@Override
	public void onWakeUp(String keyword, int score) {
		// Not posted to the handler, so the client's onWakeUp runs on the thread that called this.
		if (null != this.listener) {
			this.listener.onWakeUp(keyword, score);
		}
	}
}
