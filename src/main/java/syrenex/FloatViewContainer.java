/*
 * Gives the attached panel the first chance at key and touch events, then falls back to normal
 * FrameLayout dispatch. A down press outside the first child marks the whole gesture as outside,
 * consumes it and may post the panel's removeTask; a press inside refreshes the panel's screen
 * size. Configuration changes are forwarded to the panel, and getResources applies a default
 * Configuration on every call.
 */
package syrenex;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root view that hosts a panel's content and hands key and touch events to the panel first. A
 * non-null panel must be a SyreNex, or the casts below throw ClassCastException.
 */
public class FloatViewContainer extends FrameLayout {
    public Panel panel;
    public boolean touchOutside = false;

    public FloatViewContainer(Context context) {
        super(context);
    }

    /**
     * 事件分发
     * 此重写方法是捕捉按键事件
     *
     * @param event 事件
     * @return true:分发
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (panel != null) {
            SyreNex syreNex = (SyreNex) panel;
            FrameLayout panelView = syreNex.panelView;
            // The SyreNex acts as the KeyEvent.Callback, and the panel view's dispatcher state
            // lets it track long presses and key-up pairing; without a panel view the state is
            // null.
            if (event.dispatch(syreNex, panelView != null ? panelView.getKeyDispatcherState() : null, syreNex)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (panel != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    int childNum = getChildCount();
                    View touchView = childNum > 0 ? getChildAt(0) : null;
                    // Bounds carry a 5 px slack: for a child at x 0 that is 200 wide, a down at x
                    // 205 is inside and one at x 206 is outside. The left and top edges are
                    // checked against -5, not against the child's own position.
                    boolean isOutSide = touchView != null &&
                            (x < -5 || y < -5 || x > touchView.getX() + touchView.getWidth() + 5
                                    || y > touchView.getY() + touchView.getHeight() + 5);
                    // touchOutside stays set for the rest of the gesture, so the move, up and
                    // cancel cases below swallow those events too.
                    if (isOutSide) {
                        touchOutside = true;
                        SyreNex syreNex = (SyreNex) panel;
                        if (syreNex.removeOnOutsideTouch) {
                            syreNex.postTask(syreNex.removeTask);
                        }
                        Log.i("FloatViewContainer", "ACTION_DOWN=====");
                        return true;
                    } else {
                        touchOutside = false;
                        if (panel != null) {
                            SyreNex syreNex = (SyreNex) panel;
                            syreNex.updateScreenSize(null);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touchOutside) {
                        Log.i("FloatViewContainer", "ACTION_UP=====");
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchOutside) {
                        Log.i("FloatViewContainer", "ACTION_MOVE=====");
                        return true;
                    }
                    break;
            }
        }
        // Reached for inside presses and for every action not returned above; the panel's
        // onTouchEvent returning true stops normal child dispatch.
        if (panel != null) {
            if (panel.onTouchEvent(ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (panel != null) {
            SyreNex syreNex = (SyreNex) panel;
            syreNex.updateScreenSize(newConfig);
        }
        postInvalidate();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Each call pushes a Configuration reset by setToDefaults into the Resources before
        // returning them.
        Configuration config = new Configuration();
        config.setToDefaults();
        if (res != null) {
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res == null ? super.getResources() : res;
    }

    public interface Panel {
        boolean onTouchEvent(MotionEvent event);
    }
}
