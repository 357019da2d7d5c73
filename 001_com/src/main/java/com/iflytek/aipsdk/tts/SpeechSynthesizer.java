/*
 * Two HandlerThreads are used: one for the MscSynthesizer sessions and one for playback. Each
 * startSpeaking stops any speech still going, builds the session parameters from the setNewParams
 * string, reads ttsplay from "params", and wraps the listener in a Speech. Speech forwards buffers
 * at once on the session thread but posts playback and completion to the player. Pause, resume and
 * stop share the synthesizer's monitor with the player's wait loop.
 */
package com.iflytek.aipsdk.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

import com.iflytek.aipsdk.common.InitListener;
import com.iflytek.aipsdk.common.SpeechServiceBase;
import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.SpeechError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Synthesizes text with a new MscSynthesizer session per start and plays the audio (16 kHz mono
 * PCM) unless the "params" parameter holds ttsplay=false; the audio also goes to the listener and,
 * with output set, to the session's file. Playback, its progress and the completion run in order on
 * the player thread, so onCompleted comes after the audio has played out.
 */
public class SpeechSynthesizer extends SpeechServiceBase {
	private final Context context;
	private final HandlerThread thread;
	private final HandlerThread playerThread;
	private final Handler player;
	/**
	 * Both strings are kept across calls and applied to every later startSpeaking.
	 */
	private String newParams = "";
	private String paramEx = "";
	private MscSynthesizer session;
	private Speech current;
	/**
	 * Shared by all Speech objects and reset to false at each startSpeaking.
	 */
	private volatile boolean paused = false;

	public SpeechSynthesizer(Context context, InitListener listener) {
		this.context = context;
		this.thread = new HandlerThread("MscSynthesizer");
		this.thread.start();
		this.playerThread = new HandlerThread("TtsPlayer");
		this.playerThread.start();
		this.player = new Handler(playerThread.getLooper());
		if (listener != null) {
			listener.onInit(0);
		}
	}

	public void setNewParams(String params) {
		this.newParams = params == null ? "" : params;
	}

	public void setParamEx(String paramEx) {
		this.paramEx = paramEx;
	}

	public synchronized int startSpeaking(String text, final SynthesizerListener listener) {
		if (isSpeaking()) {
			stopSpeaking();
		}
		HashParam hash = new HashParam();
		hash.putMultiParam(newParams);
		HashParam play = new HashParam();
		play.putMultiParam(getParameter("params"));
		// ttsStop is static, so clearing it affects every synthesizer instance.
		MscSynthesizer.ttsStop = false;
		paused = false;
		// ttsplay defaults to true, so audio plays unless params sets it to false or 0.
		current = new Speech(listener, play.getBoolean("ttsplay", true));
		session = new MscSynthesizer(context, hash, thread, newParams);
		session.setParamEx(paramEx);
		session.startSynthesis(text, current);
		return 0;
	}

	/** One utterance: the session's callbacks, its playback and its single completion. */
	private class Speech implements TtsListener {
		final SynthesizerListener listener;
		final boolean ttsPlay;
		/**
		 * Set only by stopSpeaking and read on both the session and the player thread.
		 */
		volatile boolean stopped = false;
		/**
		 * Set by finish, so isSpeaking turns false only after the audio has drained and
		 * onCompleted has run.
		 */
		volatile boolean done = false;
		volatile AudioTrack track;
		/**
		 * Count of 16-bit samples written so far, compared with the playback head in finish; e.g.
		 * a 3200-byte chunk adds 1600.
		 */
		long frames = 0;

		Speech(SynthesizerListener listener, boolean ttsPlay) {
			this.listener = listener;
			this.ttsPlay = ttsPlay;
		}

		@Override
		public void onSessionBegin(String sid) {
			listener.onSessionID(sid);
		}

		@Override
		public void onResult(final ArrayList<byte[]> audio, final int progress, final int beginPos, final int endPos,
				String info, String localPath) {
			if (stopped) {
				return;
			}
			for (byte[] chunk : audio) {
				// With a localPath, each chunk is appended to that file, which is opened once per
				// chunk.
				if (localPath != null) {
					append(localPath, chunk);
				}
				listener.onBufferData(chunk);
			}
			listener.onBufferProgress(progress, beginPos, endPos, info);
			if (ttsPlay) {
				// The list goes to the player thread, which uses it after onResult returns, so
				// batches play in arrival order.
				player.post(new Runnable() {
					@Override
					public void run() {
						play(audio, progress, beginPos, endPos);
					}
				});
			}
		}

