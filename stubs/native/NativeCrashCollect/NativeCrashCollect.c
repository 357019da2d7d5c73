/*
 * Stand-in for libNativeCrashCollect, the crash library's native crash collector
 * (com.iflytek.crashcollect.nativecrash.NaitveCrashCollect and ThreadJni).
 * init keeps the callback object and the settings it is handed; getThreadName reads a thread's
 * name from /proc/self/task/<tid>/comm and answers "name tid".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject crash_callback;
static char crash_dir[4096];
static char app_version[256];
static int sdk_version;

JNIEXPORT void JNICALL
Java_com_iflytek_crashcollect_nativecrash_NaitveCrashCollect_nativeCrashCollectInit(
        JNIEnv *env, jclass clazz, jobject context, jobject callback, jstring dir,
        jstring version, jint sdk) {
    if (crash_callback != NULL) {
        (*env)->DeleteGlobalRef(env, crash_callback);
    }
    crash_callback = callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
    crash_dir[0] = '\0';
    app_version[0] = '\0';
    if (dir != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
        snprintf(crash_dir, sizeof crash_dir, "%s", s);
        (*env)->ReleaseStringUTFChars(env, dir, s);
    }
    if (version != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, version, NULL);
        snprintf(app_version, sizeof app_version, "%s", s);
        (*env)->ReleaseStringUTFChars(env, version, s);
    }
    sdk_version = sdk;
}

JNIEXPORT jstring JNICALL
Java_com_iflytek_crashcollect_nativecrash_ThreadJni_getThreadName(JNIEnv *env, jclass clazz, jint tid) {
    char path[64], name[64], answer[96];
    snprintf(path, sizeof path, "/proc/self/task/%d/comm", (int) tid);
    FILE *f = fopen(path, "r");
    if (f == NULL || fgets(name, sizeof name, f) == NULL) {
        if (f != NULL) {
            fclose(f);
        }
        snprintf(answer, sizeof answer, "Failed to read the name of thread %d", (int) tid);
        return (*env)->NewStringUTF(env, answer);
    }
    fclose(f);
    name[strcspn(name, "\n")] = '\0';
    snprintf(answer, sizeof answer, "%s %d", name, (int) tid);
    return (*env)->NewStringUTF(env, answer);
}
