/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): pictures, shared one by one or as an album.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

public class ImageAlbumObject implements IMediaObject {
    private final ArrayList<String> paths;
    private final boolean isImageAlbum;

    public ImageAlbumObject(ArrayList<String> paths, boolean isImageAlbum) {
        this.paths = paths;
        this.isImageAlbum = isImageAlbum;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putStringArrayList("douyin.media.images", paths);
        bundle.putBoolean("douyin.media.image_album", isImageAlbum);
    }
}
