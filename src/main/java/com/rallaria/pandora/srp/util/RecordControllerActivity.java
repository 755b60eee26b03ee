/*
 * Runs a recorder command in a short-lived activity. start and startRecord put the command and
 * record type into an intent, and onCreate reads them back. A start makes this activity the
 * recorder's hostActivity and calls prepareRecordEnv. A stop calls stopRecord, and any other
 * command, or a missing recorder, just closes the screen. The consent screen's result reaches
 * onActivityResult, which passes it to the recorder and closes; onDestroy puts the earlier host
 * back.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.panel.SyreNexManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Transparent screen that runs a recorder command for the panels when ParamCache 100023 is set:
 * it asks for the screen-capture consent itself and hands the answer to the recorder.
 */
public class RecordControllerActivity extends Activity {
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_RECORD_TYPE = "recordType";
    public static final int COMMAND_START = 101;
    public static final int COMMAND_STOP = 103;

    public Activity previousHost;

    /** Starts a recording of the given type. */
    public static void start(int recordType, Context context) {
        launch(context, COMMAND_START, recordType);
    }

    /** Runs a command: 103 stops the recording. */
    public static void startRecord(int command, Context context) {
        launch(context, command, -1);
    }

    private static void launch(Context context, int command, int recordType) {
        Intent intent = new Intent(context, RecordControllerActivity.class)
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_RECORD_TYPE, recordType);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IRecorderProtocol recorder = SyreNexManager.recorderProtocol;
        int command = getIntent().getIntExtra(EXTRA_COMMAND, 0);
        LogUtil.i("PSR RecordControllerActivity", "command " + command);
        if (recorder == null) {
            finish();
        } else if (command == COMMAND_START) {
            // the consent screen answers this activity, which hands the answer on
            previousHost = recorder.hostActivity;
            recorder.hostActivity = this;
            // launch always sets the record type, so the default of 2 applies only to intents
            // built elsewhere; startRecord sends -1.
            recorder.prepareRecordEnv(getIntent().getIntExtra(EXTRA_RECORD_TYPE, 2));
            // The screen stays open to wait for a result only while isCaptureSystem reports true.
            if (!recorder.isCaptureSystem()) {
                finish();
            }
        } else {
            if (command == COMMAND_STOP) {
                recorder.stopRecord(14);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IRecorderProtocol recorder = SyreNexManager.recorderProtocol;
        if (recorder != null) {
            recorder.handleActivityResult(requestCode, resultCode, data);
        }
        // Every result is passed on, whatever its request code, and the screen then closes.
        finish();
    }

    @Override
    protected void onDestroy() {
        IRecorderProtocol recorder = SyreNexManager.recorderProtocol;
        // The earlier host is restored only when the recorder still points here, so a host set
        // after this activity is not overwritten.
        if (recorder != null && previousHost != null && recorder.hostActivity == this) {
            recorder.hostActivity = previousHost;
        }
        super.onDestroy();
    }
}
