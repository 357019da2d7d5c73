/*
 * Thin wrapper over native Speex encoding. EncodeInit fills a JniSpeexOut with a handle, and
 * Encode takes that handle and writes into a JniSpeexOut. EncodeFini takes the handle at the end,
 * so calls run in init, encode, fini order.
 */
package com.iflytek.msc;

/**
 * JNI binding of the Speex encoder with no Java logic: the state lives on the native side behind
 * JniSpeexOut.handle, and the encoded bytes come back in JniSpeexOut.speexdata.
 */
public class JniSpeex {

	static {
		// Loading in the static block means the first use of the class fails if libJniSpeex.so
		// cannot be loaded.
		System.loadLibrary("JniSpeex");
	}

	/**
	 * @param mode 0 narrow band (8 kHz), 1 wide band (16 kHz), 2 ultra-wide band (32 kHz)
	 * @param out receives the encoder handle
	 * @return 0 on success
	 */
	public static native int EncodeInit(int mode, JniSpeexOut out);

	/**
	 * Encodes waveLen bytes of 16-bit PCM at the given quality (0-10) into out.speexdata: one
	 * length byte before each frame, the last frame padded with silence.
	 *
	 * @param outLen the most bytes the encoded data may take
	 * @return 0 on success
	 */
	public static native int Encode(long handle, byte[] wave, int waveLen, int outLen, short quality, JniSpeexOut out);

	public static native int EncodeFini(long handle);
}
