/*
 * Test aid (not a stand-in): decodes JniSpeex's output (a length byte before each wide-band
 * frame) with Debian's libspeex, for com.iflytek.bio_feature.RecordTest.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

JNIEXPORT jbyteArray JNICALL Java_com_iflytek_bio_1feature_RecordTest_decode(JNIEnv *env, jclass cls, jbyteArray speex)
{
    jsize n = (*env)->GetArrayLength(env, speex);
    jbyte *in = (*env)->GetByteArrayElements(env, speex, NULL);
    void *dec = speex_decoder_init(&speex_wb_mode);
    int frame_size;
    speex_decoder_ctl(dec, SPEEX_GET_FRAME_SIZE, &frame_size);
    SpeexBits bits;
    speex_bits_init(&bits);
    spx_int16_t *pcm = malloc((size_t)(n + 1) * frame_size * sizeof(spx_int16_t));
    size_t samples = 0;
    for (jsize i = 0; i < n; i += 1 + (unsigned char)in[i]) {
        speex_bits_read_from(&bits, (char *)in + i + 1, (unsigned char)in[i]);
        speex_decode_int(dec, &bits, pcm + samples);
        samples += frame_size;
    }
    (*env)->ReleaseByteArrayElements(env, speex, in, JNI_ABORT);
    speex_bits_destroy(&bits);
    speex_decoder_destroy(dec);
    jbyteArray out = (*env)->NewByteArray(env, samples * 2);
    (*env)->SetByteArrayRegion(env, out, 0, samples * 2, (jbyte *)pcm);
    free(pcm);
    return out;
}
