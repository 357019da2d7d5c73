/*
 * Each session is a Handler bound to the given thread's Looper, so every message, including the
 * end message, runs serially there. prepare resets cancellation, moves the state to start, reads
 * sample_rate and queues message 0, which a subclass handles to begin work. isRunning is true
 * between init and exited. exit makes sure onEnd is queued only once.
 */
package com.iflytek.aipsdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

/**
 * A speech session run as messages on its own thread. Subclasses handle their messages in
 * processMessage; an error thrown there goes to onMsgProcError and ends the session. exit queues
 * the end behind the messages already sent, so their results still go out before onEnd.
 */
public abstract class SessionBase extends Handler {
	private static final int MSG_END = 100;

	protected Context context;
	/**
	 * Default 16000 Hz, replaced in parseParams by sample_rate when it parses as an int; e.g.
	 * "sample_rate=8000" gives 8000, while "abc" keeps 16000.
	 */
	public int sampleRate = 16000;
	protected int mSpeechTimeOut = 60000;
	/**
	 * Elapsed-realtime milliseconds of the last activity; it stays 0 until updateTimeoutMsg first
	 * runs.
	 */
	protected long lastResultTime = 0;
	/**
	 * Set by cancel and cleared by prepare; volatile because cancel may run off the session
	 * thread.
	 */
	protected volatile boolean cancelRequested = false;

	private HashParam mParams = new HashParam();
	/**
	 * Read by isRunning from other threads while the session thread changes it.
	 */
	private volatile SessionState mState = SessionState.init;

	public SessionBase(Context context, HandlerThread thread) {
		super(thread.getLooper());
		this.context = context;
	}

	public HashParam getParams() {
		return mParams;
	}

	public void setParams(HashParam params) {
		// null resets the parameters to an empty set, so getParams never returns null.
		mParams = params == null ? new HashParam() : params;
	}

	public abstract String getSessionID();

	public SessionState getState() {
		return mState;
	}

	protected void setState(SessionState state) {
		mState = state;
	}

	public boolean isRunning() {
		return mState != SessionState.init && mState != SessionState.exited;
	}

	/** Starts the session: reads the parameters and queues message 0. */
	protected void prepare() {
		cancelRequested = false;
		setState(SessionState.start);
		parseParams();
		sendMsg(0);
	}

	protected void parseParams() {
		sampleRate = mParams.getInt("sample_rate", sampleRate);
	}

	protected void processMessage(Message msg) throws Exception {
	}

	@Override
	public void handleMessage(Message msg) {
		// A message with what 100 is taken as the end and its obj as the error, before
		// processMessage could see it.
		if (msg.what == MSG_END) {
			onEnd((SpeechError) msg.obj);
			return;
		}
		try {
			processMessage(msg);
		} catch (Exception e) {
			// Other exceptions are wrapped, and their code becomes -1 through
			// SpeechError(Exception).
			SpeechError error = e instanceof SpeechError ? (SpeechError) e : new SpeechError(e);
			Logs.e("AIPSDK", "[SessionBase][handleMessage] msg " + msg.what + " error:" + error);
			onMsgProcError(error);
			// After a failure the session exits with that error, so onEnd receives it.
			exit(error);
		}
	}

	protected void onMsgProcError(SpeechError error) {
	}

	/** Ends the session once: onEnd runs after the messages already queued. */
	protected void exit(SpeechError error) {
		// A second exit, e.g. cancel after an error, does nothing, so onEnd runs once.
		if (mState == SessionState.exited) {
			return;
		}
		setState(SessionState.exited);
		// sendMessage appends, so messages already due run before onEnd, while delayed ones due
		// later run after it.
		sendMessage(obtainMessage(MSG_END, error));
	}

	protected void onEnd(SpeechError error) {
		Logs.d("AIPSDK", "[SessionBase][onEnd] error:" + error);
	}

	public void cancel(boolean async) {
		// cancel ends with a null error; async is not consulted here.
		cancelRequested = true;
		exit(null);
	}

	public void sendMsg(int what) {
		sendMsg(what, RecognizeMode.normal, false, 0);
	}

	public void sendMsg(Message msg) {
		sendMsg(msg, RecognizeMode.normal, false, 0);
	}

	public void sendMsg(int what, RecognizeMode mode, boolean last, int delay) {
		sendMsg(obtainMessage(what), mode, last, delay);
	}

	/** max puts the message at the front of the queue; normal appends it after delay ms. */
	public void sendMsg(Message msg, RecognizeMode mode, boolean last, int delay) {
		if (mode == RecognizeMode.max) {
			sendMessageAtFrontOfQueue(msg);
		} else {
			// normal with delay 0 appends in sending order.
			sendMessageDelayed(msg, delay);
		}
	}

	/** Marks the session as active now (results or audio arrived). */
	protected void updateTimeoutMsg() {
		lastResultTime = SystemClock.elapsedRealtime();
	}
}
