/*
 * Callback that receives raw synthesized audio chunks as byte arrays.
 */
package pingan.speech.tts;

import pingan.speech.base.ExBaseListener;

/**
 * TTS 音频合成
 */

public interface TTSBufferDataListener extends ExBaseListener{
    void onBufferData(byte[] data);
}
