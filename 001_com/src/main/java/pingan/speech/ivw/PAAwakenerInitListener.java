package pingan.speech.ivw;

import com.iflytek.aipsdk.ivw.IvwAudioInitListener;

/** Result of PAAwakener.initAwakener, handed straight to IvwAudioHelper. */
public interface PAAwakenerInitListener extends IvwAudioInitListener {
}
