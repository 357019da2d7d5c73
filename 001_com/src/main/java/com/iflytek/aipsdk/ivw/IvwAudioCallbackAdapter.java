/*
 * Turns recorder callbacks into IvwAudioHelper events. Start, release and error callbacks go to
 * helper.mListener only when it is set. Each audio chunk is copied and posted to
 * helper.audioHandler as a Message with arg1 set to 1, after the first helper.filter_audio bytes,
 * counted across calls, are dropped.
 */
package com.iflytek.aipsdk.ivw;

import android.os.Message;

import com.iflytek.aipsdk.audio.AudioRecordCallback;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

class IvwAudioCallbackAdapter implements AudioRecordCallback{
	final IvwAudioHelper helper;
	
	IvwAudioCallbackAdapter(IvwAudioHelper helper){
		this.helper = helper;
	}
	/* (non-Javadoc)
	 * @see com.iflytek.aipsdk.audio.AudioRecordCallback#onRecordStarted(boolean)
	 */
	@Override
	public void onRecordStarted(boolean success) {
		if(null !=helper.mListener){
			Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "][" + helper.TAG + "][onRecordStarted] [Line "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] onRecordStarted");
			helper.mListener.onRecordStart();
		}
	}

	/* (non-Javadoc)
	 * @see com.iflytek.aipsdk.audio.AudioRecordCallback#onRecordReleased()
	 */
	@Override
	public void onRecordReleased() {
		if(helper.mListener!=null){
			Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "][" + helper.TAG + "][onRecordReleased] [Line "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] onRecordReleased");
			helper.mListener.onRecordReleased();
		}
	}

	
	/* (non-Javadoc)
	 * @see com.iflytek.aipsdk.audio.AudioRecordCallback#onAudioData(byte[], int, int)
	 */
	@Override
	public void onAudioData(byte[] audio, int offset, int len) {
		// Null or empty chunks are skipped, and so is any chunk whose len is larger than the
		// array.
		if(audio != null && len > 0 && audio.length >= len){
			if(helper.filter_audio>0){
				// For example, with filter_audio at 500 and 320-byte chunks, the first chunk is
				// dropped and 180 bytes are left to skip. The second chunk posts its last 140
				// bytes, read from offset+180, and then filter_audio becomes 0.
				if(helper.filter_audio >= len)
					helper.filter_audio-=len;
				else{
					byte[] audio_data = new byte[len - helper.filter_audio];
					System.arraycopy(audio, helper.filter_audio + offset, audio_data, 0,
							len - helper.filter_audio);
					Message msg = Message.obtain();
					msg.arg1=1;
					msg.obj=audio_data;
					helper.audioHandler.sendMessage(msg);
					helper.filter_audio = 0;
				}
			}else{
				// The posted message gets its own array, separate from the caller's buffer.
				byte[] audio_data = new byte[len];
				System.arraycopy(audio, offset, audio_data, 0,
						len);
				Message msg = Message.obtain();
				msg.arg1=1;
				msg.obj=audio_data;
				helper.audioHandler.sendMessage(msg);
			}

		}
	}

	/* (non-Javadoc)
	 * @see com.iflytek.aipsdk.audio.AudioRecordCallback#onError(com.iflytek.aipsdk.util.SpeechError)
	 */
	@Override
	public void onError(SpeechError error) {
		if(helper.mListener!=null){
			Logs.e("AIPSDK", "[" + Thread.currentThread().getName() + "][" + helper.TAG + "][onError] [Line "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "]  onError = " + error.getErrorCode());
			// Only the integer error code reaches the listener.
			helper.mListener.onError(error.getErrorCode());
		}
		
	}

	
	
}
