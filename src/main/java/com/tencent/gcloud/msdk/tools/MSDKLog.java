package com.tencent.gcloud.msdk.tools;

/**
 * MSDK log for the tools and LBS classes; lines go through the PixUI core's MSDKLog.
 */
public class MSDKLog {

    public static void d(String msg) {
        com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog.d("", msg);
    }

    public static void e(String msg) {
        com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog.e("", msg);
    }
}
