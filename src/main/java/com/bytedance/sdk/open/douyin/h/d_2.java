/*
 * Implements IShareApplier for launching a share screen. It returns the string fixed at
 * construction, adds launch flags to the intent, and writes the share request into the supplied
 * Bundle. It names a target activity class that a(String) can override; c() returns a fixed
 * package name.
 */
package com.bytedance.sdk.open.douyin.h;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.share.IShareApplier;
import com.bytedance.sdk.open.aweme.share.Share;

public class d_2 implements IShareApplier {
    private final String a;
    private String b = null;

    @Override
    public String b() {
        return a;
    }

    @Override
    public void a(Context context, Intent intent) {
        // CLEAR_TOP finishes activities above an existing instance of the target in its task, and
        // NEW_TASK lets the intent start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public String a() {
        // While no override has been set, or after a(null), the built-in activity class name is
        // returned.
        return b != null
                ? b :
                "com.ss.android.ugc.aweme.share.SystemShareActivity";
    }

    @Override
    public void a(Context context, Share.Request request, Bundle bundle) {
        request.toBundle(bundle);
    }

    public d_2(String a) {
        this.a = a;
    }

    public void a(String b) {
        this.b = b;
    }

    public String c() {
        return "com.ss.android.ugc.aweme.lite";
    }
}
