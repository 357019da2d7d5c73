package pingan.speech.util;

/** AacEncoder for 8 kHz audio. */
class AacEncoder2 extends AacEncoder {
    public AacEncoder2() {
        super(0);
    }
}
