/*
 * Java binding to the native library mt_scylla. The class has no fields, and every method is a
 * native declaration implemented in that library. Most methods return an int or a String directly
 * and take int[] or byte[] parameters beside it. Because Java passes primitives by value, those
 * arrays are the only way native code can hand extra values back, such as codes, statuses, lengths
 * or result bytes. Several methods take a sessionId String, and others return a String.
 */
package com.iflytek.mt_scylla;

public class mt_scylla {

	static {
		// Runs once when the class is initialized. If no library by this platform-mapped name is
		// found on java.library.path, an UnsatisfiedLinkError is thrown and the class fails to
		// initialize, so no native method can be reached.
		System.loadLibrary("mt_scylla");
	}

	/**
	 * Instances hold no Java-side state, so any number can be created.
	 */
	public mt_scylla() {
	}

	public native int SCYMTInitialize(String appId, String requestUrl, int timedOut);

	public native int SCYMTUninitialize();

	public native String SCYMTSessionBegin(String params, int[] errorCode);

	public native int SCYMTSessionEnd(String sessionId);

	/**
	 * The length travels separately from the array, so it can describe only part of the audio
	 * buffer. The int[] and byte[] arguments must be non-null arrays the caller allocates
	 * beforehand.
	 */
	public native int SCYMTAudioWrite(
			String sessionId,
			byte[] audio,
			int audioLength, int audioStatus, int[] epStatus,
			int[] recogStatus, 
			int[] errorCode, byte[] result,
			int [] resultLength);

	public native String SCYMTGetResult(String sessionId,
			int[] resultStatus, int[] errorCode);

	public native int SCYMTTTS(String text, int textEncoding, String params, byte[] audio, int [] audioLength);
	
	public native int SCYMTTextPut(String sessionId, String text, int textLength);

	public native int SCYMTAudioGet(String sessionId, byte[] audio,
			int []audioLength, int [] audioStatus, int [] errorCode);

	public native int SCYMTNLP(String sessionId, String text, String params, int textLength, String extra, byte[] text_result, int []text_resultLength);	

	// Translate text
    public native int SCYMTTranslate(String text, int textEncoding, String params, byte[] transText, int [] transTextLength);

	public native int SCYMTHWU(String strokeValue, String recogOption);
	
	//auth
	public native int SCYMTAuthLogin(String config, byte[] token);
	public native int SCYMTAuthLogout(String token, byte[] response);
	
	//tts engine
    public native String SCYTTSGetParam(String sessionId, String key,
			int[] ttsret) ;
	/**
	 * Unlike SCYTTSGetParam, this returns an int and also takes an errorCode holder.
	 */
	public native int SCYTTSSetParams(String sessionId, String para,
			int[] errorCode, byte[] text_result);
	
	public native String SCYMTInitSession(String action, String params, int[] errorCode);
	
	public native int SCYMTInitializeEx(String requestUrl);
	
	public native int SCYMTUninitializeEx(String appId);
	
	public native String SCYMTSessionBeginEx(String params, int[] errorCode, byte[] asession);
	
	public native String SCYMTAudioWriteEx(String strSessionID,
			byte[] data, int data_len, int audio_done,
			int[] ep, int[] recog, int [] errorCode,
			byte[] text_result );
	
	public native String SCYMTGetResultEx(String asession,
			int [] recogStatus, int timeOut, int [] errorCode, byte [] careResult);
	public native int SCYMTSessionEndEx(String sessionId);
	
	public native String SCYMTTranslateEx(String strSrc, String params, int i, int [] errorCode, byte[] config);

	public native String SCYMTVadDetect(
			byte[] audio,
			int  audioLength, int audioStatus, int[] epStatus,
			byte[] text_result);
		
	public native int SCYMTTextPutEx(String sessionId, String text, int textLength, byte[] asession);
	
	public native int SCYMTAudioGetEx( String sessionId, byte[] enc_data, int []enc_data_len,
			int [] encode_complete, int [] error_code, byte [] config);
	
	public native String SCYMTNLPEx(String strText,String config, int text_length, int [] errorCode, byte [] asesion);

	public native int SCYMTPersLogin(String config, byte[] token);
	public native int SCYMTUploadData(String strDataInfo, byte[] data, int data_len, byte[] response);
	
	/**
	 * This returns the data as a new byte[] while also taking int[] holders, so lengths can come
	 * back beside the array.
	 */
	public native byte[] SCYMTDownloadData(String strDataInfo, int [] data_len, int [] encodesize, byte [] response);
	
	public native String SCYMTAudioCreate(String param, int [] errorCode, byte [] sessionid);
	public native byte[] SCYMTAudioHandel(
			String strSessionID,
			byte[] data, int data_len, int [] audio_done, int [] ep, int [] error_code);
	/**
	 * Takes the String that SCYMTAudioCreate returns, by its parameter name, although the create
	 * call also fills a sessionid byte buffer.
	 */
	public native int SCYMTAudioDestory(String asession);
	
	
	public native int SCYMTUploadDataEx(String strDataInfo, byte[] data, int data_len, byte[] response);
	public native byte[] SCYMTDownloadDataEx(String strDataInfo, int [] data_len, int [] encodesize, byte [] response);
	
}
