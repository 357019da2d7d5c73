/*
 * Serves a fixed PCM buffer to Robolectric's AudioRecord shadow, sleeping size/32 ms per read
 * (real time for 16 kHz 16-bit mono) and zero-padding once the buffer is used up.
 */
package testutil;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/** A device microphone for Robolectric's AudioRecord: says pcm in real time, then keeps silent; with null it delivers nothing. */
public class Mic implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private int pos;

    public Mic(byte[] pcm) {
        this.pcm = pcm;
    }

    @Override
    public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
        try {
            Thread.sleep(size / 32);
        } catch (InterruptedException e) {
            return 0;
        }
        if (pcm == null) return 0;
        // Bytes still left, clamped to 0..size: 100 left with size 320 copies 100 and zeroes 220.
        int n = Math.max(0, Math.min(size, pcm.length - pos));
        System.arraycopy(pcm, pos, b, off, n);
        Arrays.fill(b, off + n, off + size, (byte) 0);
        pos += n;
        return size;
    }

    public boolean done() {
        return pos >= pcm.length;
    }
}
