/*
 * Floating record panel whose views are driven by a RecordButtonListener controller it creates in
 * its constructor. The constructor registers statusListener for events 1000 and 1001 on the
 * RecordStatus source; these set PREVIEW or INIT and post a RecordStatusApplier, which restyles
 * the controller's views. onCreate inflates the layout by name, places the window from a saved
 * position or from the configured x and y, and binds the controller's views. uiHandler updates the
 * wheel, the red dot and a label timeout on the main thread; onDestroy cancels the pending
 * countdown and unregisters the listener.
 */
package recorder.sdk.core.internal.window.record;

import android.graphics.Point;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.system.util.DeviceUtils;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;
import recorder.engine.media.video.settings.RedDotPrefs;
import recorder.engine.media.video.event.Event;
import recorder.engine.media.video.event.EventListener;
import recorder.engine.media.video.event.EventSource;
import recorder.engine.media.video.event.MessageBus;
import syrenex.MovableClickSyreNex;
import app.core.AppContext;
import app.support.base.common.util.ConfigValueParser;
import common.lib.core.base.util.timer.CountdownTimer;
import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class RecordDialog extends MovableClickSyreNex {
    public String logTag = "PSR RecordDialog";
    public RecordButtonListener controller;
    public RecordState status;
    /**
     * The chained assignment starts both status and prevStatus at INIT; RecordStatusApplier reads
     * status and copies it into prevStatus after each run.
     */
    public RecordState prevStatus = status = RecordState.INIT;
    /**
     * Seconds the label has been held by message 2; reset to 0 when the label is hidden.
     */
    public int waitCount = 0;
    public boolean shown = false;

    /**
     * Static, shared by all RecordDialog instances and separate from ExpandDialog.redDotOn;
     * message 1 and the INIT step of RecordStatusApplier write it.
     */
    public static boolean redDotOn = false;

    public enum RecordState {
        INIT, RECORDING, ENCODING, PREVIEW
    }

    /**
     * Runs on the main looper; what 0 drives the controller's progress wheel, what 1 the red dot
     * and what 2 the label timeout. msg.obj must be an Integer for 0 and a Boolean for 1.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int progress = (Integer) msg.obj;
                    LogUtil.i(logTag, "progress =" + progress);
                    if (controller.progressWheel != null) {
                        // At 360 or more the wheel becomes GONE and frees its layout space; below
                        // that it is shown with the given progress.
                        if (progress >= 360) {
                            controller.progressWheel.setVisibility(View.GONE);
                        } else {
                            controller.progressWheel.setVisibility(View.VISIBLE);
                            controller.progressWheel.setProgress(progress);
                        }
                    }
                    break;
                case 1:
                    boolean redDot = (Boolean) msg.obj;
                    LogUtil.i(logTag, "redDot =" + redDot);
                    redDotOn = RecordDialog.setRedDot(redDot);

                    ImageView redDotView = controller.redDotView;
                    // redDotView stays null until onCreate binds it, yet the flag and the
                    // preference are still updated.
                    if (redDotView != null) {
                        redDotView.setVisibility(redDotOn ? View.VISIBLE : View.GONE);
                    }
                    RedDotPrefs.instance.setRedDotOpen(redDotOn);
                    break;
                // From one message with waitCount 0: at 0, 1 and 2 s the count becomes 1, 2, 3 and
                // the message reposts; at 3 s the label is hidden, so it shows for about three
                // seconds. Another message 2 sent mid-chain adds a second chain that advances the
                // same count.
                case 2:
                    if (controller.label != null) {
                        // The label stays shown while the message reposts itself every second.
                        // Once waitCount reaches 3, the label is hidden, the count starts over and
                        // the chain stops.
                        if (waitCount >= 3) {
                            controller.setLabelVisible(false);
                            waitCount = 0;
                        } else {
                            if (controller.label.getVisibility() != View.VISIBLE) {
                                controller.setLabelVisible(true);
                            }
                            waitCount++;
                            uiHandler.sendEmptyMessageDelayed(2, 1000L);
                        }
                    }
                    break;

            }
        }

    };

    public EventListener statusListener = new EventListener() {
        @Override
        public void onEvent(Event ev) {
            if (ev == null)
                return;
            switch (ev.what) {
                case 1000:
                    // 1000 writes the state on controller.dialog rather than on this, then starts
                    // the label timeout with message 2.
                    RecordDialog panel = controller.dialog;
                    panel.status = RecordState.PREVIEW;
                    AppContext.runOnUiThread(new RecordStatusApplier(panel));
                    uiHandler.sendMessage(Message.obtain(uiHandler, 2, null));
                    break;
                case 1001:
                    // 1001 sends no timeout message; the applier's INIT branch hides the label
                    // itself once the views are bound.
                    status = RecordState.INIT;
                    AppContext.runOnUiThread(new RecordStatusApplier(RecordDialog.this));
                    break;
            }
        }

    };
    /**
     * True while statusListener is not registered. registerStatus clears it and onDestroy sets it
     * back, so each side runs only once.
     */
    public boolean statusUnregistered = true;

    /**
     * Registration happens at construction, so 1000 and 1001 can arrive before onCreate has bound
     * the controller's views.
     */
    public RecordDialog(Context context, RecordButtonListener.RecordCallback callback) {
        super(context);

        // The controller must exist before registerStatus, because the listener reaches the
        // dialog through it.
        controller = new RecordButtonListener(this, context, callback);

        registerStatus();
    }

    public static boolean setRedDot(boolean redDot) {
        redDotOn = redDot;
        return redDot;
    }

    @Override
    public void onCreate() {
        superCalled = true;
        int id = context == null ? 0 : context.getResources().getIdentifier("psr_layout_float_record", "layout", context.getPackageName());
        FrameLayout panel = panelView;
        panel.removeAllViews();
        LayoutInflater.from(panel.getContext()).inflate(id, panel);
        // measureContent is called after inflating and before the panel's measured width and
        // height are read below.
        measureContent();

        // place the panel at the saved position, else at the configured relative one
        RecordSettings settings = RecordSettings.instance;
        String xValue = settings.getString("x");
        String yValue = settings.getString("y");
        float x = ConfigValueParser.parseFloat(xValue, 0.0F);
        // y is flipped, so a configured 0.25 becomes 0.75; when parsing falls back to its 0
        // default, x is 0 and y is 1.
        float y = 1.0F - ConfigValueParser.parseFloat(yValue, 0.0F);
        Point point = loadPosition();
        WindowManager windowManager = (WindowManager) controller.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = controller.dialog.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // A saved point is used unless either coordinate is -1, which selects the configured
        // position instead.
        if (point.x != -1 && point.y != -1) {
            if (point.equals(0, 0)) {
                params.x = 0;
                params.y = 0;
            } else {
                params.x = point.x;
                params.y = point.y;
            }
        } else {
            // values up to 1 are fractions of the screen, larger ones are pixels
            if (x < 0.0F) {
                params.x = 0;
            } else if (x <= 1.0F) {
                // Example: width 1080, x 0.5 and a 160 px wide panel give 540 - 80 = 460; negative
                // results clamp to 0. The half width is integer-divided before the subtraction.
                params.x = (int) (metrics.widthPixels * x - controller.dialog.panelView.getMeasuredWidth() / 2);
                if (params.x < 0) {
                    params.x = 0;
                }
            } else {
                params.x = (int) x;
            }
            if (y < 0.0F) {
                // A configured y above 1 flips below 0, e.g. 2 gives -1, and sets params.y to
                // heightPixels minus the panel's measured height.
                params.y = metrics.heightPixels - controller.dialog.panelView.getMeasuredHeight();
            } else if (y <= 1.0F) {
                // Example: height 2000, y 0.75 and a 200 px tall panel give 1500 - 100 = 1400.
                params.y = (int) (metrics.heightPixels * y - controller.dialog.panelView.getMeasuredHeight() / 2);
                if (params.y < 0) {
                    params.y = 0;
                }
            } else {
                // Pixel values are flipped too: a configured -300 gives y 301 and params.y 301.
                params.y = (int) y;
            }
        }
        // record锁定
        if (ParamCache.getBoolean(100005, false))
            lock();

        // Binds the controller's views after inflation. Setting viewsBound lets the INIT branch of
        // RecordStatusApplier restyle them.
        View root = panelView;
        // Each id resolves by name through the controller's context; the record layout gets the
        // controller as its click listener.
        controller.recordLayout = root.findViewById(DeviceUtils.getIdResId(controller.context, "record_layout"));
        controller.recordLayout.setOnClickListener(controller);
        controller.progressWheel = root.findViewById(DeviceUtils.getIdResId(controller.context, "pb_progress"));
        controller.iconView = root.findViewById(DeviceUtils.getIdResId(controller.context, "img_record_start"));
        controller.redDotView = root.findViewById(DeviceUtils.getIdResId(controller.context, "red_dot"));
        controller.roundProgress = root.findViewById(DeviceUtils.getIdResId(controller.context, "record_encoding_progress_bar"));
        controller.label = root.findViewById(DeviceUtils.getIdResId(controller.context, "txt_status"));
        controller.viewsBound = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown RecordStarter leaves in pendingCountdown, whether or not it has
        // finished.
        CountdownTimer pending = controller.pendingCountdown;
        if (pending != null) {
            CountdownTimer.cancel(pending);
        }
        if (!statusUnregistered) {
            statusUnregistered = true;
            MessageBus.unregister(statusListener, new EventSource("RecordStatus", null), 1000, 1001);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dispatchResult call with 1 and 1005 is made only when shown is true and recorder is
        // set.
        if (shown) {
            IRecorderProtocol recorder = this.recorder;
            if (recorder != null) {
                recorder.dispatchResult(1, 1005, "float record dialog showed");
            }
        }
    }

    @Override
    public void onStop() {
        superCalled = true;
        savePosition();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing while already registered, so repeated calls add no second registration.
     */
    public final void registerStatus() {
        if (!statusUnregistered)
            return;
        statusUnregistered = false;
        MessageBus.register(statusListener, "RecordStatus", 1000, 1001);
    }
}
