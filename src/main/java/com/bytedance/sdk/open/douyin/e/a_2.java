/*
 * Declares capability queries that return booleans, an installed-app check, handling of an
 * incoming Intent through an IApiEventHandler, and dispatch of three request types, each reporting
 * its outcome as a boolean.
 */
package com.bytedance.sdk.open.douyin.e;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.commonability.CommonAbility;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.b_2;

public interface a_2 {
    boolean isAppInstalled();

    boolean a();

    boolean b();

    boolean a(int first, int second);

    boolean c();

    boolean a(int value);

    boolean a(Intent intent, IApiEventHandler handler);

    boolean a(b_2 request);

    boolean a(CommonAbility.Request request);

    boolean a(Share.Request request);
}
