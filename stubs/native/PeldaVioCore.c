/*
 * Stand-in for libPeldaVioCore.so, the PeldaVio plugin SDK's native core that hands share and send
 * results to the game. It passes each result on to the log (tag "PeldaVioCore") through android.util.Log.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *kind, jint code, jstring info) {
    const char *text = info ? (*env)->GetStringUTFChars(env, info, NULL) : NULL;
    char line[1024];
    snprintf(line, sizeof line, "%s result %d: %s", kind, (int) code, text ? text : "");
    if (text) (*env)->ReleaseStringUTFChars(env, info, text);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "PeldaVioCore"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_peldavio_tools_GLTools_OnSharePluginResult(JNIEnv *env, jclass cls, jint code, jstring info) {
    report(env, "share", code, info);
}

JNIEXPORT void JNICALL Java_com_peldavio_tools_GLTools_OnSendPluginResult(JNIEnv *env, jclass cls, jint code, jstring info) {
    report(env, "send", code, info);
}
