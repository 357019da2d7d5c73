/*
 * Stand-in for the wake-word engine library behind com.iflytek.local_ivw.local_ivw (the engine
 * can't be had). Connects nowhere. It keeps the resources it is given; the keywords are the lines
 * of the IVW_KEYWORD resource and each IVW_CONTENT resource (the other resources are only kept).
 * An instance takes the keywords loaded when it is created. Audio written to an instance (16 kHz
 * mono 16-bit PCM) is decoded with the shared tone code (../tonecodec.h); when the decoded text
 * contains a keyword, the callback given to wIvwStart is called with the keyword and its resource
 * id (IVW_CONTENT: the resource's id; IVW_KEYWORD: its id plus the line's index), and the text
 * heard so far is dropped. A voiced run that is no tone also drops it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include "../tonecodec.h"

#define NOT_INIT 25001          /* engine not initialized */
#define INVALID_PARAM 25002     /* null/empty data, length past the array, unknown type */
#define INVALID_HANDLE 25003    /* unknown instance */
#define NO_CALLBACK 25004       /* callback object lacks the named (String, int) method */
#define OUT_OF_MEMORY 25005

#define MAX_RES 64
#define MAX_INST 16
#define MAX_WORDS 64
#define TEXT_MAX 256

typedef struct { int used, id; char type[32]; unsigned char *data; long len; } resource;
typedef struct { char text[TEXT_MAX]; int id; } keyword;
typedef struct {
    int used;
    char sid[32];
    keyword words[MAX_WORDS];
    int nwords;
    jobject cb;
    jmethodID method;
    short *pcm;                 /* samples not yet taken into a finished run */
    long npcm;
    unsigned char heard[TEXT_MAX];
    long nheard;
    int hit;                    /* index of a keyword heard, or -1 */
} instance;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int inits;
static resource res[MAX_RES];
static instance inst[MAX_INST];
static unsigned counter;

static instance *find(JNIEnv *env, jstring sid)
{
    if (sid == NULL)
        return NULL;
    const char *s = (*env)->GetStringUTFChars(env, sid, NULL);
    instance *found = NULL;
    for (int i = 0; i < MAX_INST; i++)
        if (inst[i].used && strcmp(inst[i].sid, s) == 0)
            found = &inst[i];
    (*env)->ReleaseStringUTFChars(env, sid, s);
    return found;
}

/* Adds each non-empty line of data (split at CR/LF) as a keyword of in, with id base (+ line index if step). */
static void add_words(instance *in, const unsigned char *data, long len, int base, int step)
{
    long start = 0;
    int line = 0;
    for (long i = 0; i <= len; i++) {
        if (i < len && data[i] != '\n' && data[i] != '\r')
            continue;
        long n = i - start;
        if (n > 0 && n < TEXT_MAX && in->nwords < MAX_WORDS) {
            memcpy(in->words[in->nwords].text, data + start, n);
            in->words[in->nwords].text[n] = 0;
            in->words[in->nwords++].id = base + (step ? line : 0);
        }
        if (n > 0)
            line++;
        start = i + 1;
    }
}

JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwInit(JNIEnv *env, jclass cls, jstring params)
{
    pthread_mutex_lock(&lock);
    inits++;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwResourceadd(JNIEnv *env, jclass cls, jint id,
        jstring type, jbyteArray data, jint flag, jint len)
{
    if (type == NULL || data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data))
        return INVALID_PARAM;
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    int ret = strncmp(t, "IVW_", 4) == 0 && strlen(t) < sizeof res[0].type ? 0 : INVALID_PARAM;
    pthread_mutex_lock(&lock);
    if (ret == 0 && inits == 0)
        ret = NOT_INIT;
    resource *r = NULL;
    for (int i = 0; ret == 0 && i < MAX_RES; i++)
        if ((res[i].used && res[i].id == id) || (r == NULL && !res[i].used))
            r = &res[i];
    unsigned char *copy = ret == 0 ? malloc(len) : NULL;
    if (ret == 0 && (r == NULL || copy == NULL))
        ret = OUT_OF_MEMORY;
    if (ret == 0) {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)copy);
        free(r->data);
        r->used = 1;
        r->id = id;
        strcpy(r->type, t);
        r->data = copy;
        r->len = len;
    } else {
        free(copy);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, type, t);
    return ret;
}

JNIEXPORT jstring JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIVWCreantinst(JNIEnv *env, jclass cls, jstring name)
{
    char sid[32] = "";
    pthread_mutex_lock(&lock);
    for (int i = 0; inits > 0 && i < MAX_INST; i++) {
        if (inst[i].used)
            continue;
        instance *in = &inst[i];
        memset(in, 0, sizeof *in);
        in->used = 1;
        in->hit = -1;
        snprintf(in->sid, sizeof in->sid, "ivw%08u", ++counter);
        for (int k = 0; k < MAX_RES; k++) {
            if (res[k].used && strcmp(res[k].type, "IVW_KEYWORD") == 0)
                add_words(in, res[k].data, res[k].len, res[k].id, 1);
            else if (res[k].used && strcmp(res[k].type, "IVW_CONTENT") == 0)
                add_words(in, res[k].data, res[k].len, res[k].id, 0);
        }
        strcpy(sid, in->sid);
        break;
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, sid);
}

JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwSetparams(JNIEnv *env, jclass cls, jstring sid,
        jstring name, jstring value)
{
    pthread_mutex_lock(&lock);
    int ret = find(env, sid) ? 0 : INVALID_HANDLE;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwStart(JNIEnv *env, jclass cls, jstring sid,
        jstring func, jobject cb)
{
    if (func == NULL || cb == NULL)
        return INVALID_PARAM;
    const char *f = (*env)->GetStringUTFChars(env, func, NULL);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), f, "(Ljava/lang/String;I)I");
    (*env)->ReleaseStringUTFChars(env, func, f);
    if (m == NULL) {
        (*env)->ExceptionClear(env);
        return NO_CALLBACK;
    }
    pthread_mutex_lock(&lock);
    instance *in = find(env, sid);
    if (in != NULL) {
        if (in->cb != NULL)
            (*env)->DeleteGlobalRef(env, in->cb);
        in->cb = (*env)->NewGlobalRef(env, cb);
        in->method = m;
    }
    pthread_mutex_unlock(&lock);
    return in != NULL ? 0 : INVALID_HANDLE;
}

/* A finished voiced run: its byte joins the text heard (a run that is no tone drops the text). */
static void on_run(const short *pcm, long n, void *arg)
{
    instance *in = arg;
    int b = tone_decode_run(pcm, n);
    if (b < 0 || in->hit >= 0) {
        in->nheard = 0;
        return;
    }
    if (in->nheard == TEXT_MAX) {
        memmove(in->heard, in->heard + 1, TEXT_MAX - 1);
        in->nheard--;
    }
    in->heard[in->nheard++] = (unsigned char)b;
    for (int k = 0; k < in->nwords && in->hit < 0; k++) {
        long wl = strlen(in->words[k].text);
        if (wl <= in->nheard && memcmp(in->heard + in->nheard - wl, in->words[k].text, wl) == 0)
            in->hit = k;
    }
    if (in->hit >= 0)
        in->nheard = 0;
}

JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwAudiowrite(JNIEnv *env, jclass cls, jstring sid,
        jbyteArray data, jint len)
{
    if (data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data))
        return INVALID_PARAM;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    instance *in = find(env, sid);
    int ret = in ? 0 : INVALID_HANDLE;
    keyword word;
    jobject cb = NULL;
    jmethodID method = NULL;
    if (in != NULL) {
        long add = len / 2;
        short *p = realloc(in->pcm, (in->npcm + add + 1) * sizeof(short));
        if (p == NULL) {
            ret = OUT_OF_MEMORY;
        } else {
            in->pcm = p;
            for (long i = 0; i < add; i++)
                p[in->npcm + i] = (short)((unsigned char)bytes[2 * i] | (bytes[2 * i + 1] << 8));
            in->npcm += add;
            long used = tone_runs(in->pcm, in->npcm, on_run, in);
            memmove(in->pcm, in->pcm + used, (in->npcm - used) * sizeof(short));
            in->npcm -= used;
            if (in->hit >= 0 && in->cb != NULL) {
                word = in->words[in->hit];
                cb = (*env)->NewLocalRef(env, in->cb);
                method = in->method;
            }
            in->hit = -1;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (cb != NULL) {
        /* called without the lock: the listener may call back into the engine */
        (*env)->CallIntMethod(env, cb, method, (*env)->NewStringUTF(env, word.text), word.id);
        (*env)->DeleteLocalRef(env, cb);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwDestoryinst(JNIEnv *env, jclass cls, jstring sid)
{
    pthread_mutex_lock(&lock);
    instance *in = find(env, sid);
    if (in != NULL) {
        if (in->cb != NULL)
            (*env)->DeleteGlobalRef(env, in->cb);
        free(in->pcm);
        memset(in, 0, sizeof *in);
    }
    pthread_mutex_unlock(&lock);
    return in != NULL ? 0 : INVALID_HANDLE;
}

/* Deletes the resource with the id, or with id -1 every resource whose type starts with type. */
JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwResourcedel(JNIEnv *env, jclass cls, jint id,
        jstring type)
{
    if (type == NULL)
        return INVALID_PARAM;
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    pthread_mutex_lock(&lock);
    int ret = inits > 0 ? 0 : NOT_INIT;
    for (int i = 0; ret == 0 && i < MAX_RES; i++) {
        if (res[i].used && (id == -1 ? strncmp(res[i].type, t, strlen(t)) == 0 : res[i].id == id)) {
            free(res[i].data);
            memset(&res[i], 0, sizeof res[i]);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, type, t);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_iflytek_local_1ivw_local_1ivw_wIvwUninit(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int ret = inits > 0 ? 0 : NOT_INIT;
    if (inits > 0)
        inits--;
    pthread_mutex_unlock(&lock);
    return ret;
}
