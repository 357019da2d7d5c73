/*
 * Stand-in for libNativeCrashCollect, the crash library's native crash collector
 * (com.iflytek.crashcollect.nativecrash.NaitveCrashCollect and ThreadJni).
 * init keeps a global reference to the callback object; getThreadName reads a thread's
 * name from /proc/self/task/<tid>/comm and answers "name tid".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject crash_callback;

JNIEXPORT void JNICALL
Java_com_iflytek_crashcollect_nativecrash_NaitveCrashCollect_nativeCrashCollectInit(
        JNIEnv *env, jclass clazz, jobject context, jobject callback, jstring dir,
        jstring version, jint sdk) {
    if (crash_callback != NULL) {
        (*env)->DeleteGlobalRef(env, crash_callback);
    }
    crash_callback = callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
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
