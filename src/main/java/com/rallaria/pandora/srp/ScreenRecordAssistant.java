package com.rallaria.pandora.srp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core.AppContext;
import app.panel.SyreNexManager;
import media.encode.ScreenRecordManager;
import recorder.sdk.core.internal.window.record.RuntimePermissionDialog;

import com.rallaria.pandora.nsr.IRecorderProtocol;

/**
 * The screen recorder's start: the game calls initScreenRecord from its activity, and hands on
 * that activity's results.
 */
public class ScreenRecordAssistant {

    /**
     * Records the game's activity, builds the recorder with the game's listener and shows the
     * floating record button.
     */
    public static IRecorderProtocol initScreenRecord(Activity activity, OnRecordListener listener) {
        AppContext.activity = activity;
        AppContext.context = activity.getApplicationContext();
        ScreenRecordManager recorder = new ScreenRecordManager(activity);
        recorder.setRecordListener(listener);
        SyreNexManager.recorderProtocol = recorder;
        SyreNexManager.getInstance().show(activity, true);
        return recorder;
    }

    /** The screen-capture consent (request 111) goes to the recorder. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        IRecorderProtocol recorder = SyreNexManager.recorderProtocol;
        if (requestCode == 111 && recorder != null) {
            recorder.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** The answer to the permission overlay's request goes to the overlay's callback. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RuntimePermissionDialog dialog = RuntimePermissionDialog.current;
        // an interrupted request answers with empty arrays: the overlay keeps waiting
        if (dialog == null || requestCode != RuntimePermissionDialog.requestCode || grantResults.length == 0) {
            return;
        }
        RuntimePermissionDialog.current = null;
        if (dialog.callback != null) {
            dialog.callback.onResult(dialog.permission,
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        dialog.postTask(dialog.removeTask);
    }
}
