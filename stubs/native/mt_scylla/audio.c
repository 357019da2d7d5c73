/*
 * Stand-in for the audio-session part of libmt_scylla.so (SCYMTAudioCreate / SCYMTAudioHandel /
 * SCYMTAudioDestory of com.iflytek.mt_scylla.mt_scylla; the engine can't be had). Connects nowhere.
 * A session trims 16 kHz mono 16-bit PCM by voice activity: of each 5 ms frame written, only the
 * frames whose RMS is above a threshold go out; the end point is reported once "eos" ms (param,
 * default 600) of quiet frames follow speech. SCYMTAudioHandel fills its out-arrays in the order
 * AudioHelper reads them: output length, status, end point (0 none, 1 speech ended).
 * A "vad_res" named in the create param must be a readable file. Self-contained: the rest of the
 * mt_scylla stand-in lives in the other files of this folder.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define AUDIO_FRAME 80                  /* 5 ms at 16 kHz */
#define AUDIO_VOICED_MS2 (300.0 * 300.0) /* mean square above which a frame is voice */
#define AUDIO_INVALID_PARAM 10106
#define AUDIO_INVALID_HANDLE 10108
#define AUDIO_NO_RESOURCE 10102
#define AUDIO_OUT_OF_MEMORY 10101

typedef struct {
    int used, speech, ended;
    char sid[32];
    long eos_frames, quiet;         /* frames of quiet that end speech; quiet frames since the last voiced one */
    short rest[AUDIO_FRAME];        /* a frame begun in an earlier write */
    int nrest;
} audio_session;

static pthread_mutex_t audio_lock = PTHREAD_MUTEX_INITIALIZER;
static audio_session audio_sessions[16];
static unsigned audio_counter;

static audio_session *audio_find(JNIEnv *env, jstring sid)
{
    if (sid == NULL)
        return NULL;
    const char *s = (*env)->GetStringUTFChars(env, sid, NULL);
    audio_session *found = NULL;
    for (size_t i = 0; i < sizeof audio_sessions / sizeof *audio_sessions; i++)
        if (audio_sessions[i].used && strcmp(audio_sessions[i].sid, s) == 0)
            found = &audio_sessions[i];
    (*env)->ReleaseStringUTFChars(env, sid, s);
    return found;
}

static void audio_put(JNIEnv *env, jintArray a, jint v)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
        (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

/* Copies the value of key in "k=v,k=v" params into out (empty if absent). */
static void audio_param(const char *params, const char *key, char *out, size_t size)
{
    size_t kl = strlen(key);
    out[0] = 0;
    for (const char *p = params; p && *p; p = strchr(p, ',') ? strchr(p, ',') + 1 : NULL) {
        if (strncmp(p, key, kl) == 0 && p[kl] == '=') {
            size_t n = strcspn(p + kl + 1, ",");
            if (n >= size)
                n = size - 1;
            memcpy(out, p + kl + 1, n);
            out[n] = 0;
            return;
        }
    }
}

JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTAudioCreate(JNIEnv *env, jobject self,
        jstring param, jintArray err, jbyteArray unused)
{
    const char *p = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
    char eos[16], vad[1024];
    audio_param(p, "eos", eos, sizeof eos);
    audio_param(p, "vad_res", vad, sizeof vad);
    if (p)
        (*env)->ReleaseStringUTFChars(env, param, p);
    int ret = 0;
    if (vad[0]) {
        FILE *f = fopen(vad, "rb");
        if (f == NULL)
            ret = AUDIO_NO_RESOURCE;
        else
            fclose(f);
    }
    long eos_ms = eos[0] ? atol(eos) : 600;
    if (ret == 0 && eos_ms <= 0)
        ret = AUDIO_INVALID_PARAM;
    char sid[32] = "";
    pthread_mutex_lock(&audio_lock);
    for (size_t i = 0; ret == 0 && i < sizeof audio_sessions / sizeof *audio_sessions; i++) {
        if (audio_sessions[i].used)
            continue;
        audio_session *s = &audio_sessions[i];
        memset(s, 0, sizeof *s);
        s->used = 1;
        s->eos_frames = (eos_ms + 4) / 5;
        snprintf(s->sid, sizeof s->sid, "aud%08u", ++audio_counter);
        strcpy(sid, s->sid);
        break;
    }
    if (ret == 0 && !sid[0])
        ret = AUDIO_OUT_OF_MEMORY;
    pthread_mutex_unlock(&audio_lock);
    audio_put(env, err, ret);
    return (*env)->NewStringUTF(env, sid);
}

/* One whole frame: copied to out when voiced; the end point follows eos_frames quiet frames after speech. */
static long audio_frame(audio_session *s, const short *frame, short *out)
{
    double e = 0;
    for (int i = 0; i < AUDIO_FRAME; i++)
        e += (double)frame[i] * frame[i];
    if (e / AUDIO_FRAME > AUDIO_VOICED_MS2) {
        s->speech = 1;
        s->quiet = 0;
        memcpy(out, frame, sizeof(short) * AUDIO_FRAME);
        return AUDIO_FRAME;
    }
    if (s->speech && ++s->quiet >= s->eos_frames)
        s->ended = 1;
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTAudioHandel(JNIEnv *env, jobject self,
        jstring sid, jbyteArray data, jint len, jintArray outLen, jintArray status, jintArray ep)
{
    if (data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data)) {
        audio_put(env, status, AUDIO_INVALID_PARAM);
        return NULL;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    long samples = len / 2;
    short *out = malloc((samples + AUDIO_FRAME) * sizeof(short));
    long n = 0;
    pthread_mutex_lock(&audio_lock);
    audio_session *s = audio_find(env, sid);
    int ret = s == NULL ? AUDIO_INVALID_HANDLE : out == NULL ? AUDIO_OUT_OF_MEMORY : 0;
    for (long i = 0; ret == 0 && i < samples; i++) {
        s->rest[s->nrest++] = (short)((unsigned char)bytes[2 * i] | (bytes[2 * i + 1] << 8));
        if (s->nrest == AUDIO_FRAME) {
            n += audio_frame(s, s->rest, out + n);
            s->nrest = 0;
        }
    }
    int ended = s != NULL && s->ended;
    pthread_mutex_unlock(&audio_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jbyteArray result = NULL;
    if (ret == 0) {
        result = (*env)->NewByteArray(env, n * 2);
        jbyte *b = (*env)->GetByteArrayElements(env, result, NULL);
        for (long i = 0; i < n; i++) {
            b[2 * i] = (jbyte)(out[i] & 0xff);
            b[2 * i + 1] = (jbyte)((out[i] >> 8) & 0xff);
        }
        (*env)->ReleaseByteArrayElements(env, result, b, 0);
    }
    free(out);
    audio_put(env, outLen, ret == 0 ? n * 2 : 0);
    audio_put(env, status, ret);
    audio_put(env, ep, ended);
    return result;
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTAudioDestory(JNIEnv *env, jobject self, jstring sid)
{
    pthread_mutex_lock(&audio_lock);
    audio_session *s = audio_find(env, sid);
    if (s != NULL)
        memset(s, 0, sizeof *s);
    pthread_mutex_unlock(&audio_lock);
    return s != NULL ? 0 : AUDIO_INVALID_HANDLE;
}
