package com.tencent.gcloud.msdk.lbs;

import android.content.pm.PackageManager;

import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * LBS module: receives the runtime permission results that PermissionActivity asks for.
 */
public class MSDKLBS {

    /**
     * Logs, under the request's seqID and methodID, whether each permission was granted.
     */
    public static void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                                                 String seqID, int methodID) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            MSDKLog.d("[ " + seqID + " ] methodID " + methodID + ", requestCode " + requestCode + ", "
                    + permissions[i] + (granted ? " granted" : " denied"));
        }
    }
}
