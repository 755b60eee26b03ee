/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a hashtag sticker.
 */
package com.bytedance.sdk.open.aweme.base.openentity;

public class HashtagSticker {
    public String name;
    public float offsetX;
    public float offsetY;
}
