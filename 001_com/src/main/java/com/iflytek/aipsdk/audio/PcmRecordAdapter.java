/*
 * Adapts recorder callbacks for AudioHelper. Start and release events are ignored, and errors are
 * forwarded as codes to the helper's listener. Each audio chunk is copied, its leading
 * filter_audio bytes are dropped, and the rest is posted to helper.audioHandler as a Message with
 * arg1 set to 1.
 */
package com.iflytek.aipsdk.audio;

import android.os.Message;

import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

class PcmRecordAdapter implements AudioRecordCallback{

	PcmRecordAdapter(AudioHelper a){
		helper = a;
	}
	final AudioHelper helper ;
	@Override
	public void onRecordReleased() {
	}

	@Override
	public void onRecordStarted(boolean success) {
	}

	@Override
	public void onError(SpeechError error) {
		if (null != helper.listener) {
			Logs.e("AIPSDK","["+Thread.currentThread().getName()+"]["+helper.TAG+"][onError] "+"[Line "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"onError:"+error.getErrorCode());
			helper.listener.onError(error.getErrorCode());
		}
	}

	@Override
	public void onAudioData(byte[] data, int offset, int length) {
		// Drops null data, non-positive lengths and lengths longer than the array.
		if (null == data || length <= 0 || data.length < length)
			return;
			
		if (length > 0) {
			Message msg;
			if (helper.filter_audio > 0) {
				// 丢弃开头 filter_audio 字节的音频
				if (helper.filter_audio >= length) {
					helper.filter_audio -= length;
				} else {
					byte[] b = new byte[length - helper.filter_audio];
					System.arraycopy(data, offset + helper.filter_audio, b, 0, b.length);
					msg = Message.obtain();
					msg.arg1 = 1;
					msg.obj = b;				
					helper.audioHandler.sendMessage(msg);
					helper.filter_audio = 0;
				}
			} else {				
				// A fresh array lets the message hold its own bytes apart from the recorder's data
				// array.
				byte[] b = new byte[length];
				System.arraycopy(data, offset, b, 0, b.length);
				msg = Message.obtain();
				msg.arg1 = 1;
				msg.obj = b;		
				helper.audioHandler.sendMessage(msg);
			}
		}
	}

}
