/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a request to the Douyin app.
 */
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseReq {
    public Bundle extras;

    /** Writes the request into the bundle of the intent that carries it to the Douyin app. */
    public void toBundle(Bundle bundle) {
        if (extras != null) {
            bundle.putBundle("douyin.extras", extras);
        }
    }
}
