/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the title and stickers of a share.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public class ShareParam {
    public TitleObject titleObject;
    public StickersObject stickersObject;

    public void toBundle(Bundle bundle) {
        if (titleObject != null) {
            titleObject.toBundle(bundle);
        }
        if (stickersObject != null) {
            stickersObject.toBundle(bundle);
        }
    }
}
