/*
 * Stand-in for libWGRecorder.so, the game's audio engine (Wwise) recorder behind MMCodecSdk's Wwise
 * functions. It hands out the game mix as silence of its format (2 channels, 48000 Hz, 16 bits), at the
 * rate the game would render it, between StartRecord and StopRecord.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define CHANNELS 2
#define SAMPLE_RATE 48000
#define BITS 16
#define BYTES_PER_SECOND (CHANNELS * SAMPLE_RATE * BITS / 8)

static int recording;
static struct timespec started;
static long long handedOut;

static long long elapsedBytes(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long long ns = (now.tv_sec - started.tv_sec) * 1000000000LL + (now.tv_nsec - started.tv_nsec);
    return ns * BYTES_PER_SECOND / 1000000000LL / 4 * 4;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_SetWwiseListenerStatus(JNIEnv *env, jobject self, jboolean on) {
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_EnableVariableIsRecording(JNIEnv *env, jobject self, jboolean on) {
}

JNIEXPORT jintArray JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_GetAudioConfig(JNIEnv *env, jobject self) {
    jint config[3] = {CHANNELS, SAMPLE_RATE, BITS};
    jintArray result = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, result, 0, 3, config);
    return result;
}

JNIEXPORT jint JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_GetAudioSamplesPerFrame(JNIEnv *env, jobject self) {
    return 1024;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_StartRecord(JNIEnv *env, jobject self) {
    if (!recording) {
        clock_gettime(CLOCK_MONOTONIC, &started);
        handedOut = 0;
        recording = 1;
    }
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_StopRecord(JNIEnv *env, jobject self) {
    recording = 0;
}

JNIEXPORT jint JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_ReadAudioData(JNIEnv *env, jobject self, jobject buffer, jint size) {
    if (!recording) return 0;
    long long ready = elapsedBytes() - handedOut;
    jint count = ready < size ? (jint) ready : size;
    count -= count % 4;
    char *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (count <= 0 || data == NULL) return 0;
    memset(data, 0, count);
    handedOut += count;
    return count;
}
