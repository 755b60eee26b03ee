/*
 * Runnable that replays a tap by calling owner.onClick with owner.recordLayout;
 * RecordStatusApplier posts one after entering PREVIEW.
 */
package recorder.sdk.core.internal.window.record;

public class ButtonClickTask implements Runnable {

    public final RecordButtonListener owner;

    public ButtonClickTask(RecordButtonListener recordButtonListener) {
        this.owner = recordButtonListener;
    }

    @Override
    public void run() {
        owner.onClick(owner.recordLayout);
    }
}
