/*
 * Stand-in for libMMCodecSdk.so, the recorder's codec engine (MMCodecSdk's BGM decoder, video cut/merge
 * and native callback). It cannot decode or edit media: AudioDecode writes no PCM and answers false, and
 * VideoCutMerge answers -1 and raises an exception that says so, which the recorder reports to the game.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_AudioDecode(JNIEnv *env, jobject self,
        jobject assets, jstring name, jint sampleRate) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_VideoCutMerge(JNIEnv *env, jobject self,
        jobjectArray infos) {
    jclass unsupported = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    (*env)->ThrowNew(env, unsupported, "the codec engine stand-in cannot cut or merge video");
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_SetCallback(JNIEnv *env, jobject self,
        jclass callbackClass, jobject callback) {
    return JNI_TRUE;
}
