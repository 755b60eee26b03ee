/*
 * Writes error lines to logcat under the fixed tag MSDKPopup.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.util.Log;

/**
 * Log of the MSDK popup.
 */
public class MSDKPopupLog {
    private static final String TAG = "MSDKPopup";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        // For example, e("Web", "load") logs "[Web] load" under MSDKPopup.
        Log.e(TAG, "[" + tag + "] " + msg);
    }
}
