/*
 * Stand-in for libmt_scylla (the speech engine library of com.iflytek.mt_scylla.mt_scylla): the
 * session table, engine init, session begin/end, reading a session parameter back (SCYTTSGetParam)
 * and the helpers the services share (engine.h).
 */
#include "engine.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_SESSIONS 64

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static engine_session sessions[MAX_SESSIONS];
static engine_svc *services;
static unsigned long session_counter;

void engine_register(engine_svc *svc)
{
    svc->next = services;
    services = svc;
}

void engine_lock(void) { pthread_mutex_lock(&table_lock); }
void engine_unlock(void) { pthread_mutex_unlock(&table_lock); }

engine_session *engine_find(JNIEnv *env, jstring sid, const char *svc)
{
    if (sid == NULL) return NULL;
    const char *id = (*env)->GetStringUTFChars(env, sid, NULL);
    engine_session *found = NULL;
    for (int i = 0; id && i < MAX_SESSIONS && !found; i++) {
        if (sessions[i].used && strcmp(sessions[i].sid, id) == 0
            && (svc == NULL || strcmp(sessions[i].svc->name, svc) == 0))
            found = &sessions[i];
    }
    if (id) (*env)->ReleaseStringUTFChars(env, sid, id);
    return found;
}

int engine_param(const char *params, const char *key, char *out, size_t n)
{
    size_t klen = strlen(key);
    for (const char *p = params; p && (p = strstr(p, key)) != NULL; p += klen) {
        char before = p == params ? ',' : p[-1];
        if ((before != ',' && before != '"' && before != '{') || p[klen] != '=') continue;
        const char *v = p + klen + 1;
        size_t len = strcspn(v, ",\"}");
        if (len >= n) len = n - 1;
        memcpy(out, v, len);
        out[len] = 0;
        return 1;
    }
    if (n) out[0] = 0;
    return 0;
}

long engine_param_long(const char *params, const char *key, long def)
{
    char v[32], *end;
    if (!engine_param(params, key, v, sizeof v) || !v[0]) return def;
    long x = strtol(v, &end, 10);
    return end == v ? def : x;
}

jstring engine_utf8(JNIEnv *env, const char *bytes, size_t len)
{
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)bytes);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring s = (jstring)(*env)->NewObject(env, cls, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->DeleteLocalRef(env, arr);
    return s;
}

void engine_set_int(JNIEnv *env, jintArray a, int v)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0) (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTInitializeEx(JNIEnv *env, jobject self, jstring params)
{
    return 0;
}

engine_session *engine_open(const char *name, const char *params, int *err)
{
    const engine_svc *svc;
    engine_session *s = NULL;
    for (svc = services; svc && strcmp(svc->name, name) != 0; svc = svc->next) ;
    for (int i = 0; svc && i < MAX_SESSIONS && !s; i++)
        if (!sessions[i].used) s = &sessions[i];
    *err = svc == NULL ? ENGINE_ERR_SVC : s == NULL ? ENGINE_ERR_SESSION : 0;
    if (*err) return NULL;
    memset(s, 0, sizeof *s);
    /* fixed width, so no id is part of another: "sid" + 8 hex digits of time + 6 digits */
    snprintf(s->sid, sizeof s->sid, "sid%08lx%06lu", (unsigned long)time(NULL) & 0xffffffffUL,
             ++session_counter % 1000000UL);
    s->svc = svc;
    *err = svc->begin(s, params);
    if (*err) return NULL;
    s->params = strdup(params ? params : "");
    s->used = 1;
    return s;
}

void engine_set_params(engine_session *s, const char *params)
{
    char *p = malloc(strlen(params) + strlen(s->params) + 2);
    if (p == NULL) return;
    sprintf(p, "%s,%s", params, s->params);
    free(s->params);
    s->params = p;
}

void engine_close(engine_session *s)
{
    if (s->svc->end) s->svc->end(s);
    free(s->params);
    s->params = NULL;
    s->data = NULL;
    s->used = 0;
}

/* Opens a session of the service named by svc=; the app must be named (appid) as for the real engine. */
JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTSessionBeginEx(JNIEnv *env, jobject self,
    jstring jparams, jintArray err, jbyteArray unused)
{
    const char *params = jparams ? (*env)->GetStringUTFChars(env, jparams, NULL) : NULL;
    char appid[128], svc[32], sid[ENGINE_SID_LEN + 1] = "";
    int code = ENGINE_ERR_PARAM;

    engine_param(params, "svc", svc, sizeof svc);
    if (engine_param(params, "appid", appid, sizeof appid) && appid[0] && strcmp(appid, "null") != 0) {
        engine_lock();
        engine_session *s = engine_open(svc, params, &code);
        if (s) strcpy(sid, s->sid);
        engine_unlock();
    }
    if (params) (*env)->ReleaseStringUTFChars(env, jparams, params);
    engine_set_int(env, err, code);
    return (*env)->NewStringUTF(env, sid);
}

JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTSessionEndEx(JNIEnv *env, jobject self, jstring sid)
{
    engine_lock();
    engine_session *s = engine_find(env, sid, NULL);
    if (s) engine_close(s);
    engine_unlock();
    return s ? 0 : ENGINE_ERR_SESSION;
}

/*
 * The value of key in the session's parameters (also inside extend_params), as set at session begin
 * or later; NULL with ret 10108 for an unknown session, 10106 when the key is not set.
 */
JNIEXPORT jstring JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYTTSGetParam(JNIEnv *env, jobject self,
    jstring sid, jstring jkey, jintArray ret)
{
    const char *key = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
    char value[1024];
    int code = ENGINE_ERR_SESSION;
    engine_lock();
    engine_session *s = engine_find(env, sid, NULL);
    if (s) code = key && engine_param(s->params, key, value, sizeof value) ? 0 : ENGINE_ERR_PARAM;
    engine_unlock();
    if (key) (*env)->ReleaseStringUTFChars(env, jkey, key);
    engine_set_int(env, ret, code);
    return code ? NULL : engine_utf8(env, value, strlen(value));
}
