/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): what a share or send carries.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public interface IMediaObject {
    void toBundle(Bundle bundle);
}
