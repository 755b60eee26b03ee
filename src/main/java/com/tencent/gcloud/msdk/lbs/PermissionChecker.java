/*
 * Wraps runtime permission handling. checkPermission reports a permission as granted unless both
 * the device and the app's target SDK are Android 6.0 or later, in which case it asks
 * ContextCompat. requestPermissions only launches PermissionActivity with the extras that activity
 * reads, and the result arrives later through it.
 */
package com.tencent.gcloud.msdk.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.tencent.gcloud.msdk.tools.MSDKLog;

public class PermissionChecker {
    //权限请求类, 封装检查、请求权限接口

    private static int targetSdkVersion;

    public static boolean checkPermission(Context context, String permission, String seqID) {
        boolean granted = true;
        // With a null context and nothing cached, the target reads as 0, so this falls to the else
        // branch and reports granted. The null-context check below returns false only when a
        // target of 6.0 or later was cached earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTargetApi(context, seqID) >= Build.VERSION_CODES.M) {
            MSDKLog.d("[ " + seqID + " ] Android version above up 6, checking permission ...");
            if (context == null) {
                MSDKLog.e("[ " + seqID + " ] context is null, return false");
                return false;
            }

            int check = ContextCompat.checkSelfPermission(context, permission);
            MSDKLog.d("[ " + seqID + " ] Permission " + permission + " check result : " + check);
            granted = check == PackageManager.PERMISSION_GRANTED;
        } else {
            MSDKLog.d("[ " + seqID + " ] Android version is below 6， returns true");
        }
        return granted;
    }

    public static int getTargetApi(Context context, String seqID) {
        if (targetSdkVersion != 0) {
            return targetSdkVersion;
        }
        if (context != null) {
            try {
                targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).
                        applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                MSDKLog.e("[ " + seqID + " ] getTargetApi error : " + e.getMessage());
            }
        }
        return targetSdkVersion;
    }

    public static void requestPermissions(Context context, String permission, int requestCode,
                                          String seqID, int methodID) {
        try {
            // The extras use PermissionActivity's key constants, which its handleIntent reads
            // back. A failure to start is only logged, so no result will follow.
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra(PermissionActivity.INTENT_KEY_PERMISSION, permission);
            intent.putExtra(PermissionActivity.INTENT_KEY_REQ_CODE, requestCode);
            intent.putExtra(PermissionActivity.INTENT_KEY_SEQ_ID, seqID);
            intent.putExtra(PermissionActivity.INTENT_KEY_METHOD_ID, methodID);
            context.startActivity(intent);
        }catch (Exception e){
            MSDKLog.d("[ " + seqID + " ] start PermissionActivity exception : " + e.getMessage());
        }
    }
}
