/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the stickers of a share.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.openentity.CustomSticker;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagSticker;

import java.util.ArrayList;

public class StickersObject {
    private final ArrayList<String> hashtags = new ArrayList<>();
    private final ArrayList<String> images = new ArrayList<>();

    public void addSticker(HashtagSticker sticker) {
        hashtags.add(sticker.name + "@" + sticker.offsetX + "," + sticker.offsetY);
    }

    public void addSticker(CustomSticker sticker) {
        images.add(sticker.path + "@" + sticker.offsetX + "," + sticker.offsetY + " x" + sticker.scale
                + " " + sticker.startTime + "-" + sticker.endTime + "ms");
    }

    public void toBundle(Bundle bundle) {
        bundle.putStringArrayList("douyin.stickers.hashtags", hashtags);
        bundle.putStringArrayList("douyin.stickers.images", images);
    }
}
