/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a hashtag placed in the title.
 */
package com.bytedance.sdk.open.aweme.base.openentity;

public class HashtagTitleMarker {
    public String name;
    public int start;
}
