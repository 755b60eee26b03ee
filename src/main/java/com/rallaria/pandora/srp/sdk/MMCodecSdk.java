/*
 * Declares bindings to a native media codec library covering recording control, audio decode and
 * read, and video cut-and-merge. The static initializer loads the libraries once, on first use of
 * the class, and records the outcome in libraryLoaded. It then creates the shared instance even
 * after a failure, so that flag alone tells whether native calls can work.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;

import recorder.engine.media.video.settings.RecordSettings;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class MMCodecSdk {

    public static boolean libraryLoaded;
    public volatile static MMCodecSdk instance;

    public native void SetWwiseListenerStatus(boolean enabled);

    public native int[] GetAudioConfig();

    public native void StartRecord();

    public native void StopRecord();

    public native void EnableVariableIsRecording(boolean isRecording);

    public native boolean AudioDecode(AssetManager assetManager, String dstInputFile, int sampleRates);

    public native int ReadAudioData(ByteBuffer buffer, int bufferSize);

    public native int GetAudioSamplesPerFrame();

    public native int VideoCutMerge(VideoCutAudioInfo[] videoCutAudioInfo);

    public native boolean SetCallback(Class callbackClass, RecordCallback recordCallback);

    static {
        try {
            // Needs RecordSettings.instance to exist at class initialization; the extra library
            // loads first, and only when in-game music is supported.
            if (RecordSettings.instance.isSupportGameInnerMusic()){
                System.loadLibrary("WGRecorder");
            }
            System.loadLibrary("avbase");
            System.loadLibrary("MMCodecSdk");
            libraryLoaded = true;
            LogUtil.i("PSR MMCodecSdk", "isloadSuccess true: " );
        } catch (UnsatisfiedLinkError e) {
            // Loading stops at the first library that fails, and the libraries after it are never
            // attempted.
            libraryLoaded = false;
            LogUtil.e("PSR MMCodecSdk", e.getMessage(), e);
        }

        instance = new MMCodecSdk();
    }
}
