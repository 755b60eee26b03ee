/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a share's title with its hashtag markers.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;

import java.util.ArrayList;

public class TitleObject {
    public String title;
    private final ArrayList<String> markers = new ArrayList<>();

    public void addMarker(HashtagTitleMarker marker) {
        markers.add(marker.name + "@" + marker.start);
    }

    public void toBundle(Bundle bundle) {
        bundle.putString("douyin.share.title", title);
        bundle.putStringArrayList("douyin.share.title_markers", markers);
    }
}
