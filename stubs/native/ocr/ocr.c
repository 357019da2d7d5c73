/*
 * Stand-in for libocr.so behind com.iflytek.ocr.ocr (the OCR engine and its server can't be had).
 * Connects nowhere: each family (OCR, ELLE, EV, SA) keeps sessions with a handle, stores what is
 * written to them, and answers with figures computed from it: the byte count and, for PNG or
 * JPEG, the image's width and height; for SA the source and text byte counts.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { OCR, ELLE, EV, SA, FAMILIES };
static const char *names[FAMILIES] = { "OCR", "ELLE", "EV", "SA" };

#define NOT_AVAILABLE 2200      /* Initialize: library not available */
#define NO_IMAGE (-1017)        /* GetResult before any write */
#define SESSION_EXPIRED 60006   /* unknown or ended session */
#define OUT_OF_MEMORY 3110
#define NO_NETWORK 60001
#define QOCR_ERROR 60004

typedef struct { unsigned char *data; size_t len; } buffer;
typedef struct {
    int used, family;
    char id[32];
    buffer image, text; /* image or SA source; SA text */
} session;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized[FAMILIES];
static session sessions[64];
static unsigned counter;

static void put_int(JNIEnv *env, jintArray a, jint v)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
        (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

/* The session of this family named by handle, or NULL; called under lock. */
static session *find(JNIEnv *env, int family, jstring handle)
{
    if (handle == NULL)
        return NULL;
    const char *h = (*env)->GetStringUTFChars(env, handle, NULL);
    session *found = NULL;
    for (size_t i = 0; i < sizeof sessions / sizeof *sessions; i++)
        if (sessions[i].used && sessions[i].family == family && strcmp(sessions[i].id, h) == 0)
            found = &sessions[i];
    (*env)->ReleaseStringUTFChars(env, handle, h);
    return found;
}

static int append(JNIEnv *env, buffer *b, jbyteArray data, jint size)
{
    if (data == NULL || size < 0 || size > (*env)->GetArrayLength(env, data))
        return QOCR_ERROR;
    unsigned char *p = realloc(b->data, b->len + size + 1);
    if (p == NULL)
        return OUT_OF_MEMORY;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)p + b->len);
    b->data = p;
    b->len += size;
    return 0;
}

/* "bytes=N;type=png|jpeg|unknown[;width=W;height=H]" for an image. */
static void describe(const unsigned char *d, size_t n, char *out, size_t cap)
{
    static const unsigned char png[8] = { 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a };
    long w = -1, h = -1;
    const char *type = "unknown";
    if (n >= 24 && memcmp(d, png, 8) == 0) {
        type = "png";
        w = (long)d[16] << 24 | d[17] << 16 | d[18] << 8 | d[19];
        h = (long)d[20] << 24 | d[21] << 16 | d[22] << 8 | d[23];
    } else if (n >= 4 && d[0] == 0xff && d[1] == 0xd8) {
        type = "jpeg";
        size_t i = 2;
        while (i + 9 <= n && d[i] == 0xff) {
            unsigned m = d[i + 1];
            if (m == 0xff) { i++; continue; }
            if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
                h = d[i + 5] << 8 | d[i + 6];
                w = d[i + 7] << 8 | d[i + 8];
                break;
            }
            if (m == 0x01 || (m >= 0xd0 && m <= 0xd8)) { i += 2; continue; }
            i += 2 + (d[i + 2] << 8 | d[i + 3]);
        }
    }
    int k = snprintf(out, cap, "bytes=%zu;type=%s", n, type);
    if (w >= 0 && k > 0 && (size_t)k < cap)
        snprintf(out + k, cap - k, ";width=%ld;height=%ld", w, h);
}

