/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): videos.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

public class VideoObject implements IMediaObject {
    public ArrayList<String> mVideoPaths;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putStringArrayList("douyin.media.videos", mVideoPaths);
    }
}
