/*
 * Process-wide front end for a RecognizerImpl engine. createRecognizer builds one instance, and
 * later calls return it while ignoring their arguments. startListening copies the session
 * parameters set through setParameter into the engine and starts it; writeAudio, stopListening and
 * cancel act only while the engine reports running, and otherwise log. destroy releases the engine
 * and clears the shared instance so a later createRecognizer builds a new one.
 */
package com.iflytek.aipsdk.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.aipsdk.common.InitListener;
import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.aipsdk.common.SpeechServiceBase;
import com.iflytek.util.Logs;

public final class SpeechRecognizer extends SpeechServiceBase {
	/**
	 * Shared instance, set by createRecognizer and cleared by destroy.
	 */
	private static SpeechRecognizer mInstance = null;

	private RecognizerImpl mRecognizer = null;
	private final static String TAG = "SpeechRecognizer";

	InitListener mInitListener = null;
	private Handler mUiHandler = null;

	/**
	 * Message 0 is queued to UiHandler only after the engine is built, and it is handled later on
	 * the main looper.
	 */
	protected SpeechRecognizer(Context context, InitListener l) {
		this.mUiHandler = new UiHandler(this, Looper.getMainLooper());

		this.mInitListener = l;
		this.mRecognizer = new RecognizerImpl(context);
		Message.obtain(this.mUiHandler, 0, 0, 0, null).sendToTarget();
	}

	/**
	 * Synchronized so concurrent first calls build a single instance; an existing instance is
	 * returned even when a different context or listener is passed.
	 */
	public static synchronized SpeechRecognizer createRecognizer(
			Context context, InitListener listener) {
		if (null == mInstance) {
			mInstance = new SpeechRecognizer(context, listener);
		}
		return mInstance;
	}

	public static SpeechRecognizer getRecognizer() {
		return mInstance;
	}

	/**
	 * Returns "" whether or not an engine exists.
	 */
	public String getVersion(String resultType) {
		if (this.mRecognizer == null)
			return "";
		return "";
	}

	public int startListening(RecognizerListener listener) {
		if (this.mRecognizer == null)
			return 21001;
		// Parameters are copied on each start, so setParameter changes take effect at the next
		// startListening.
		this.mRecognizer.setParameter(this.mSessionParams);
		return this.mRecognizer.start(listener);
	}

	public int writeAudio(byte[] buffer, int offset, int length) {
		// When the engine is not running, 21004 is returned and the audio is not passed on.
		if ((this.mRecognizer == null) || (!this.mRecognizer.isRunning())) {
			Logs.e("AIPSDK", new StringBuilder()
					.append("[")
					.append(Thread.currentThread().getName())
					.append("][")
					.append(TAG)
					.append("][writeAudio] ")
					.append("[Line ")
					.append(Thread.currentThread().getStackTrace()[2].getLineNumber())
					.append("] ")
					.append("SpeechRecognizer writeAudio failed, is not running")
					.toString());

			Logs.e("AIPSDK", new StringBuilder()
					.append("[")
					.append(Thread.currentThread().getName())
					.append("][")
					.append(TAG)
					.append("][writeAudio] ")
					.append("[Line ")
					.append(Thread.currentThread().getStackTrace()[2].getLineNumber())
					.append("] ").append("onError:").append(21004).toString());

			return 21004;
		}
		return this.mRecognizer.writeAudio(buffer, offset, length);
	}

	public void stopListening() {
		if ((this.mRecognizer == null) || (!this.mRecognizer.isRunning())) {
			Logs.e("AIPSDK", new StringBuilder()
					.append("[")
					.append(Thread.currentThread().getName())
					.append("][")
					.append(TAG)
					.append("][stopListening] ")
					.append("[Line ")
					.append(Thread.currentThread().getStackTrace()[2].getLineNumber())
					.append("] ")
					.append("SpeechRecognizer stopListening failed, is not running")
					.toString());
			return;
		}
		this.mRecognizer.stop();
	}

	public boolean isListening() {
		if ((this.mRecognizer == null) || (!this.mRecognizer.isRunning()))
			return false;
		return true;
	}

	public void cancel() {
		if ((this.mRecognizer == null) || (!this.mRecognizer.isRunning())) {
			Logs.e("AIPSDK", new StringBuilder()
					.append("[")
					.append(Thread.currentThread().getName())
					.append("][")
					.append(TAG)
					.append("][cancel] ")
					.append("[Line ")
					.append(Thread.currentThread().getStackTrace()[2].getLineNumber())
					.append("] ")
					.append("SpeechRecognizer cancel failed, is not running")
					.toString());

			return;
		}
		this.mRecognizer.cancel(true);
	}

	@Override
	public boolean setParameter(String key, String value) {
		return super.setParameter(key, value);
	}

	@Override
	public String getParameter(String key) {
		return super.getParameter(key);
	}

	/**
	 * release is called again until it returns true, so this method only returns true and the
	 * shared instance is always cleared.
	 */
	public boolean destroy() {
		boolean ret = false;
		if (null != this.mRecognizer) {
			ret = this.mRecognizer.release();
		}
		while (!ret) {
			ret = this.mRecognizer.release();
		}
		if (ret) {
			mInstance = null;
		}
		// The log line is written only when SpeechUtility has an instance.
		if (SpeechUtility.getUtility() != null) {
			Logs.d("AIPSDK", new StringBuilder()
					.append("[")
					.append(Thread.currentThread().getName())
					.append("][")
					.append(TAG)
					.append("][destroy] ")
					.append("[Line ")
					.append(Thread.currentThread().getStackTrace()[2].getLineNumber())
					.append("] ").append("Destory asr engine.").toString());
		}
		return ret;
	}

	public String getSessionID() {
		// Returns "" when no engine exists.
		return this.mRecognizer == null ? "" : this.mRecognizer.getSessionId();
	}
}