static jint init(int family)
{
    pthread_mutex_lock(&lock);
    initialized[family] = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

static jint uninit(int family)
{
    pthread_mutex_lock(&lock);
    initialized[family] = 0;
    for (size_t i = 0; i < sizeof sessions / sizeof *sessions; i++)
        if (sessions[i].used && sessions[i].family == family) {
            free(sessions[i].image.data);
            free(sessions[i].text.data);
            memset(&sessions[i], 0, sizeof(session));
        }
    pthread_mutex_unlock(&lock);
    return 0;
}

static jstring begin(JNIEnv *env, int family, jintArray ret)
{
    jint code = NOT_AVAILABLE;
    jstring handle = NULL;
    pthread_mutex_lock(&lock);
    if (initialized[family]) {
        code = OUT_OF_MEMORY;
        for (size_t i = 0; i < sizeof sessions / sizeof *sessions; i++)
            if (!sessions[i].used) {
                sessions[i].used = 1;
                sessions[i].family = family;
                snprintf(sessions[i].id, sizeof sessions[i].id, "%s-%u", names[family], ++counter);
                handle = (*env)->NewStringUTF(env, sessions[i].id);
                code = 0;
                break;
            }
    }
    pthread_mutex_unlock(&lock);
    put_int(env, ret, code);
    return handle;
}

static jint end(JNIEnv *env, int family, jstring handle)
{
    pthread_mutex_lock(&lock);
    session *s = find(env, family, handle);
    if (s != NULL) {
        free(s->image.data);
        free(s->text.data);
        memset(s, 0, sizeof(session));
    }
    pthread_mutex_unlock(&lock);
    return s != NULL ? 0 : SESSION_EXPIRED;
}

static jint store(JNIEnv *env, int family, jstring handle, int text, jbyteArray data, jint size)
{
    pthread_mutex_lock(&lock);
    session *s = find(env, family, handle);
    jint code = s == NULL ? SESSION_EXPIRED : append(env, text ? &s->text : &s->image, data, size);
    pthread_mutex_unlock(&lock);
    return code;
}

static jstring result(JNIEnv *env, int family, jstring handle, jintArray endFlag, jintArray ret, jintArray resultSize)
{
    char out[160];
    jint code = 0;
    pthread_mutex_lock(&lock);
    session *s = find(env, family, handle);
    if (s == NULL)
        code = SESSION_EXPIRED;
    else if (s->image.len == 0 && s->text.len == 0)
        code = NO_IMAGE;
    else if (family == SA)
        snprintf(out, sizeof out, "source=%zu;text=%zu", s->image.len, s->text.len);
    else
        describe(s->image.data, s->image.len, out, sizeof out);
    pthread_mutex_unlock(&lock);
    put_int(env, ret, code);
    if (code != 0)
        return NULL;
    put_int(env, endFlag, 1);
    put_int(env, resultSize, (jint)strlen(out));
    return (*env)->NewStringUTF(env, out);
}

#define FAMILY(F) \
JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_##F##Initialize(JNIEnv *env, jclass c, jstring server, jstring dir, jint cache) \
{ return init(F); } \
JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_##F##Uninitialize(JNIEnv *env, jclass c) \
{ return uninit(F); } \
JNIEXPORT jstring JNICALL Java_com_iflytek_ocr_ocr_##F##SessionBegin(JNIEnv *env, jobject o, jstring params, jintArray ret) \
{ return begin(env, F, ret); } \
JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_##F##SessionEnd(JNIEnv *env, jobject o, jstring handle) \
{ return end(env, F, handle); }

FAMILY(OCR)
FAMILY(ELLE)
FAMILY(EV)
FAMILY(SA)

JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_OCRImageWrite(JNIEnv *env, jobject o, jstring handle, jstring params,
        jint classtype, jbyteArray data, jint size, jint width)
{ return store(env, OCR, handle, 0, data, size); }

JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_ELLEImageWrite(JNIEnv *env, jobject o, jstring handle, jstring params,
        jbyteArray data, jint size, jint ret)
{ return store(env, ELLE, handle, 0, data, size); }

JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_EVImageWrite(JNIEnv *env, jobject o, jstring handle, jstring params,
        jbyteArray data, jint size, jint ret)
{ return store(env, EV, handle, 0, data, size); }

JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_SASourceWrite(JNIEnv *env, jobject o, jstring handle, jstring params,
        jbyteArray data, jint size, jint ret)
{ return store(env, SA, handle, 0, data, size); }

JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_SATextWrite(JNIEnv *env, jobject o, jstring handle, jstring params,
        jbyteArray data, jint size, jint ret)
{ return store(env, SA, handle, 1, data, size); }

JNIEXPORT jstring JNICALL Java_com_iflytek_ocr_ocr_OCRGetResult(JNIEnv *env, jobject o, jstring handle,
        jintArray endFlag, jintArray ret, jintArray resultSize)
{ return result(env, OCR, handle, endFlag, ret, resultSize); }

JNIEXPORT jstring JNICALL Java_com_iflytek_ocr_ocr_ELLEGetResult(JNIEnv *env, jobject o, jstring handle, jintArray endFlag, jintArray ret)
{ return result(env, ELLE, handle, endFlag, ret, NULL); }

JNIEXPORT jstring JNICALL Java_com_iflytek_ocr_ocr_EVGetResult(JNIEnv *env, jobject o, jstring handle, jintArray endFlag, jintArray ret)
{ return result(env, EV, handle, endFlag, ret, NULL); }

JNIEXPORT jstring JNICALL Java_com_iflytek_ocr_ocr_SAGetResult(JNIEnv *env, jobject o, jstring handle, jintArray endFlag, jintArray ret)
{ return result(env, SA, handle, endFlag, ret, NULL); }

/* One call on an open OCR session: the image's description into outBuf, its length into outSize[0]. */
JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_QOCREX(JNIEnv *env, jobject o, jstring handle, jstring params,
        jbyteArray src, jint srcSize, jbyteArray outBuf, jintArray outSize)
{
    pthread_mutex_lock(&lock);
    int known = find(env, OCR, handle) != NULL;
    pthread_mutex_unlock(&lock);
    if (!known)
        return SESSION_EXPIRED;
    buffer image = { NULL, 0 };
    jint code = append(env, &image, src, srcSize);
    if (code == 0 && outBuf != NULL) {
        char out[160];
        describe(image.data, image.len, out, sizeof out);
        jint n = (jint)strlen(out), cap = (*env)->GetArrayLength(env, outBuf);
        if (n > cap)
            n = cap;
        (*env)->SetByteArrayRegion(env, outBuf, 0, n, (jbyte *)out);
        put_int(env, outSize, n);
    }
    free(image.data);
    return code;
}

/* One call without a session: the description's length into resultSize[0]. */
JNIEXPORT jint JNICALL Java_com_iflytek_ocr_ocr_QOCR(JNIEnv *env, jobject o, jstring server, jstring params,
        jint classId, jbyteArray image, jintArray resultSize)
{
    if (server == NULL)
        return NO_NETWORK;
    buffer b = { NULL, 0 };
    jint code = image == NULL ? QOCR_ERROR : append(env, &b, image, (*env)->GetArrayLength(env, image));
    if (code == 0) {
        char out[160];
        describe(b.data, b.len, out, sizeof out);
        put_int(env, resultSize, (jint)strlen(out));
    }
    free(b.data);
    return code;
}
