/*
 * Drives the floating record panel through Robolectric. Each test starts the game via
 * RecorderFixture, which drops the old SyreNexManager singleton first, and then reaches into the
 * manager's panel and clickPanel dialogs: it taps views and checks visibility, layout params and
 * the status lines the game logged. Recording, encoding and the label timer run on the main
 * looper, so each wait uses RecorderFixture.await, which advances the looper clock in 20 ms steps
 * until the condition holds or five seconds pass.
 */
package recorder.sdk.core.internal.window.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.RecorderFixture.await;
import static testing.RecorderFixture.heard;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.tencent.nrc.R;

import app.panel.SyreNexManager;
import recorder.core.sdk.service.RecordService;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RedDotPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import testing.RecorderFixture;

@RunWith(RobolectricTestRunner.class)
public class FloatingPanelTest {
    /**
     * A fresh activity for each test, so no panel carries over from a previous test.
     */
    private GameActivity game;
    private SyreNexManager manager;

    @Before
    public void start() {
        game = RecorderFixture.startGame();
        manager = SyreNexManager.getInstance();
    }

    /**
     * Down time and event time are equal and the meta state is 0; the event comes from
     * MotionEvent's pool, so it is recycled once dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void floatingButtonShowsMovesDragsAndRemembersItsPlace() {
        RecordDialog panel = manager.panel;
        assertTrue(panel.added);
        assertTrue(heard("1 1005 float record dialog showed"));

        // The fractions 0.5f, 0.5f centre the panel: with a panelWidth of 1000 and a measured
        // width of 100, x is 500 - 50 = 450.
        manager.show(game, true, 0.5f, 0.5f);
        WindowManager.LayoutParams params = panel.getLayoutParams();
        assertEquals(panel.panelWidth / 2 - panel.panelView.getMeasuredWidth() / 2, params.x);
        assertEquals(panel.panelHeight / 2 - panel.panelView.getMeasuredHeight() / 2, params.y);
        assertEquals(View.VISIBLE, panel.panelView.getVisibility());
        // The test expects fractions of 2f, which lie outside 0..1, to hide the view but keep the
        // panel, which the next show makes visible again.
        manager.show(game, true, 2f, 2f);
        assertEquals(View.INVISIBLE, panel.panelView.getVisibility());
        manager.show(game, true, 0.5f, 0.5f);
        assertTrue(panel.shown);

        int startX = params.x;
        // A drag from (5,5) to (45,25) should shift x by exactly 45 - 5 = 40. The y value is only
        // read back, not predicted.
        touch(panel.panelView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(panel.panelView, MotionEvent.ACTION_MOVE, 45, 25);
        touch(panel.panelView, MotionEvent.ACTION_UP, 45, 25);
        assertEquals(startX + 40, params.x);
        int draggedY = params.y;

        // Removing the panel destroys it, yet the next show without fractions must build a new
        // panel at the dragged place, not back in the centre.
        assertTrue(manager.removeView());
        assertTrue(panel.destroyed);
        manager.show(game, true);
        RecordDialog next = manager.panel;
        assertNotEquals(panel, next);
        assertEquals(startX + 40, next.getLayoutParams().x);
        assertEquals(draggedY, next.getLayoutParams().y);

        RedDotPrefs.instance.setRedDotOpen(true);
        // RecordStatusApplier reads the red-dot preference when it runs, so it is run again after
        // each change.
        new RecordStatusApplier(next).run();
        assertEquals(View.VISIBLE, next.controller.redDotView.getVisibility());
        RedDotPrefs.instance.setRedDotOpen(false);
        new RecordStatusApplier(next).run();
        assertEquals(View.GONE, next.controller.redDotView.getVisibility());

        // The panel removes itself here, not through the manager, and show must still notice this
        // and add a new one.
        next.removeView();
        manager.show(game, true);
        assertNotEquals(next, manager.panel);
        assertTrue(manager.panel.added);
    }

    @Test
    public void panelGoesThroughExpandRecordingEncodingPreviewAndBack() {
        // Tapping the record area swaps the small panel for the ExpandDialog, which is why
        // manager.panel is null until ic_back brings the panel back.
        manager.panel.panelView.findViewById(R.id.record_layout).performClick();
        ExpandDialog expand = manager.clickPanel;
        assertTrue(expand.added);
        assertNull(manager.panel);

        expand.panelView.findViewById(R.id.btn_videomanager).performClick();
        assertTrue(heard("4 0 "));
        expand.panelView.findViewById(R.id.ic_back).performClick();
        assertTrue(expand.destroyed);
        assertTrue(manager.panel.added);

        // The capture source is set before the record tap, so that the recording the tap starts
        // uses it.
        SyreNexManager.recorderProtocol.setCaptureSource(2);
        manager.panel.panelView.findViewById(R.id.record_layout).performClick();
        manager.clickPanel.panelView.findViewById(R.id.btn_record).performClick();
        await(() -> manager.panel != null && manager.panel.status == RecordDialog.RecordState.RECORDING);
        assertTrue(heard("1 1002 {\"rts\":"));
        assertTrue(manager.clickPanel.destroyed);
        TextView label = manager.panel.controller.label;
        // The label reaches "00:01" only as await advances the looper clock, which shows that the
        // timer ticks on the main looper.
        await(() -> "00:01".equals(label.getText().toString()));

        // A tap while recording stops the recording. The panel goes to ENCODING and shows
        // "Saving…" at once, before the "2 1000 " status arrives.
        manager.panel.panelView.findViewById(R.id.record_layout).performClick();
        assertEquals(RecordDialog.RecordState.ENCODING, manager.panel.status);
        assertEquals("Saving…", label.getText().toString());
        await(() -> heard("2 1000 ") && manager.panel.status == RecordDialog.RecordState.INIT);
        // After four idle seconds the test expects the label to have hidden itself.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.GONE, label.getVisibility());
        // A status of 1000 with a file name, posted from outside any recording, makes the label
        // show again.
        RecordService.postStatus(null, 1000, new Object[] {"next.mp4"});
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    @Test
    public void recordTapGoesThroughTheControllerScreenWhenAskedAndLowDiskIsReported() {
        // With boolean setting 100023 on, the test expects the record tap to launch
        // RecordControllerActivity with COMMAND_START, not to record directly.
        ParamCache.putBoolean(100023, true);
        SyreNexManager.recorderProtocol.setCaptureSource(2);
        manager.panel.panelView.findViewById(R.id.record_layout).performClick();
        manager.clickPanel.panelView.findViewById(R.id.btn_record).performClick();
        Intent controller = shadowOf(game).getNextStartedActivity();
        assertEquals(RecordControllerActivity.class.getName(), controller.getComponent().getClassName());
        assertEquals(RecordControllerActivity.COMMAND_START, controller.getIntExtra(RecordControllerActivity.EXTRA_COMMAND, 0));
        // Building the activity from the captured intent runs it. The activity must finish itself,
        // and recording must then start.
        RecordControllerActivity screen = org.robolectric.Robolectric.buildActivity(RecordControllerActivity.class, controller).setup().get();
        assertTrue(screen.isFinishing());
        await(() -> heard("1 1002 "));
        ParamCache.putBoolean(100023, false);

        SyreNexManager.recorderProtocol.stopRecord(14);
        await(() -> heard("2 1000 "));
        // The fixture reports 4096 MB free, and a minimum of 1 << 20 = 1048576 MB exceeds it, so
        // preparing should report the "1 -19" status.
        SyreNexManager.recorderProtocol.setMinAvailableSpaceMB(1 << 20);
        SyreNexManager.recorderProtocol.prepareRecordEnv(2);
        ShadowLooper.idleMainLooper();
        assertTrue(heard("1 -19 "));
    }
}
