/*
 * Runnable that starts a fresh busy period on the dialog's controller: it stores fileName as the
 * label tag, resets the tick count, swaps the icon and replaces any unfinished pending countdown
 * with a new one driving PeriodicTickCallback.
 */
package recorder.sdk.core.internal.window.record;

import app.system.util.DeviceUtils;
import common.lib.core.base.util.timer.CountdownTimer;

public class RecordStarter implements Runnable {

    public final RecordDialog dialog;
    public final String fileName;
    public final int period;

    public RecordStarter(RecordDialog recordDialog, String fileName, int period) {
        this.dialog = recordDialog;
        this.fileName = fileName;
        this.period = period;
    }

    @Override
    public void run() {
        RecordButtonListener controller = dialog.controller;
        controller.tag = fileName;
        controller.clickCount = 0;
        controller.busy = true;
        CountdownTimer pending = controller.pendingCountdown;
        if (pending != null) {
            boolean finishFlag;
            // finished is read under the timer's own lock, and only an unfinished timer is
            // cancelled before the field is overwritten.
            synchronized (pending) {
                finishFlag = pending.finished;
            }
            if (!finishFlag) {
                CountdownTimer.cancel(controller.pendingCountdown);
            }
        }
        controller.iconView.setImageResource(DeviceUtils.getDrawableId(controller.context, "psr_ic_recording_no_enough"));
        controller.pendingCountdown = CountdownTimer.schedule(1000L, 0L, new PeriodicTickCallback(controller, period));
    }
}
