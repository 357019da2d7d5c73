/*
 * Stand-in for the personal-data part of the speech engine library libmt_scylla
 * (com.iflytek.mt_scylla.mt_scylla: SCYMTPersLogin, SCYMTUploadData, SCYMTDownloadData), whose
 * real engine keeps a user's data on the maker's cloud. Connects nowhere: each uid's data is a
 * file in <java.io.tmpdir>/mt_scylla_pers (or $MT_SCYLLA_PERS_DIR), so it outlives one call.
 * Parameters are "key=value,key=value"; the login's token is the uid, and later calls carry it
 * as token=.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PERS_ERR_PARAM 10106    /* missing parameter: appid, uid, token or subcmd */
#define PERS_ERR_IO 10109       /* the store can't be written */

/* Copies the value of key in "k=v,k=v" into out ("" if absent). */
static void param(const char *params, const char *key, char *out, size_t n)
{
    size_t klen = strlen(key);
    const char *p = params;
    out[0] = 0;
    while (p != NULL && *p) {
        if (strncmp(p, key, klen) == 0 && p[klen] == '=') {
            const char *v = p + klen + 1, *e = strchr(v, ',');
            size_t len = e ? (size_t) (e - v) : strlen(v);
            if (len >= n) len = n - 1;
            memcpy(out, v, len);
            out[len] = 0;
            return;
        }
        p = strchr(p, ',');
        if (p) p++;
    }
}

static void put_text(JNIEnv *env, jbyteArray buf, const char *text)
{
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    jsize len = (jsize) strlen(text);
    if (n == 0) return;
    if (len >= n) len = n - 1;
    (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) text);
    (*env)->SetByteArrayRegion(env, buf, len, 1, (const jbyte *) "");
}

static char *utf(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    char *copy = strdup(c);
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* The store folder (created if missing) and, in it, the file of a uid (hex of the uid). */
static void store_file(JNIEnv *env, const char *uid, char *out, size_t n)
{
    const char *dir = getenv("MT_SCYLLA_PERS_DIR");
    char tmp[512] = "/tmp";
    if (dir == NULL || !*dir) {
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring t = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "java.io.tmpdir"));
        if (t != NULL) {
            const char *c = (*env)->GetStringUTFChars(env, t, NULL);
            snprintf(tmp, sizeof tmp, "%s/mt_scylla_pers", c);
            (*env)->ReleaseStringUTFChars(env, t, c);
        }
        dir = tmp;
    }
    mkdir(dir, 0700);
    size_t len = (size_t) snprintf(out, n, "%s/", dir);
    for (const unsigned char *u = (const unsigned char *) uid; *u && len + 3 < n; u++)
        len += (size_t) snprintf(out + len, n - len, "%02x", *u);
}

/* config "appid=…,url=…,uid=…": token[] gets the uid, or the reason of a refusal. */
JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTPersLogin(JNIEnv *env, jobject self,
        jstring config, jbyteArray token)
{
    char *params = utf(env, config), appid[128], uid[256];
    param(params, "appid", appid, sizeof appid);
    param(params, "uid", uid, sizeof uid);
    free(params);
    if (!*appid || !*uid) {
        put_text(env, token, !*appid ? "login refused: no appid" : "login refused: no uid");
        return PERS_ERR_PARAM;
    }
    put_text(env, token, uid);
    return 0;
}

/* info "res_type=…,subcmd=upload|delete,…,token=<uid>": stores data under the uid, or removes it. */
JNIEXPORT jint JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTUploadData(JNIEnv *env, jobject self,
        jstring info, jbyteArray data, jint dataLen, jbyteArray response)
{
    char *params = utf(env, info), subcmd[32], uid[256], path[1024];
    param(params, "subcmd", subcmd, sizeof subcmd);
    param(params, "token", uid, sizeof uid);
    free(params);
    if (!*uid) {
        put_text(env, response, "not logged in");
        return PERS_ERR_PARAM;
    }
    store_file(env, uid, path, sizeof path);
    if (strcmp(subcmd, "delete") == 0) {
        if (unlink(path) != 0 && errno != ENOENT) {
            put_text(env, response, strerror(errno));
            return PERS_ERR_IO;
        }
        put_text(env, response, "delete success");
        return 0;
    }
    if (strcmp(subcmd, "upload") != 0) {
        put_text(env, response, "unknown subcmd");
        return PERS_ERR_PARAM;
    }
    FILE *f = fopen(path, "wb");
    jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    size_t n = bytes ? (size_t) dataLen : 0;
    int ok = f != NULL && fwrite(bytes, 1, n, f) == n;
    if (bytes) (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (f != NULL && fclose(f) != 0) ok = 0;
    if (!ok) {
        put_text(env, response, strerror(errno));
        return PERS_ERR_IO;
    }
    put_text(env, response, "upload success");
    return 0;
}

/* info "…,token=<uid>": the stored bytes (dataLen[0] their count), or null and "no data". */
JNIEXPORT jbyteArray JNICALL Java_com_iflytek_mt_1scylla_mt_1scylla_SCYMTDownloadData(JNIEnv *env, jobject self,
        jstring info, jintArray dataLen, jintArray encodeSize, jbyteArray response)
{
    char *params = utf(env, info), uid[256], path[1024];
    param(params, "token", uid, sizeof uid);
    free(params);
    jint len = 0;
    jbyteArray out = NULL;
    FILE *f = NULL;
    if (*uid) {
        store_file(env, uid, path, sizeof path);
        f = fopen(path, "rb");
    }
    if (f != NULL) {
        struct stat st;
        fstat(fileno(f), &st);
        jbyte *buf = malloc(st.st_size ? (size_t) st.st_size : 1);
        len = (jint) fread(buf, 1, (size_t) st.st_size, f);
        fclose(f);
        out = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, out, 0, len, buf);
        free(buf);
    }
    put_text(env, response, out ? "download success" : *uid ? "no data" : "not logged in");
    if (dataLen && (*env)->GetArrayLength(env, dataLen) > 0)
        (*env)->SetIntArrayRegion(env, dataLen, 0, 1, &len);
    if (encodeSize && (*env)->GetArrayLength(env, encodeSize) > 0)
        (*env)->SetIntArrayRegion(env, encodeSize, 0, 1, &len);
    return out;
}
