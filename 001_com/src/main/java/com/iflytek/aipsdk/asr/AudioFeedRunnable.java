/*
 * Pulls audio chunks from the engine's cache on a worker thread, runs each through the native
 * audio call on the engine's audio handle, and reports the output to the engine as messages. The
 * loop runs until the engine's stopRequested flag is set, and take() blocks until a chunk is
 * queued.
 */
package com.iflytek.aipsdk.asr;

import com.iflytek.aipsdk.common.RecognizeMode;

class AudioFeedRunnable implements Runnable {
	final MscRecognizer engine;

	AudioFeedRunnable(MscRecognizer engine) {
		this.engine = engine;
	}

	@Override
	public void run() {
		// stopRequested is read only between chunks, so a thread blocked inside take() keeps
		// waiting until another chunk arrives.
		while (!this.engine.stopRequested) {
			byte[] buf = this.engine.audioCache.take();
			// Single-element arrays serve as output slots that the native call fills and the
			// branches below read back.
			int[] status = new int[1];
			int[] errorCode = new int[1];
			int[] outLength = new int[1];
			if (buf != null && !buf.equals("")
					&& this.engine.audioHandle != null
					&& !this.engine.audioHandle.equals("")) {
				byte[] result = this.engine.mScyMtts.SCYMTAudioHandel(
						this.engine.audioHandle, buf, buf.length, status,
						errorCode, outLength);
				// A nonzero errorCode drops this chunk's output. Status 2 sends message 1 (session
				// begin) before 24 with arg1 1; status 1 sends 24 with arg1 2; status 3 sends 23.
				if (errorCode[0] == 0) {
					if (status[0] == 2) {
						this.engine.sendMsg(1, RecognizeMode.normal, false, 0);
						this.engine.sendMsg(this.engine.obtainMessage(24, 1, 0,
								result));
					} else if (status[0] == 1) {
						this.engine.sendMsg(this.engine.obtainMessage(24, 2, 0,
								result));
					} else if (status[0] == 3) {
						// arg1 here is 4, unlike the 1 and 2 used for message 24.
						this.engine.sendMsg(this.engine.obtainMessage(23, 4, 0,
								result));
					}
				}
			}
		}
	}
}
