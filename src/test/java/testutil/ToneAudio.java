/*
 * Builds PCM test audio and feeds it to an audio sink as an app would: pcm turns each UTF-8 byte
 * of a text into a tone whose pitch follows the byte, and push copies the result through one
 * buffer in blocks.
 */
package testutil;

import java.nio.charset.StandardCharsets;

/** Test audio in the engine stand-ins' tone code (stubs/native/tonecodec.h): 16 kHz mono 16-bit little-endian PCM. */
public final class ToneAudio {
    private ToneAudio() {
    }

    /** The tones of text at normal speed and volume, then silenceMs of silence. */
    public static byte[] pcm(String text, int silenceMs) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        // 60 ms of tone and 15 ms of gap per byte at 16 samples per ms: 960 and 240 samples.
        int n = 60 * 16, gap = 15 * 16;
        // Two bytes per sample; gaps and trailing silence stay zero from allocation.
        byte[] out = new byte[(t.length * (n + gap) + silenceMs * 16) * 2];
        int o = 0;
        for (byte b : t) {
            // The byte sets the pitch: 0x41 gives 300 + 25 * 65 = 1925 Hz.
            double f = 300 + 25 * (b & 0xff);
            for (int k = 0; k < n; k++, o += 2) {
                double ramp = Math.min(1, Math.min(k, n - k) / 40.0);
                short s = (short) (8000 * ramp * Math.sin(2 * Math.PI * f * k / 16000));
                out[o] = (byte) s;
                out[o + 1] = (byte) (s >> 8);
            }
            o += gap * 2;
        }
        return out;
    }

    /** Where an app pushes audio: PARecognizer's or PAUnderstander's writeAudio. */
    public interface Sink {
        int writeAudio(byte[] buffer, int offset, int length);
    }

    /** Pushes pcm as an app reading a recorder does: blocks of the given sizes in turn, each into one reused buffer at offset 448. */
    public static void push(Sink sink, byte[] pcm, int... blocks) {
        byte[] buffer = new byte[448 + 10240];
        for (int i = 0, k = 0; i < pcm.length; k++) {
            int n = Math.min(pcm.length - i, blocks[k % blocks.length]);
            System.arraycopy(pcm, i, buffer, 448, n);
            if (sink.writeAudio(buffer, 448, n) != 0) throw new AssertionError("writeAudio refused");
            i += n;
        }
    }
}
