/*
 * Public-field data holder for one audio-and-video cut job; an array of these goes to
 * MMCodecSdk.VideoCutMerge, and only destVideoPath can be set through a constructor.
 */
package com.rallaria.pandora.srp.sdk;

import recorder.engine.media.video.model.TimeRange;

import java.util.Arrays;

public class VideoCutAudioInfo {
    public float speed;
    public boolean enabled;
    public String srcAudioFilePath;
    public String srcVideoPath;
    public String destVideoPath;
    public TimeRange[] timestamps;

    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }


    @Override
    public String toString() {
        // title, priority, extraInfo and actualTimestamps print as fixed placeholders with no
        // backing fields, and enabled is left out.
        return "VideoCutAudioInfo{, title='null', priority=0, speed=" + this.speed + ", srcAudioFilePath='" + this.srcAudioFilePath + '\'' + ", srcVideoPath='" + this.srcVideoPath + '\'' + ", destVideoPath='" + this.destVideoPath + '\'' + ", extraInfo='null', tss=" + Arrays.toString(this.timestamps) + ", actualTimestamps=null}";
    }
}