		@Override
		public void onAudioSaved(String localPath, int code) {
			if (!stopped) {
				listener.onBufferCompleted(localPath, code);
			}
		}

		@Override
		public void onCompleted(final SpeechError error) {
			// Completion is posted behind the pending play tasks, so finish runs only after all
			// audio has been written.
			player.post(new Runnable() {
				@Override
				public void run() {
					finish(error);
				}
			});
		}

		/** Player thread: writes the audio (waiting while paused), then reports the progress. */
		void play(ArrayList<byte[]> audio, int progress, int beginPos, int endPos) {
			// The track is created on the first batch, which also fires onSpeakBegin; a speech
			// without audio never creates one.
			if (track == null && !stopped) {
				int size = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200), AudioTrack.MODE_STREAM);
				track.play();
				listener.onSpeakBegin();
			}
			for (byte[] chunk : audio) {
				// Waits on the synthesizer's monitor; resumeSpeaking and stopSpeaking call
				// notifyAll on it to wake this loop.
				synchronized (SpeechSynthesizer.this) {
					while (paused && !stopped) {
						try {
							SpeechSynthesizer.this.wait();
						} catch (InterruptedException e) {
							// An interrupt drops the rest of this batch without reporting
							// progress.
							return;
						}
					}
				}
				if (stopped) {
					return;
				}
				track.write(chunk, 0, chunk.length);
				frames += chunk.length / 2;
			}
			// Reported only after every chunk of the batch has been written.
			listener.onSpeakProgress(progress, beginPos, endPos);
		}

		/** Player thread: lets the written audio play out (unless stopped), then completes once. */
		void finish(SpeechError error) {
			// Guards against a second completion, e.g. stopSpeaking's posted finish running after
			// the session's own.
			if (done) {
				return;
			}
			if (track != null) {
				if (stopped) {
					// pause plus flush discards the unplayed audio at once.
					track.pause();
					track.flush();
				} else {
					// stop on a streaming track lets written data play out; the loop polls every
					// 10 ms until the head reaches frames or a stop arrives.
					track.stop();
					while (!stopped && track.getPlaybackHeadPosition() < frames) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				track.release();
			}
			done = true;
			listener.onCompleted(error);
		}
	}

	private static void append(String path, byte[] data) {
		// Opened in append mode per chunk and closed at once; a write error is only printed.
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isSpeaking() {
		// done is set on the player thread, so isSpeaking stays true until finish has run.
		return current != null && !current.done;
	}

	public synchronized void pauseSpeaking() {
		if (!isSpeaking()) {
			return;
		}
		paused = true;
		// The track may not exist yet; the play loop then blocks on paused instead.
		if (current.track != null) {
			current.track.pause();
		}
		current.listener.onSpeakPaused();
	}

	public synchronized void resumeSpeaking() {
		if (!isSpeaking()) {
			return;
		}
		paused = false;
		notifyAll();
		if (current.track != null) {
			current.track.play();
		}
		current.listener.onSpeakResumed();
	}

	/** Cancels the session (20017) and drops the audio not yet played. */
	public synchronized void stopSpeaking() {
		if (!isSpeaking()) {
			return;
		}
		final Speech speech = current;
		speech.stopped = true;
		notifyAll();
		// Pending play tasks, including a posted finish, are dropped first, so the stop's own
		// finish is the next thing the player runs.
		player.removeCallbacksAndMessages(null);
		MscSynthesizer.ttsStop = true;
		session.cancel(true);
		player.post(new Runnable() {
			@Override
			public void run() {
				// Completes with 20017 unless a completion has already run.
				speech.finish(new SpeechError(20017));
			}
		});
	}

	public boolean destroy() {
		stopSpeaking();
		// quitSafely still runs messages already due, so the posted finish runs before the threads
		// end.
		thread.quitSafely();
		playerThread.quitSafely();
		return true;
	}
}
