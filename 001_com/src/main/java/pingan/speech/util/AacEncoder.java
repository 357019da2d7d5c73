/*
 * Wraps an Android MediaCodec AAC-LC encoder that turns raw PCM chunks into a byte stream of
 * ADTS-framed AAC. The constructor configures and starts the codec once and caches its buffer
 * arrays. Each encode call feeds one chunk, drains whatever output is ready and puts a 7-byte
 * header from writeAdtsHeader in front of every frame. Frames collect in a shared
 * ByteArrayOutputStream that is emptied on every return. release must come last; the codec cannot
 * be used after it.
 */
package pingan.speech.util;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

class AacEncoder {
    private final String TAG = AacEncoder.class.getSimpleName();
    private final int sampleRateIndex;
    private final int sampleRate;
    /**
     * Counts queued input chunks; each chunk is treated as one 1024-sample AAC frame when its
     * timestamp is derived.
     */
    private long frameCount = 0;
    private String codecName = "OMX.google.aac.encoder";

    private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    private final MediaCodec.BufferInfo bufferInfo;
    private MediaCodec codec;
    private final ByteBuffer[] inputBuffers;
    private final ByteBuffer[] outputBuffers;

    @SuppressLint("NewApi")
    public AacEncoder() {
        // Index 5 selects 16000 Hz from the rate table.
        this(5);
    }

    /** sampleRateIndex picks the rate of sampleRates below (AacEncoder8k: 0, 8000 Hz). */
    @SuppressLint("NewApi")
    AacEncoder(int sampleRateIndex) {
        this.sampleRateIndex = sampleRateIndex;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            PALogUtil.e(TAG, Log.getStackTraceString(e));
        }
        int[] sampleRates = {8000, 11025, 22050, 44100, 48000, 16000};
        // The index must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException before
        // the codec is configured.
        sampleRate = sampleRates[sampleRateIndex];
        int[] bitRates = {16000, 64 * 1000, 96 * 1000, 128 * 1000};
        MediaFormat mediaFormat;

        mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRates[sampleRateIndex], 1);

        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Only the first entry is used, so the bit rate is always 16000 bit/s whatever the sample
        // rate.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRates[0]);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // The buffer arrays are fetched once, after start; the indices returned by
        // dequeueInputBuffer and dequeueOutputBuffer index into them.
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    private void writeAdtsHeader(byte[] adtsHeader, int packetLen) {
        int profile = 2;
        // ADTS sampling-frequency index: 11 for 8000 Hz and 8, the 16000 Hz entry, for every other
        // rate, which matches the default index 5.
        int freqIdx = sampleRate == 8000 ? 11 : 8;
        int chanCfg = 1;

        // Bytes 0 and 1 hold the 12-bit sync word, the MPEG-2 id and the no-CRC flag; profile - 1
        // = 1 codes AAC LC, and chanCfg 1 is mono.
        adtsHeader[0] = (byte) 0xFF;
        adtsHeader[1] = (byte) 0xF9;
        adtsHeader[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // packetLen is the 13-bit frame length including this header, split over bytes 3 to 5; for
        // example, 200 payload bytes give 207, so byte 3 gets 0 in its low bits, byte 4 gets 25
        // and byte 5 gets 0xFF.
        adtsHeader[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        adtsHeader[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // 0x1F here and 0xFC next set buffer fullness to all ones and mark one raw data block per
        // frame.
        adtsHeader[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        adtsHeader[6] = (byte) 0xFC;
    }

    private long toPresentationTimeUs(long pts) {
        // Scales the frame count by 1024 samples and 90000 ticks per second; frame 10 at 16000 Hz
        // gives 90000*10*1024/16000 = 57600. The 90000L literal keeps the product in long
        // arithmetic.
        return 90000L * pts * 1024 / sampleRate;
    }

    @SuppressLint("NewApi")
    public void release() {
        try {
            // Stop comes before release; any failure here is only logged.
            codec.stop();
            codec.release();
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            PALogUtil.e(TAG, Log.getStackTraceString(e));
        }
    }

    public byte[] encode(byte[] input) {
        try {
            // A timeout of -1 blocks until the codec frees an input buffer, so a stalled codec
            // stalls the caller.
            int inputIndex = codec.dequeueInputBuffer(-1);
            int outputIndex;
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                buffer.clear();
                // Input longer than the buffer's capacity throws BufferOverflowException out of
                // encode.
                buffer.put(input);
                buffer.limit(input.length);
                // The count is read before it is incremented, so the first chunk gets timestamp 0.
                long pts = toPresentationTimeUs(frameCount);
                codec.queueInputBuffer(inputIndex, 0, input.length, pts, 0);
                frameCount++;
            }
            // A timeout of 0 polls without waiting, so output for this chunk may only appear on a
            // later call; one call can return an empty array or several frames.
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Any negative index, meaning no buffer is ready or the codec is giving a format or
            // buffer notice, ends draining for this call.
            while (outputIndex >= 0) {
                // Codec-config data is no audio frame; the ADTS headers carry that setup.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codec.releaseOutputBuffer(outputIndex, false);
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    continue;
                }
                int outBitsSize = bufferInfo.size;
                int outPacketSize = outBitsSize + 7; //7是ADTS头

                ByteBuffer outBuf = outputBuffers[outputIndex];

                // Position and limit are narrowed to the valid region, which the codec reports
                // only through bufferInfo.
                outBuf.position(bufferInfo.offset);
                outBuf.limit(bufferInfo.offset + outBitsSize);

                byte[] data = new byte[outPacketSize];
                writeAdtsHeader(data, outPacketSize);

                outBuf.get(data, 7, outBitsSize);
                // Position is rewound to the frame start after copying, leaving the buffer as the
                // codec described it.
                outBuf.position(bufferInfo.offset);

                outputStream.write(data);

                codec.releaseOutputBuffer(outputIndex, false);
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
            // Snapshot, then reset, so each call returns only the frames drained during that call.
            byte[] byteArr = outputStream.toByteArray();
            outputStream.flush();
            outputStream.reset();
            return byteArr;
        } catch (IOException e) {
            // ByteArrayOutputStream.write(byte[]) inherits a declared IOException from
            // OutputStream; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
