/*
 * Records 16 kHz mono 16-bit microphone PCM into one buffer and returns it Speex-encoded: call
 * init_recorder once, then start_record_data and stop_record_data for each take.
 */
package com.iflytek.bio_feature;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.iflytek.msc.JniSpeex;
import com.iflytek.msc.JniSpeexOut;
import com.iflytek.util.IflyRecorder;
import com.iflytek.util.IflyRecorderListener;

public class record_ {
	private int audioLen;
	private byte[] audioBuff;
	private JniSpeexOut out;
	
	public record_()
	{
		// 10 MiB of PCM capacity, well above the 10-second limit enforced in stop_record_data.
		audioBuff = new byte[1024*1024*10]; 
	}

	/**
	 * Encodes the whole clip in one call into out, whose speexdata is what stop_record_data
	 * returns; gives -1 if init or encoding fails, finishing the encoder handle whenever init
	 * succeeded.
	 */
	private int AudioEncode(byte[] PcmData)
	{
		int lRet = 0;
		lRet = JniSpeex.EncodeInit(1,out);
		if ( lRet != 0 )
			return -1;
		byte[] wave = new byte[PcmData.length];
		System.arraycopy(PcmData, 0, wave, 0, PcmData.length);
		lRet = JniSpeex.Encode(out.handle, wave,  wave.length , wave.length , (short)10,out);
		if ( lRet != 0 )
		{
			Log.e("iflytek","speex压缩出现错误");
			JniSpeex.EncodeFini(out.handle);
			return -1;
		}
		JniSpeex.EncodeFini(out.handle);
		return 0;
	}

	private IflyRecorderListener recorderListener = new IflyRecorderListener()
	{
		@Override
		public void OnReceiveBytes(byte[] szData,int nLen)
		{
			// Bytes past the full buffer are dropped; such a recording is too long and gives null.
			nLen = Math.min(nLen, audioBuff.length - audioLen);
			System.arraycopy(szData, 0, audioBuff, audioLen, nLen); 
			audioLen += nLen;
		}
		
	};
	
	
	public void init_recorder() 
	{
		IflyRecorder.getInstance().initRecoder(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, MediaRecorder.AudioSource.MIC);
		out = new JniSpeexOut();
	}

	public void start_record_data() 
	{
		audioLen = 0; 
		Log.e("iflytek","录音开始");
		IflyRecorder.getInstance().startRecoder(recorderListener);
	}



	public byte[] stop_record_data() 
	{
		IflyRecorder.getInstance().stopRecorder();
		try {
			// The pause lets chunks still in flight from the recorder reach the listener before
			// audioLen is read.
			Thread.sleep( 100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] data = new byte[audioLen];
		System.arraycopy(audioBuff, 0, data, 0, audioLen);
		// 320000 bytes is 10 seconds at 16000 samples per second and 2 bytes per sample.
		if(audioLen > 16000*10*2)
		{
			Log.e("iflytek","录音过长");
			return null;
		}
		if( 0 != AudioEncode(data))
		{
			Log.e("iflytek","音频压缩异常");
			return null;
		}
		return out.speexdata;
	}
}
