/*
 * Runnable that makes the record panel's views match dialog.status; RecordDialog and ExpandDialog
 * pass it to AppContext.runOnUiThread after setting a state. It first switches between the
 * recording and idle look, then runs a per-state step: INIT reloads the red dot, RECORDING starts
 * the elapsed-time timer and a pulsing icon, ENCODING shows the encoding tip, and PREVIEW replays
 * a record-layout tap. Last, status is copied into prevStatus, which the ENCODING step checks on
 * the next run.
 */
package recorder.sdk.core.internal.window.record;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.system.util.DeviceUtils;
import recorder.engine.media.video.settings.RedDotPrefs;
import app.core.AppContext;
import common.lib.core.base.util.timer.CountdownTimer;

public class RecordStatusApplier implements Runnable {

    public final RecordDialog dialog;

    public RecordStatusApplier(RecordDialog recordDialog) {
        this.dialog = recordDialog;
    }

    @Override
    public void run() {
        // Any non-INIT state applies the recording look once, guarded by recordingLook. INIT restores
        // the idle look only after onCreate has bound the views and set viewsBound.
        if (dialog.status != RecordDialog.RecordState.INIT) {
            RecordButtonListener controller = dialog.controller;
            if (!controller.recordingLook) {
                controller.recordingLook = true;
                controller.recordLayout.setBackgroundResource(DeviceUtils.getDrawableId(controller.context, "psr_recording_background"));
                controller.progressWheel.setVisibility(View.GONE);
                controller.iconView.setImageResource(DeviceUtils.getDrawableId(controller.context, "psr_ic_recording"));
                controller.redDotView.setVisibility(View.GONE);
                controller.roundProgress.setVisibility(View.GONE);
                controller.setRedDot(true);
                controller.label.setText("");
                controller.label.setVisibility(View.VISIBLE);
            }
        } else {
            RecordButtonListener controller = dialog.controller;
            if (controller.viewsBound) {
                // Clearing recordingLook lets the next non-INIT run apply the recording look
                // again.
                controller.recordingLook = false;
                controller.recordLayout.setBackgroundResource(android.R.color.transparent);
                controller.progressWheel.setVisibility(View.VISIBLE);
                controller.iconView.setImageResource(DeviceUtils.getDrawableId(controller.context, "psr_ic_record_front"));
                controller.iconView.setVisibility(View.VISIBLE);
                controller.redDotView.setVisibility(View.GONE);
                controller.roundProgress.setVisibility(View.GONE);
                controller.setRedDot(false);
                Context context = controller.context;
                int warnId = context == null ? 0
                        : context.getResources().getIdentifier("psr_record_warn_finish", "string", context.getPackageName());
                // A null context leaves the label empty; otherwise the warning string is looked up
                // by name in the context's package.
                controller.label.setText(context == null ? "" : context.getResources().getString(warnId));
                controller.label.setVisibility(View.GONE);
                controller.resetAnimator();
            }
        }
        switch (dialog.status) {
            case INIT: {
                // INIT rereads the red dot from preferences, defaulting to off, and mirrors it on
                // redDotView.
                SharedPreferences prefs = RedDotPrefs.instance.prefs;
                boolean redDot = prefs == null ? false : prefs.getBoolean("is_open_red_dot", false);
                RecordDialog.setRedDot(redDot);
                RecordButtonListener controller = dialog.controller;
                boolean visible = RecordDialog.redDotOn;
                if (controller.redDotView != null) {
                    controller.redDotView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                break;
            }

            case RECORDING: {
                RecordButtonListener controller = dialog.controller;
                controller.roundProgress.setVisibility(View.GONE);
                controller.iconView.setVisibility(View.VISIBLE);
                // The old timer is released first so only one tick callback drives the label.
                controller.cancelCountdown();
                // recordStartTime is taken here, so each entry into RECORDING restarts from 0 the
                // elapsed time RecordTickCallback shows.
                controller.recordStartTime = System.currentTimeMillis();
                controller.countdown = CountdownTimer.schedule(1000L, 0L, new RecordTickCallback(controller));
                controller.pulseAnimator = ObjectAnimator.ofFloat(controller.iconView, "alpha", new float[]{1.0f, 0.2f});
                controller.pulseAnimator.setDuration(1200L);
                // Alpha runs from 1.0 to 0.2 in 1200 ms and back, repeating without end (-1 is
                // ValueAnimator.INFINITE), so one full pulse takes 2400 ms.
                controller.pulseAnimator.setRepeatCount(-1);
                controller.pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                controller.pulseAnimator.start();
                break;
            }

            case ENCODING: {
                Log.i(dialog.logTag, "mPreStatus:" + dialog.prevStatus);
                // From any state other than RECORDING the method returns here, which also skips
                // the prevStatus update at the end.
                if (dialog.prevStatus != RecordDialog.RecordState.RECORDING) {
                    return;
                }
                RecordButtonListener controller = dialog.controller;
                controller.cancelCountdown();
                controller.roundProgress.setVisibility(View.GONE);
                controller.iconView.setVisibility(View.GONE);
                Context context = controller.context;
                int tipsId = context == null ? 0
                        : context.getResources().getIdentifier("psr_encoding_tips", "string", context.getPackageName());
                String encodingLabel = context == null ? "" : context.getResources().getString(tipsId);
                controller.setLabelVisible(true);
                // An empty tip leaves the previous label text and the red dot as they were, though
                // the label is still made visible.
                if (!TextUtils.isEmpty(encodingLabel)) {
                    controller.label.setText(encodingLabel);
                    controller.setRedDot(false);
                }
                break;
            }
            case PREVIEW: {
                RecordButtonListener controller = dialog.controller;
                controller.cancelCountdown();
                controller.roundProgress.setVisibility(View.GONE);
                controller.iconView.setVisibility(View.VISIBLE);
                // After 100 ms on AppContext.handler, ButtonClickTask calls
                // controller.onClick(recordLayout), the listener a tap on the record layout
                // reaches.
                AppContext.handler.postDelayed(new ButtonClickTask(controller), 100L);
                break;
            }
        }
        // Reached on every path except the early ENCODING return.
        dialog.prevStatus = dialog.status;
    }
}
