/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the media of a request.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public class MediaContent {
    public IMediaObject mMediaObject;

    public void toBundle(Bundle bundle) {
        if (mMediaObject != null) {
            mMediaObject.toBundle(bundle);
        }
    }
}
