/*
 * Stand-in for the native library behind com.iflytek.msc.JniSpeex (libJniSpeex.so): hands the
 * encoding to Debian's libspeex. Output: for each frame, one byte with the frame's length, then
 * the frame's bytes; the last frame is padded with silence.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

typedef struct {
    void *enc;
    SpeexBits bits;
    int frame_size;
} encoder;

static void set_field(JNIEnv *env, jobject out, const char *name, const char *sig, jvalue v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, out), name, sig);
    if (sig[0] == 'J')
        (*env)->SetLongField(env, out, f, v.j);
    else
        (*env)->SetObjectField(env, out, f, v.l);
}

JNIEXPORT jint JNICALL Java_com_iflytek_msc_JniSpeex_EncodeInit(JNIEnv *env, jclass cls, jint mode, jobject out)
{
    if (mode < 0 || mode >= SPEEX_NB_MODES || out == NULL)
        return -1;
    encoder *e = calloc(1, sizeof(encoder));
    e->enc = speex_encoder_init(speex_lib_get_mode(mode));
    speex_encoder_ctl(e->enc, SPEEX_GET_FRAME_SIZE, &e->frame_size);
    speex_bits_init(&e->bits);
    jvalue v;
    v.j = (jlong)(intptr_t)e;
    set_field(env, out, "handle", "J", v);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_iflytek_msc_JniSpeex_Encode(JNIEnv *env, jclass cls, jlong handle, jbyteArray wave,
        jint waveLen, jint outLen, jshort quality, jobject out)
{
    encoder *e = (encoder *)(intptr_t)handle;
    if (e == NULL || wave == NULL || waveLen < 0 || waveLen > (*env)->GetArrayLength(env, wave))
        return -1;
    int q = quality;
    speex_encoder_ctl(e->enc, SPEEX_SET_QUALITY, &q);
    int samples = waveLen / 2;
    int frames = (samples + e->frame_size - 1) / e->frame_size;
    jbyte *pcm = (*env)->GetByteArrayElements(env, wave, NULL);
    spx_int16_t *frame = malloc(e->frame_size * sizeof(spx_int16_t));
    char *buf = malloc((size_t)frames * 256 + 1);
    int n = 0;
    for (int i = 0; i < frames; i++) {
        int k = samples - i * e->frame_size;
        if (k > e->frame_size)
            k = e->frame_size;
        memset(frame, 0, e->frame_size * sizeof(spx_int16_t));
        for (int s = 0; s < k; s++) {
            unsigned char *b = (unsigned char *)pcm + 2 * ((size_t)i * e->frame_size + s);
            frame[s] = (spx_int16_t)(b[0] | (b[1] << 8));
        }
        speex_bits_reset(&e->bits);
        speex_encode_int(e->enc, frame, &e->bits);
        int len = speex_bits_write(&e->bits, buf + n + 1, 255);
        buf[n] = (char)len;
        n += len + 1;
    }
    (*env)->ReleaseByteArrayElements(env, wave, pcm, JNI_ABORT);
    free(frame);
    int ret = -1;
    if (n <= outLen) {
        jbyteArray data = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
        jvalue v;
        v.l = data;
        set_field(env, out, "speexdata", "[B", v);
        ret = 0;
    }
    free(buf);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_iflytek_msc_JniSpeex_EncodeFini(JNIEnv *env, jclass cls, jlong handle)
{
    encoder *e = (encoder *)(intptr_t)handle;
    if (e == NULL)
        return -1;
    speex_bits_destroy(&e->bits);
    speex_encoder_destroy(e->enc);
    free(e);
    return 0;
}
