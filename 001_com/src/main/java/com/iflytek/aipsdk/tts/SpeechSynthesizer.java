package com.iflytek.aipsdk.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.HandlerThread;

import com.iflytek.aipsdk.common.InitListener;
import com.iflytek.aipsdk.common.SpeechServiceBase;
import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.SpeechError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Synthesizes text with MscSynthesizer and plays the audio (16 kHz mono PCM) unless the
 * "params" parameter holds ttsplay=false; the audio also goes to the listener and, with output
 * set, to the session's file.
 */
public class SpeechSynthesizer extends SpeechServiceBase {
	private final Context context;
	private final HandlerThread thread;
	private String newParams = "";
	private String paramEx = "";
	private MscSynthesizer session;
	private AudioTrack track;
	private volatile boolean paused = false;
	private SynthesizerListener mListener;

	public SpeechSynthesizer(Context context, InitListener listener) {
		this.context = context;
		this.thread = new HandlerThread("MscSynthesizer");
		this.thread.start();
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
		if (session != null && session.isRunning()) {
			session.cancel(false);
		}
		HashParam hash = new HashParam();
		hash.putMultiParam(newParams);
		HashParam play = new HashParam();
		play.putMultiParam(getParameter("params"));
		final boolean ttsPlay = play.getBoolean("ttsplay", true);
		MscSynthesizer.ttsStop = false;
		paused = false;
		mListener = listener;
		session = new MscSynthesizer(context, hash, thread, newParams);
		session.setParamEx(paramEx);
		session.startSynthesis(text, new TtsListener() {
			private boolean begun = false;

			@Override
			public void onSessionBegin(String sid) {
				listener.onSessionID(sid);
			}

			@Override
			public void onResult(ArrayList<byte[]> audio, int progress, int beginPos, int endPos, String info,
					String localPath) {
				for (byte[] chunk : audio) {
					listener.onBufferData(chunk);
					if (localPath != null) {
						append(localPath, chunk);
					}
				}
				listener.onBufferProgress(progress, beginPos, endPos, info);
				if (ttsPlay) {
					if (!begun) {
						begun = true;
						listener.onSpeakBegin();
					}
					for (byte[] chunk : audio) {
						play(chunk);
					}
					listener.onSpeakProgress(progress, beginPos, endPos);
				}
			}

			@Override
			public void onAudioSaved(String localPath, int code) {
				listener.onBufferCompleted(localPath, code);
			}

			@Override
			public void onCompleted(SpeechError error) {
				listener.onCompleted(error);
			}
		});
		return 0;
	}

	private static void append(String path, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void play(byte[] pcm) {
		if (track == null) {
			int size = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200), AudioTrack.MODE_STREAM);
		}
		if (!paused && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			track.play();
		}
		track.write(pcm, 0, pcm.length);
	}

	public boolean isSpeaking() {
		return session != null && session.isRunning();
	}

	public synchronized void pauseSpeaking() {
		paused = true;
		if (track != null) {
			track.pause();
		}
		if (mListener != null) {
			mListener.onSpeakPaused();
		}
	}

	public synchronized void resumeSpeaking() {
		paused = false;
		if (track != null) {
			track.play();
		}
		if (mListener != null) {
			mListener.onSpeakResumed();
		}
	}

	public synchronized void stopSpeaking() {
		if (session != null) {
			MscSynthesizer.ttsStop = true;
			session.cancel(true);
		}
		if (track != null) {
			track.pause();
			track.flush();
		}
	}

	public boolean destroy() {
		stopSpeaking();
		synchronized (this) {
			if (track != null) {
				track.release();
				track = null;
			}
		}
		thread.quitSafely();
		return true;
	}
}
