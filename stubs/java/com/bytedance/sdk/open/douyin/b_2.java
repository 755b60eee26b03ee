/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a send-to-contacts request (shrunk name b_2).
 */
package com.bytedance.sdk.open.douyin;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

public class b_2 extends BaseReq {
    public MediaContent b;
    public ContactHtmlObject c;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        if (b != null) {
            b.toBundle(bundle);
        }
        if (c != null) {
            c.toBundle(bundle);
        }
    }
}
