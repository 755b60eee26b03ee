/*
 * Declares native rendering entry points for a Vulkan render target and a codec surface; nothing
 * here loads a library or sets libraryLoaded, and the shared instance is created eagerly at class
 * load.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;
import android.view.Surface;

public class VulkanRTSdk {
    public static boolean libraryLoaded;
    public volatile static VulkanRTSdk instance = new VulkanRTSdk();

    public native void SetAssetManager(AssetManager am);
    public native void SetRTVkImage(long rtDisplayVkImageHandle, int width, int height);
    public native void SetCodecSurface(Surface surface);
    public native void Render();
    public native void Pause();
    public native boolean Init();
    public native void CleanUp();
}
