/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the share to Douyin's publish page.
 */
package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

public class Share {

    public static class Request extends BaseReq {
        /** land on the publish page */
        public boolean a;
        /** hashtags */
        public ArrayList<String> b;
        public MediaContent c;
        public MicroAppInfo d;
        /** share id */
        public String h;
        public ShareParam i;
        /** share to the publish page (not the edit page) */
        public boolean j;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putBoolean("douyin.share.publish_page", a);
            bundle.putStringArrayList("douyin.share.hashtags", b);
            if (c != null) {
                c.toBundle(bundle);
            }
            if (d != null) {
                d.toBundle(bundle);
            }
            bundle.putString("douyin.share.id", h);
            if (i != null) {
                i.toBundle(bundle);
            }
            bundle.putBoolean("douyin.share.to_publish", j);
        }
    }

    public static class Response extends BaseResp {
    }
}
