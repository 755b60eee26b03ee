/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a mini-app card.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public class MicroAppObject implements IMediaObject {
    public String appId;
    public String title;
    public String path;
    public String query;
    public String imageId;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putStringArray("douyin.media.micro_app", new String[] {appId, title, path, query, imageId});
    }
}
