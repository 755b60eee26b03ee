/*
 * Hosts one runtime permission request on behalf of the LBS code. The launching intent carries the
 * permission, request code, seqID and method ID, which are kept in fields so the result callback
 * can match and forward them. A missing permission or any exception finishes the activity at once.
 * A matching, non-empty result is handed to MSDKLBS.onRequestPermissionResult before the activity
 * finishes, and a request for fine location also asks for coarse location in the same dialog.
 */
package com.tencent.gcloud.msdk.lbs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Android版本大于等于6.0, 需要请求运行时权限
 * 在该Activity中请求权限, 并把结果交给MSDKLBS
 */
public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Used when the intent carries no request code. onRequestPermissionsResult forwards only
     * results whose code equals the stored one.
     */
    private final int DEFAULT_REQUEST_CODE = 1000000;
    static final String INTENT_KEY_REQ_CODE = "requestCode";
    static final String INTENT_KEY_SEQ_ID = "seqID";
    static final String INTENT_KEY_METHOD_ID = "methodID";
    static final String INTENT_KEY_PERMISSION = "permission";

    /**
     * These fields persist across onNewIntent, so a later intent that lacks an extra keeps the
     * earlier value rather than the default.
     */
    private String seqID = "";
    private int methodID = -1;
    private int requestCode = DEFAULT_REQUEST_CODE;

    private void handleIntent(Intent intent) {
        try {
            // The permission extra is the only required one. Without it nothing is requested and
            // the activity closes.
            if (intent == null || !intent.hasExtra(PermissionActivity.INTENT_KEY_PERMISSION)) {
                finish();
                return;
            }
            if (intent.hasExtra(PermissionActivity.INTENT_KEY_SEQ_ID)) {
                seqID = intent.getStringExtra(PermissionActivity.INTENT_KEY_SEQ_ID);
            }
            String permission = intent.getStringExtra(PermissionActivity.INTENT_KEY_PERMISSION);
            MSDKLog.d("[ " + seqID + " ] request permission is ：" + permission);
            if (TextUtils.isEmpty(permission)) {
                MSDKLog.e("[ " + seqID + " ] request permission is empty !");
                finish();
                return;
            }

            List<String> permissionList = new ArrayList<String>();
            permissionList.add(permission);
            // Fine location is paired with coarse. For example, ACCESS_FINE_LOCATION sends the
            // two-element array ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION.
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                MSDKLog.d("[ " + seqID + " ] add fine coarse permission while request fine location !");
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (intent.hasExtra(PermissionActivity.INTENT_KEY_REQ_CODE)) {
                requestCode = intent.getIntExtra(PermissionActivity.INTENT_KEY_REQ_CODE, DEFAULT_REQUEST_CODE);
            }

            if (intent.hasExtra(PermissionActivity.INTENT_KEY_METHOD_ID)) {
                methodID = intent.getIntExtra(PermissionActivity.INTENT_KEY_METHOD_ID, -1);
            }

            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), requestCode);
        } catch (Exception e) {
            MSDKLog.e("[ " + seqID + " ] request permission error : " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        MSDKLog.d("[ " + seqID + " ] onRequestPermissionsResult, requestCode : " + code);
        // A result with another code, or with empty arrays, is not forwarded. The activity still
        // finishes in every branch.
        if (requestCode == code) {
            if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
                MSDKLog.d("[ " + seqID + " ] permission is null");
                finish();
                return;
            }

            // The loop is bounded by both arrays, so unequal lengths only shorten the log.
            for (int j = 0; j < permissions.length && j < grantResults.length; j++) {
                MSDKLog.d("[ " + seqID + " ] grant permission : " + permissions[j] + " grantResults : " + grantResults[j]);
            }

            // Forwards the system's arrays, which hold both location permissions when fine was
            // requested, together with the seqID and methodID read from the intent.
            MSDKLBS.onRequestPermissionResult(code, permissions, grantResults, seqID, methodID);
        }
        finish();
    }
}
