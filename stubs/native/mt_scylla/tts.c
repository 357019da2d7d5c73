/*
 * Stand-in for the synthesis service (svc=tts) of libmt_scylla, the speech engine library of
 * com.iflytek.mt_scylla.mt_scylla. The audio is computed from the text in the tone code of
 * tonecodec.h, so the stand-in's recognizer hears the text back; speed and volume follow spd= and
 * vol= (engine scale -500..500, 0 = normal) of the session or of SCYTTSSetParams.
 */
#include "engine.h"
#include "../tonecodec.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
    long spd, vol, pit;
    unsigned char *text;
    long len, pos;
} tts_data;

static int tts_scale(long v)
{
    long x = 50 + v / 10;
    return x < 0 ? 0 : x > 100 ? 100 : (int)x;
}

static void tts_params(tts_data *d, const char *params)
{
    d->spd = engine_param_long(params, "spd", d->spd);
    d->vol = engine_param_long(params, "vol", d->vol);
    d->pit = engine_param_long(params, "pit", d->pit);
}

static int tts_begin(engine_session *s, const char *params)
{
    tts_data *d = calloc(1, sizeof *d);
    if (d == NULL) return ENGINE_ERR_SESSION;
    tts_params(d, params);
    s->data = d;
    return 0;
}

static void tts_end(engine_session *s)
{
    tts_data *d = s->data;
    if (d) free(d->text);
    free(d);
}

static engine_svc tts_svc = { "tts", tts_begin, tts_end, NULL };
ENGINE_SERVICE(tts_svc)

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYTTSSetParams(JNIEnv *env, jobject self,
    jstring sid, jstring jpara, jintArray ret, jbyteArray unused)
{
    int code = ENGINE_ERR_SESSION;
    const char *para = jpara ? (*env)->GetStringUTFChars(env, jpara, NULL) : NULL;
    engine_lock();
    engine_session *s = engine_find(env, sid, "tts");
    if (s) {
        tts_params(s->data, para);
        if (para) engine_set_params(s, para);
        code = 0;
    }
    engine_unlock();
    if (para) (*env)->ReleaseStringUTFChars(env, jpara, para);
    engine_set_int(env, ret, code);
    return code;
}

/* Keeps the text's UTF-8 bytes (at most textLength of them) for SCYMTAudioGetEx. */
JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTTextPutEx(JNIEnv *env, jobject self,
    jstring sid, jstring text, jint textLength, jbyteArray unused)
{
    if (text == NULL) return ENGINE_ERR_PARAM;
    jclass cls = (*env)->GetObjectClass(env, text);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (bytes == NULL) return ENGINE_ERR_PARAM;
    long len = (*env)->GetArrayLength(env, bytes);
    if (textLength >= 0 && textLength < len) len = textLength;
    int code = ENGINE_ERR_SESSION;
    engine_lock();
    engine_session *s = engine_find(env, sid, "tts");
    if (s) {
        tts_data *d = s->data;
        free(d->text);
        d->text = malloc(len ? len : 1);
        (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)len, (jbyte *)d->text);
        d->len = len;
        d->pos = 0;
        code = len ? 0 : ENGINE_ERR_PARAM;
    }
    engine_unlock();
    return code;
}

/* The audio of the next character (16 kHz mono s16le); status 1 while more follows, 0 with the last. */
JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTAudioGetEx(JNIEnv *env, jobject self,
    jstring sid, jbyteArray out, jintArray outLen, jintArray status, jintArray err, jbyteArray unused)
{
    int code = ENGINE_ERR_SESSION;
    long n = 0, more = 0;
    engine_lock();
    engine_session *s = engine_find(env, sid, "tts");
    tts_data *d = s ? s->data : NULL;
    if (d && d->pos >= d->len) code = ENGINE_ERR_PARAM;
    else if (d) {
        long unit = 1;
        while (d->pos + unit < d->len && (d->text[d->pos + unit] & 0xc0) == 0x80) unit++;
        int speed = tts_scale(d->spd);
        long samples = tone_samples(unit, speed);
        long room = out ? (*env)->GetArrayLength(env, out) / 2 : 0;
        code = ENGINE_ERR_PARAM;
        if (samples <= room) {
            short *pcm = malloc(samples * sizeof(short));
            unsigned char *bytes = malloc(samples * 2);
            tone_encode(d->text + d->pos, unit, speed, tts_scale(d->vol), pcm);
            for (long i = 0; i < samples; i++) {
                bytes[2 * i] = (unsigned char)(pcm[i] & 0xff);
                bytes[2 * i + 1] = (unsigned char)((pcm[i] >> 8) & 0xff);
            }
            (*env)->SetByteArrayRegion(env, out, 0, (jsize)(samples * 2), (jbyte *)bytes);
            free(bytes);
            free(pcm);
            d->pos += unit;
            n = samples * 2;
            code = 0;
        }
        more = d->pos < d->len;
    }
    engine_unlock();
    engine_set_int(env, outLen, (int)n);
    engine_set_int(env, status, (int)more);
    engine_set_int(env, err, code);
    return code;
}
