/*
 * Stand-in for libMMCodecSdk.so, the recorder's codec engine (MMCodecSdk's BGM decoder, video cut/merge
 * and native callback). AudioDecode reads the BGM asset through the AssetManager it is given, decodes the
 * AAC (ADTS) with Debian's libfaad, converts it to the requested sample rate keeping the asset's channel
 * count, and writes it as 16-bit PCM to <name without .aac>-<rate>.pcm in the app's VRecorder folder, the
 * file AudioEncoder reads. It cannot edit video: VideoCutMerge answers -1 and raises an exception that says
 * so, which the recorder reports to the game.
 */
#include <jni.h>
#include <neaacdec.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The asset's bytes, read with AssetManager.open(name) and InputStream.read; NULL when it can't be read. */
static unsigned char *readAsset(JNIEnv *env, jobject assets, jstring name, long *length) {
    jclass managerClass = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, managerClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass streamClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    unsigned char *data = NULL;
    long size = 0;
    jint n;
    while ((n = (*env)->CallIntMethod(env, in, read, chunk)) > 0) {
        data = realloc(data, size + n);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) data + size);
        size += n;
    }
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, streamClass, "close", "()V"));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        free(data);
        return NULL;
    }
    *length = size;
    return data;
}

/* <VRecorder folder>/<name without .aac>-<rate, %5d>.pcm, as AudioEncoder names it. */
static void targetPath(JNIEnv *env, jstring name, jint sampleRate, char *path, size_t size) {
    jclass appContext = (*env)->FindClass(env, "app/core/AppContext");
    jobject context = (*env)->CallStaticObjectMethod(env, appContext,
            (*env)->GetStaticMethodID(env, appContext, "getContext", "()Landroid/content/Context;"));
    jobject dir = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
            "getDir", "(Ljava/lang/String;I)Ljava/io/File;"), (*env)->NewStringUTF(env, "VRecorder"), 0);
    jstring dirPath = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir),
            "getPath", "()Ljava/lang/String;"));
    const char *folder = (*env)->GetStringUTFChars(env, dirPath, NULL);
    const char *file = (*env)->GetStringUTFChars(env, name, NULL);
    const char *dot = strrchr(file, '.');
    snprintf(path, size, "%s/%.*s-%5d.pcm", folder, (int) (dot ? dot - file : (long) strlen(file)), file, (int) sampleRate);
    (*env)->ReleaseStringUTFChars(env, name, file);
    (*env)->ReleaseStringUTFChars(env, dirPath, folder);
}

JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_sdk_MMCodecSdk_AudioDecode(JNIEnv *env, jobject self,
        jobject assets, jstring name, jint sampleRate) {
    long length = 0;
    unsigned char *aac = readAsset(env, assets, name, &length);
    if (aac == NULL || length < 7 || sampleRate <= 0) {
        free(aac);
        return JNI_FALSE;
    }
    /* the ADTS header's channel configuration; libfaad hands mono out as two channels */
    int channels = ((aac[2] & 1) << 2) | (aac[3] >> 6);
    NeAACDecHandle decoder = NeAACDecOpen();
    NeAACDecConfigurationPtr config = NeAACDecGetCurrentConfiguration(decoder);
    config->outputFormat = FAAD_FMT_16BIT;
    NeAACDecSetConfiguration(decoder, config);
    unsigned long assetRate = 0;
    unsigned char decodedChannels = 0;
    long position = NeAACDecInit(decoder, aac, length, &assetRate, &decodedChannels);
    if (channels == 0 || channels > decodedChannels) {
        channels = decodedChannels;
    }
    short *pcm = NULL;
    long frames = 0;
    while (position >= 0 && position < length) {
        NeAACDecFrameInfo info;
        short *samples = NeAACDecDecode(decoder, &info, aac + position, length - position);
        if (info.error != 0 || info.bytesconsumed == 0) {
            break;
        }
        position += info.bytesconsumed;
        long count = info.channels ? info.samples / info.channels : 0;
        pcm = realloc(pcm, (frames + count) * channels * sizeof(short));
        for (long i = 0; i < count; i++) {
            memcpy(pcm + (frames + i) * channels, samples + i * info.channels, channels * sizeof(short));
        }
        frames += count;
    }
    NeAACDecClose(decoder);
    free(aac);
    if (frames == 0 || assetRate == 0) {
        free(pcm);
        return JNI_FALSE;
    }

    char path[4096];
    targetPath(env, name, sampleRate, path, sizeof path);
    FILE *out = fopen(path, "wb");
    long outFrames = (long) ((double) frames * sampleRate / assetRate);
    int written = out != NULL;
    /* linear interpolation between the two nearest asset frames */
    for (long i = 0; written && i < outFrames; i++) {
        double at = (double) i * assetRate / sampleRate;
        long j = (long) at;
        double weight = at - j;
        for (int c = 0; c < channels; c++) {
            short a = pcm[j * channels + c];
            short b = j + 1 < frames ? pcm[(j + 1) * channels + c] : a;
            short sample = (short) (a + (b - a) * weight);
            unsigned char bytes[2] = {sample & 0xff, (sample >> 8) & 0xff};
            written = fwrite(bytes, 1, 2, out) == 2;
        }
    }
    free(pcm);
    if (out != NULL && fclose(out) != 0) {
        written = 0;
    }
    if (!written) {
        remove(path);
    }
    return written ? JNI_TRUE : JNI_FALSE;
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
