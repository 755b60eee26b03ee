/*
 * Handles clicks on the floating record panel's record button. Each click first disables the
 * clicked view for 500 ms, and only the view with id "record_layout" acts. The action depends on
 * the ordinal of the held dialog's status: it opens the manager's click panel, stops recording and
 * marks the manager's panel as encoding, or shows the manager. The other methods reset the pulse
 * animation, toggle the label and its red dot, and cancel the countdown. They rely on the view
 * fields being assigned first.
 */
package recorder.sdk.core.internal.window.record;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.system.util.DeviceUtils;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;
import app.panel.SyreNexManager;
import syrenex.SyreNex;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import app.core.AppContext;
import common.lib.core.base.util.timer.CountdownTimer;

/**
 * 录制按钮的监听器
 */
public class RecordButtonListener implements View.OnClickListener {

    public ObjectAnimator pulseAnimator;
    public ImageView iconView;
    public TextView label;
    public RecordDialog dialog;

    public long recordStartTime;
    public String tag;
    public ImageView redDotView;
    public CountdownTimer countdown;
    public CountdownTimer pendingCountdown;
    public Context context;
    public RecordCallback callback;
    public long startedAt = -1;

    public long elapsedMs;
    public int clickCount;

    public RelativeLayout recordLayout;

    public interface RecordCallback {

    }

    @Override
    public void onClick(final View view) {
        // The view is re-enabled after 500 ms even when the click is ignored below, so a quick
        // double tap triggers at most one action.
        view.setEnabled(false);
        view.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                },
                500);

        if (view.getId() != DeviceUtils.getIdResId(context, "record_layout")) {
            return;
        }

        // Branches on enum ordinal, so reordering RecordState constants changes which action runs.
        // Ordinal 2 and any other values do nothing.
        switch (dialog.status.ordinal()) {
            case 0:
                SyreNexManager.getInstance().removeView();
                SyreNexManager manager = SyreNexManager.getInstance();
                SyreNex clickPanel = manager.clickPanel;
                // An existing click panel is reused unless it is null or destroyed. Otherwise a
                // new ExpandDialog is stored on the manager and given the recorder protocol before
                // it is shown.
                if (clickPanel != null && !clickPanel.destroyed) {
                    clickPanel.postTask(clickPanel.showTask);
                } else {
                    ExpandDialog newPanel = new ExpandDialog(context);
                    manager.clickPanel = newPanel;
                    newPanel.recorder = SyreNexManager.recorderProtocol;
                    clickPanel = manager.clickPanel;
                    clickPanel.postTask(clickPanel.showTask);
                }
                break;

            case 1:
                CountdownTimer.cancel(countdown);
                resetAnimator();

                // Without a callback, this branch only stops the countdown and the animation.
                if (callback != null) {
                    // When the cached flag is true (default false), the stop goes through
                    // RecordControllerActivity with code 103. Otherwise the recorder protocol is
                    // stopped directly.
                    if (ParamCache.getBoolean(100023, false)) {
                        RecordControllerActivity.startRecord(103, context);
                    } else {
                        SyreNexManager.recorderProtocol.stopRecord(14);
                    }

                    // The status is changed on the manager's dialog, which may not be the dialog
                    // this listener holds.
                    RecordDialog recordDialog = SyreNexManager.getInstance().panel;
                    if (recordDialog != null) {
                        recordDialog.status = RecordDialog.RecordState.ENCODING;
                        AppContext.runOnUiThread(new RecordStatusApplier(recordDialog));
                    }
                }
                break;

            case 3:
                if (callback != null) {
                    SyreNexManager.getInstance().show(context, false);
                }
                break;
        }
    }

    public volatile boolean busy = false;

    public RecordButtonListener(RecordDialog dialog, Context context, RecordCallback callback) {
        this.context = context;
        this.dialog = dialog;
        this.callback = callback;
        RecordSettings.instance.getFreeRecordMinDuration(2000);
    }

    public final void setRedDot(boolean set) {
        // Passing 0 to setCompoundDrawablesWithIntrinsicBounds clears the left drawable. So false
        // removes the red dot, and true shows the psr_reddot_bg drawable. label must not be null.
        int resid = 0;
        if (set)
            resid = DeviceUtils.getDrawableId(context, "psr_reddot_bg");
        label.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
    }

    public boolean viewsBound = false;
    public boolean recordingLook = false;

    public final void resetAnimator() {
        if (pulseAnimator != null) {
            // The repeat count is zeroed before cancel and end, so the animator cannot start
            // another cycle. The icon's alpha is then forced back to fully opaque rather than left
            // at the value it had when stopped.
            pulseAnimator.setRepeatCount(0);
            pulseAnimator.cancel();
            pulseAnimator.end();
            iconView.setAlpha(1.0f);
        }
    }

    public void setLabelVisible(boolean visible) {
        if (label != null) {
            // GONE also frees the label's layout space; a null label is ignored.
            label.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public ProgressWheel progressWheel;
    public RoundProgressView roundProgress;

    public final void cancelCountdown() {
        if (countdown != null) {
            CountdownTimer.cancel(countdown);
        }
    }

}
