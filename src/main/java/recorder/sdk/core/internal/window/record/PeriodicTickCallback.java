/*
 * Timer callback that counts ticks on its owner and sets owner.busy on every period-th tick.
 */
package recorder.sdk.core.internal.window.record;

import common.lib.core.base.util.timer.TimerCallback;
import common.lib.core.base.util.timer.TimerEvent;

public class PeriodicTickCallback implements TimerCallback {
    public final RecordButtonListener owner;
    public final int period;

    public PeriodicTickCallback(RecordButtonListener recordButtonListener, int period) {
        this.owner = recordButtonListener;
        this.period = period;
    }

    @Override
    public boolean onTick(TimerEvent timerEvent) {
        // With period 3, ticks see counts 0, 1, 2, 3 and give busy true, false, false, true; a
        // period of 0 throws ArithmeticException.
        owner.busy = owner.clickCount % period == 0;
        owner.clickCount++;
        return true;
    }
}
