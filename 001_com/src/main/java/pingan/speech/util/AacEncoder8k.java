/*
 * Fixes the AacEncoder constructor argument at 0 for 8 kHz audio.
 */
package pingan.speech.util;

/** AacEncoder for 8 kHz audio. */
class AacEncoder8k extends AacEncoder {
    public AacEncoder8k() {
        super(0);
    }
}
