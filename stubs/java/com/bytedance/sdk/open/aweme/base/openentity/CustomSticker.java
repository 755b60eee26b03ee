/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a picture sticker.
 */
package com.bytedance.sdk.open.aweme.base.openentity;

public class CustomSticker {
    public String path;
    public int startTime;
    public int endTime;
    public float rotate;
    public float offsetX;
    public float offsetY;
    public float scale;
    public float normalizedSizeX;
    public float normalizedSizeY;
}
