/*
 * Expanded floating recorder panel with back, record and video-manager buttons, a progress wheel,
 * a loading bar and a red dot. onCreate inflates a layout found by resource name into panelView,
 * binds those views, restores the red dot from preferences and turns on outside-touch events once.
 * A record tap registers statusListener for events 1002 and 1003, then hands off to
 * RecordControllerActivity or recorder.prepareRecordEnv. Either event removes this panel, and 1002
 * also shows SyreNexManager's RecordDialog panel in RECORDING. uiHandler lets any thread update
 * the wheel and the dot.
 */
package recorder.sdk.core.internal.window.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.system.util.DeviceUtils;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RedDotPrefs;
import recorder.engine.media.video.event.Event;
import recorder.engine.media.video.event.EventListener;
import recorder.engine.media.video.event.EventSource;
import recorder.engine.media.video.event.MessageBus;
import app.panel.SyreNexManager;
import syrenex.MovableClickSyreNex;
import app.core.AppContext;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class ExpandDialog extends MovableClickSyreNex implements View.OnClickListener {

    public String logTag = "PSR ExpandDialog";
    public ProgressWheel progressWheel;
    public ProgressBar loadingBar;
    public ImageView recordButton;
    /**
     * Static, so all ExpandDialog instances share one value, separate from RecordDialog.redDotOn;
     * onCreate reloads it from preferences, and message 1 and onDestroy write it back.
     */
    public static boolean redDotOn = false;
    public ImageView redDotView;

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread whichever thread
     * sends. what 0 must carry an Integer and what 1 a Boolean; a null obj fails on unboxing.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int progress = (Integer) msg.obj;
                    LogUtil.i(logTag, "progress =" + progress);
                    if (progressWheel != null) {
                        // Values of 360 or more make the wheel INVISIBLE, which keeps its layout
                        // space, where RecordDialog uses GONE; 120, say, shows the wheel with
                        // progress 120.
                        if (progress >= 360) {
                            progressWheel.setVisibility(View.INVISIBLE);
                        } else {
                            progressWheel.setVisibility(View.VISIBLE);
                            progressWheel.setProgress(progress);
                        }
                    }

                    break;
                case 1:
                    boolean redDot = (Boolean) msg.obj;
                    LogUtil.i(logTag, "redDot =" + redDot);
                    // The shared static flag is updated and then persisted, so the next onCreate
                    // restores the same dot visibility.
                    redDotOn = setRedDot(redDot);
                    if (redDotOn) {
                        redDotView.setVisibility(View.VISIBLE);
                    } else {
                        redDotView.setVisibility(View.GONE);
                    }
                    RedDotPrefs.instance.setRedDotOpen(redDotOn);
                    break;

            }
        }

    };
    /**
     * Both handled events first post the inherited removeTask; a null event and any other code are
     * ignored.
     */
    public EventListener statusListener = new EventListener() {
        @Override
        public void onEvent(Event ev) {
            if (ev == null)
                return;
            switch (ev.what) {
                // 1002 hides this panel, shows the record panel and moves it straight to
                // RECORDING. The applier is posted to the UI thread because it touches views.
                case 1002:
                    postTask(removeTask);
                    SyreNexManager manager = SyreNexManager.getInstance();
                    manager.init(context);
                    manager.panel.postTask(manager.panel.showTask);
                    RecordDialog panel = manager.panel;
                    // The state is written before the applier is posted, so the applier sees
                    // RECORDING when it reads panel.status.
                    panel.status = RecordDialog.RecordState.RECORDING;
                    AppContext.runOnUiThread(new RecordStatusApplier(panel));

                    break;
                // 1003 does what the back button does: post removeTask and call show(context,
                // false) on the manager.
                case 1003:
                    postTask(removeTask);
                    SyreNexManager.getInstance().show(context, false);
                    break;
            }
        }
    };

    public ExpandDialog(Context context) {
        super(context);

    }

    public static boolean setRedDot(boolean redDot) {
        redDotOn = redDot;
        return redDot;
    }

    /**
     * The back key is consumed and never reaches the superclass; every other key goes to
     * super.onKeyDown.
     */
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

    @Override
    public void onCreate() {
        superCalled = true;

        // The layout id is looked up by name in the context's own package at runtime; a null
        // context gives id 0.
        int id = context == null ? 0 : context.getResources().getIdentifier("psr_layout_float_record_expand", "layout",
                context.getPackageName());
        FrameLayout panel = panelView;
        // The frame is cleared first so a repeated onCreate does not stack a second copy of the
        // layout.
        panel.removeAllViews();
        // With a non-null root, inflate attaches the layout to panel and returns panel itself, so
        // the findViewById calls below search the whole frame.
        View rootLayout = LayoutInflater.from(panel.getContext()).inflate(id, panel);
        measureContent();
        // Each id is resolved by name through DeviceUtils.getIdResId; onClick resolves the same
        // names again to tell the three buttons apart.
        int holderId = DeviceUtils.getIdResId(context, "ic_back");
        rootLayout.findViewById(holderId).setOnClickListener(this);// 后退

        holderId = DeviceUtils.getIdResId(context, "btn_record");
        recordButton = rootLayout.findViewById(holderId);
        recordButton.setOnClickListener(this);// 开始录制按钮

        holderId = DeviceUtils.getIdResId(context, "btn_videomanager");
        ImageView buttonVideoManager = rootLayout.findViewById(holderId);
        buttonVideoManager.setOnClickListener(this);// 录制管理

        holderId = DeviceUtils.getIdResId(context, "record_loading_icon");
        loadingBar = rootLayout.findViewById(holderId);

        holderId = DeviceUtils.getIdResId(context, "pb_progress");
        progressWheel = rootLayout.findViewById(holderId);

        holderId = DeviceUtils.getIdResId(context, "red_dot");
        redDotView = rootLayout.findViewById(holderId);
        // A null prefs starts the dot off; otherwise is_open_red_dot is read with false as
        // default, the same key RecordStatusApplier reads for INIT.
        SharedPreferences prefs = RedDotPrefs.instance.prefs;
        redDotOn = prefs == null ? false : prefs.getBoolean("is_open_red_dot", false);

        if (redDotOn) {
            redDotView.setVisibility(View.VISIBLE);
        } else {
            redDotView.setVisibility(View.GONE);
        }
        loadingBar.setVisibility(View.GONE);
        recordButton.setClickable(true);

        // also receive touches outside the panel
        if (!stopped) {
            getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            // The inherited stopped flag serves here as a once-only latch, so the outside-touch
            // flag is ORed into the layout params on the first onCreate only.
            stopped = true;
        }
        // The boolean under key 100005, default false, decides whether the inherited lock is
        // called; RecordDialog.onCreate checks the same key.
        if (ParamCache.getBoolean(100005, false))
            lock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Persisting here also keeps a value set through the static setRedDot outside message 1.
        RedDotPrefs.instance.setRedDotOpen(redDotOn);
        MessageBus.unregister(statusListener, new EventSource("RecordStatus", null), 1002, 1003);
    }

    /**
     * Sets superCalled itself instead of calling super.onStop, then calls the inherited
     * savePosition.
     */
    @Override
    public void onStop() {
        superCalled = true;
        savePosition();
    }

    @Override
    public void onClick(View view) {
        // The tapped view is disabled for 500 ms, so a second tap within that time is not
        // delivered, since Android sends no clicks to disabled views.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500L);
        int id = view.getId();
        if (id == DeviceUtils.getIdResId(context, "ic_back")) {
            postTask(removeTask);
            SyreNexManager.getInstance().show(context, false);
        } else if (id == DeviceUtils.getIdResId(context, "btn_record")) {
            // The panel reacts to 1002 and 1003 only after a record tap, and onDestroy
            // unregisters the listener.
            MessageBus.register(statusListener, "RecordStatus", 1002, 1003);
            // Key 100023, default false, picks between starting RecordControllerActivity and
            // calling recorder.prepareRecordEnv; both receive the value 2.
            if (ParamCache.getBoolean(100023, false)) {
                RecordControllerActivity.start(2, context);
            } else {
                recorder.prepareRecordEnv(2);
            }
        } else if (id == DeviceUtils.getIdResId(context, "btn_videomanager")) {
            // The video-manager tap only forwards 4, 0 and an empty string through
            // recorder.dispatchResult; the panel is not removed here.
            recorder.dispatchResult(4, 0, "");
        }
    }
}
