/*
 * Stand-in for libvulkanrt.so, the Vulkan renderer that copies the game's render-texture image into the
 * encoder's surface. It renders nothing: Init succeeds once it has been given an image to render.
 */
#include <jni.h>

static jlong image;

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_SetAssetManager(JNIEnv *env, jobject self, jobject assets) {
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_SetRTVkImage(JNIEnv *env, jobject self, jlong handle, jint width, jint height) {
    image = width > 0 && height > 0 ? handle : 0;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_SetCodecSurface(JNIEnv *env, jobject self, jobject codecSurface) {
}

JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_Init(JNIEnv *env, jobject self) {
    return image != 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_Render(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_Pause(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_CleanUp(JNIEnv *env, jobject self) {
    image = 0;
}
