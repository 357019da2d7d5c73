/*
 * Stand-in for the speech engine library libmt_scylla (com.iflytek.mt_scylla.mt_scylla), whose real
 * engine talks to the maker's cloud. Shared declarations of the stand-in's files: session.c keeps
 * the session table and begins/ends sessions; each service (svc= of the session parameters) lives
 * in its own file (asr.c for svc=iat, tts.c, pers.c, audio.c, ...) and registers itself with
 * ENGINE_SERVICE; handles of other kinds (e.g. audio handles) can open table sessions of their own
 * service with engine_open. Nothing here connects anywhere: the url in the parameters is never
 * dialled.
 */
#ifndef MT_SCYLLA_ENGINE_H
#define MT_SCYLLA_ENGINE_H

#include <jni.h>
#include <stddef.h>

#define ENGINE_SID_LEN 17
#define ENGINE_ERR_PARAM 10106      /* missing or invalid parameter (empty appid) */
#define ENGINE_ERR_SESSION 10108    /* unknown session id */
#define ENGINE_ERR_SVC 10107        /* no such service */

typedef struct engine_session engine_session;

/* A service: begin sets up s->data from the session parameters (0 or an error code); end frees it. */
typedef struct engine_svc {
    const char *name;
    int (*begin)(engine_session *s, const char *params);
    void (*end)(engine_session *s);
    struct engine_svc *next;
} engine_svc;

struct engine_session {
    int used;
    char sid[ENGINE_SID_LEN + 1];
    const engine_svc *svc;
    void *data;
    char *params;   /* the parameters the session began with, later settings first */
};

/* Registers a service at library load time (from its own file). */
void engine_register(engine_svc *svc);
#define ENGINE_SERVICE(var) \
    __attribute__((constructor)) static void register_##var(void) { engine_register(&var); }

/* The table is used under this lock; every native call holds it while it works on a session. */
void engine_lock(void);
void engine_unlock(void);

/*
 * Opens a session of the named service in the table (begin runs with params); NULL with *err set
 * when there is no such service, no free slot or begin fails. Call with the lock held.
 */
engine_session *engine_open(const char *svc, const char *params, int *err);
/* Puts later settings ("k=v,k=v") before the session's parameters, so they win. Call with the lock held. */
void engine_set_params(engine_session *s, const char *params);
/* Ends the service's work on the session and frees its slot. Call with the lock held. */
void engine_close(engine_session *s);

/* The open session with this id and service (svc NULL: any), or NULL. Call with the lock held. */
engine_session *engine_find(JNIEnv *env, jstring sid, const char *svc);

/* Copies the value of key in a "k=v,k=v" list (also inside extend_params) into out; 1 if found. */
int engine_param(const char *params, const char *key, char *out, size_t n);
/* The integer value of key, or def when missing or empty. */
long engine_param_long(const char *params, const char *key, long def);

/* Java String from UTF-8 bytes (invalid sequences become U+FFFD). */
jstring engine_utf8(JNIEnv *env, const char *bytes, size_t len);
/* Stores v in a Java int[] of at least one element (NULL arrays are skipped). */
void engine_set_int(JNIEnv *env, jintArray a, int v);

#endif
