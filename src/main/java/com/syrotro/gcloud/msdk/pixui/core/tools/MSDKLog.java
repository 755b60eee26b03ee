package com.syrotro.gcloud.msdk.pixui.core.tools;

import android.text.TextUtils;
import android.util.Log;

/**
 * MSDK log: every line goes to logcat under "MSDK", prefixed by the caller's tag when it has one.
 */
public class MSDKLog {
    public static final String TAG = "MSDK";

    public static void d(String tag, String msg) {
        Log.d(TAG, format(tag, msg));
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, format(tag, msg));
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, format(tag, msg));
    }

    private static String format(String tag, String msg) {
        return TextUtils.isEmpty(tag) ? String.valueOf(msg) : "[" + tag + "] " + msg;
    }
}
