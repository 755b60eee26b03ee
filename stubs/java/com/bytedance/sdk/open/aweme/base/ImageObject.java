/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): pictures.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

public class ImageObject implements IMediaObject {
    public ArrayList<String> mImagePaths;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putStringArrayList("douyin.media.images", mImagePaths);
    }
}
