/*
 * Timer callback that refreshes the record label while the dialog is RECORDING, with elapsed time
 * or, while busy with a tag set, the tag. It returns false once recording has ended.
 */
package recorder.sdk.core.internal.window.record;

import android.text.TextUtils;

import app.core.AppContext;
import common.lib.core.base.util.TimeFormatter;
import common.lib.core.base.util.timer.TimerCallback;
import common.lib.core.base.util.timer.TimerEvent;

public class RecordTickCallback implements TimerCallback {

    public final RecordButtonListener owner;

    public RecordTickCallback(RecordButtonListener recordButtonListener) {
        this.owner = recordButtonListener;
    }

    @Override
    public boolean onTick(TimerEvent timerEvent) {
        if (owner.dialog.status != RecordDialog.RecordState.RECORDING)
            return false;
        // show the elapsed time unless a tag is set while busy
        String text;
        if (!owner.busy || owner.tag == null) {
            owner.elapsedMs = System.currentTimeMillis() - owner.recordStartTime;
            // Elapsed ms truncate to whole seconds: 3725000 ms gives 3725 s, and 3725 / 3600 = 1
            // selects 3; 59 s selects 2.
            int seconds = (int) (owner.elapsedMs / 1000L);
            // A negative count, when the clock reads earlier than recordStartTime, shows a fixed
            // fallback string.
            if (seconds < 0) {
                text = "\u672a\u77e5";
            } else {
                text = TimeFormatter.format(seconds, seconds / 3600 > 0 ? 3 : 2);
            }
        } else
            text = owner.tag;
        final String labelText = text;
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is checked again on the UI thread because it may change between the
                // tick and this run.
                if (owner.dialog.status == RecordDialog.RecordState.RECORDING) {
                    owner.setLabelVisible(true);
                    if (!TextUtils.isEmpty(labelText)) {
                        owner.label.setText(labelText);
                        owner.setRedDot(true);
                    }
                }
            }
        });
        return true;
    }

}
