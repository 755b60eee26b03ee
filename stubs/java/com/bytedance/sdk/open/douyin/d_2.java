/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the open-API factory (shrunk name d_2) and
 * the API itself. A request becomes an intent to the installed Douyin app (or Douyin Lite) that carries the
 * request in its extras; the app answers with an intent to <package>.douyinapi.DouYinEntryActivity whose
 * extras carry the response, which a(Intent, IApiEventHandler) hands to the handler.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.commonability.CommonAbility;
import com.bytedance.sdk.open.aweme.share.Share;

public class d_2 {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String EXTRA_TYPE = "douyin.type";
    public static final String EXTRA_CLIENT_KEY = "douyin.client_key";
    public static final String EXTRA_CALLER_ENTRY = "douyin.caller_entry";
    public static final String EXTRA_ERROR_CODE = "douyin.error_code";
    public static final String EXTRA_ERROR_MSG = "douyin.error_msg";
    public static final int TYPE_SHARE_REQUEST = 1;
    public static final int TYPE_SHARE_RESPONSE = 2;
    public static final int TYPE_CONTACT_REQUEST = 3;
    public static final int TYPE_CONTACT_RESPONSE = 4;

    private static a_2 config;

    /** Registers the app's config. */
    public static boolean a(a_2 openConfig) {
        config = openConfig;
        return true;
    }

    /** The API for the activity; null before a config is registered. */
    public static com.bytedance.sdk.open.douyin.api.a_2 a(Activity activity) {
        return config == null ? null : new Api(activity, config.clientKey);
    }

    private static class Api implements com.bytedance.sdk.open.douyin.api.a_2 {
        private final Activity activity;
        private final String clientKey;

        Api(Activity activity, String clientKey) {
            this.activity = activity;
            this.clientKey = clientKey;
        }

        /** Douyin if installed, else Douyin Lite, else null. */
        private String installedPackage() {
            com.bytedance.sdk.open.douyin.h.d_2 lite = new com.bytedance.sdk.open.douyin.h.d_2(clientKey);
            for (String name : new String[] {DOUYIN_PACKAGE, lite.c()}) {
                try {
                    activity.getPackageManager().getPackageInfo(name, 0);
                    return name;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return null;
        }

        @Override
        public boolean isAppInstalled() {
            return installedPackage() != null;
        }

        @Override
        public boolean a() {
            return isAppInstalled();
        }

        @Override
        public boolean b() {
            return isAppInstalled();
        }

        @Override
        public boolean a(int first, int second) {
            return isAppInstalled();
        }

        @Override
        public boolean c() {
            return isAppInstalled();
        }

        @Override
        public boolean a(int value) {
            return isAppInstalled();
        }

        @Override
        public boolean a(Intent intent, IApiEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            BaseResp response;
            switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
                case TYPE_SHARE_RESPONSE:
                    response = new Share.Response();
                    break;
                case TYPE_CONTACT_RESPONSE:
                    response = new c_2();
                    break;
                default:
                    return false;
            }
            response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
            response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
            handler.onResp(response);
            return true;
        }

        @Override
        public boolean a(b_2 request) {
            return send(request, TYPE_CONTACT_REQUEST);
        }

        @Override
        public boolean a(CommonAbility.Request request) {
            return false;
        }

        @Override
        public boolean a(Share.Request request) {
            return send(request, TYPE_SHARE_REQUEST);
        }

        private boolean send(BaseReq request, int type) {
            String target = installedPackage();
            if (target == null) {
                return false;
            }
            com.bytedance.sdk.open.douyin.h.d_2 applier = new com.bytedance.sdk.open.douyin.h.d_2(clientKey);
            Bundle bundle = new Bundle();
            if (request instanceof Share.Request) {
                applier.a(activity, (Share.Request) request, bundle);
            } else {
                request.toBundle(bundle);
            }
            bundle.putInt(EXTRA_TYPE, type);
            bundle.putString(EXTRA_CLIENT_KEY, applier.b());
            bundle.putString(EXTRA_CALLER_ENTRY, activity.getPackageName() + ".douyinapi.DouYinEntryActivity");
            Intent intent = new Intent().setClassName(target, applier.a()).putExtras(bundle);
            applier.a(activity, intent);
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }
}
