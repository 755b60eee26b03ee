/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): how a share is handed to one Douyin app.
 */
package com.bytedance.sdk.open.aweme.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface IShareApplier {
    /** the share activity's class name */
    String a();

    String b();

    void a(Context context, Intent intent);

    void a(Context context, Share.Request request, Bundle bundle);
}
