/*
 * Hosts a full-screen FloatViewContainer, either added to the WindowManager or, when there is no
 * activity window and DeviceUtils requires it, shown through a ToastCompat by reflection. init
 * picks the mode and prepares layout parameters; showTask and removeTask then add, show or remove
 * the view, running createTask once and startTask on each show. The created, added, visible,
 * destroyed and focusState flags are shared with HideTask and FocusRefreshTask. All these
 * runnables go through postTask so they execute on the main thread.
 */
package syrenex;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import app.core.AppContext;

import app.system.util.DeviceUtils;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;

/**
 * Overlay shown either as a window through WindowManager or inside a toast. Subclasses overriding
 * onCreate, onStart, onStop or onDestroy must call super, or checkSuperCalled throws.
 */
public class SyreNex implements KeyEvent.Callback,FloatViewContainer.Panel {
    public FloatViewContainer panelView;
    public Context context;
    public boolean useToast = false;
    public ToastCompat toastView;
    public Handler handler;
    public WindowManager windowManager;
    public DisplayMetrics displayMetrics;
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    /**
     * -1 means unknown, 1 focusable and 0 not. HideTask records it on a delayed hide, showTask
     * checks for 1 on a re-show, and FocusRefreshTask resets it.
     */
    public int focusState = -1;
    public int panelWidth;
    public int panelHeight;

    /**
     * True when the activity supplied the WindowManager; it selects TYPE_APPLICATION over
     * TYPE_TOAST and rules out toast mode.
     */
    public boolean activityWindow;
    /**
     * Set only after addView returns; refreshWindowAttributes and removeView act on the window
     * only while it is true.
     */
    public boolean added;
    /**
     * Reset before each lifecycle hook and set by the base implementation, so checkSuperCalled can
     * tell whether an override called super.
     */
    public volatile boolean superCalled;
    public volatile boolean stopped;
    public boolean visible;
    /**
     * Guards createTask so that onCreate completes at most once per instance.
     */
    public boolean created;
    public boolean destroyed;
    /** hide the panel when a touch lands outside it */
    public boolean removeOnOutsideTouch;

    public final WindowManager.LayoutParams getLayoutParams() {
        if (useToast) {
            // Toast mode uses the toast's own parameters, because init configures layoutParams
            // only in window mode.
            return toastView.params;
        }
        return layoutParams;
    }

    public final int isFocusable() {
        if (layoutParams == null) {
            return -1;
        }
        // Returns 1 when FLAG_NOT_FOCUSABLE is clear and 0 when it is set.
        return (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE )!= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ? 1 : 0;
    }

    public void unFocusWindow() {
        // Changes only the flags; refreshWindowAttributes must follow for the window to see it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i("PSR SyreNex",getClass().getSimpleName() + " unFocusWindow is called! ");
    }


    public void focusWindow(){
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i("PSR SyreNex",getClass().getSimpleName() + " focusWindow is called! ");
    }

    public final void refreshWindowAttributes() {
        // No-op unless the view was added and not destroyed. updateViewLayout on an unattached
        // view throws IllegalArgumentException, which is logged here.
        if (layoutParams == null || destroyed) {
            return;
        }
        if (!added) {
            return;
        }
        try {
            windowManager.updateViewLayout(panelView, layoutParams);
            LogUtil.i("PSR SyreNex","refreshWindowAttributes is called! isfocusable:"+isFocusable());
        } catch (IllegalArgumentException e) {
            LogUtil.e("PSR SyreNex","refreshWindowAttributes fail because: " + e.getMessage());
        }
    }

    public void updateScreenSize(Configuration newConfig) {
        // A null config means the current activity's configuration is read; without an activity
        // the sizes stay unchanged.
        if(newConfig==null){
            if(AppContext.activity==null){
                LogUtil.e("PSR SyreNex","please invoke ScreenRecordAssistant#initScreenRecord first");
                return;
            }
            newConfig=AppContext.activity.getResources().getConfiguration();
        }
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                // Landscape puts the long side in width, so real metrics of 1080x2400 give
                // 2400x1080; portrait gives the reverse.
                panelWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                panelHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                break;
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                panelWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                panelHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                break;
            default:
                panelWidth = displayMetrics.widthPixels;
                panelHeight = displayMetrics.heightPixels;
                break;
        }

    }

    public SyreNex(Context context) {
        init(context);
    }

    /**
     * AppContext.activity must be non-null here, since its WindowManager is read before any
     * fallback.
     */
    public final void init(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        panelView = new FloatViewContainer(context);
        panelView.panel=this;
        windowManager = AppContext.activity.getWindowManager();
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            activityWindow = true;
        }
        displayMetrics = new DisplayMetrics();
        // Real metrics include system decoration such as the navigation bar.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        updateScreenSize(null);

        if (!activityWindow) {
            useToast = DeviceUtils.needsFloatWindowPermission(context);
        }
        if (useToast) {
            LogUtil.d("PSR SyreNex","initMiExToast");
            toastView = new ToastCompat(context);
            // A zero duration means showTask schedules no auto-hide, since it posts hideRunnable
            // only for positive values.
            toastView.duration = 0;
        } else {
            LogUtil.i("PSR SyreNex","initFloatViewContainer is called!");
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.type = activityWindow ? WindowManager.LayoutParams.TYPE_APPLICATION : WindowManager.LayoutParams.TYPE_TOAST;
            if (activityWindow) {
                ViewGroup decorView = (ViewGroup) AppContext.activity.getWindow().getDecorView();
                int systemUiVisibility = AppContext.activity.getWindow().getDecorView().getSystemUiVisibility();
                Log.i("PSR SyreNexUtil","systemUiVisibility:"+systemUiVisibility);
                systemUiVisibility = DeviceUtils.findUnitySystemUiVisibility(decorView, systemUiVisibility);
                LogUtil.i("PSR SyreNex","systemUiVisibility:"+systemUiVisibility);
                // A lookup result of -1 falls back to immersive sticky full-screen flags with
                // hidden navigation.
                if(systemUiVisibility==-1){
                    systemUiVisibility=View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    LogUtil.i("PSR SyreNex","systemUiVisibility original:"+systemUiVisibility);
                }
                layoutParams.systemUiVisibility = systemUiVisibility;

            }

            // Assigning rather than OR-ing replaces any earlier flags; KEEP_SCREEN_ON is then
            // added on top.
            layoutParams.flags =activityWindow
                    ?
                    WindowManager.LayoutParams.FLAG_FULLSCREEN :
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            layoutParams.flags |=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            layoutParams.softInputMode =   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
    }



    public Runnable createTask = new Runnable() {
        public void run() {
            // created is set only after the check, so an override that skips super throws, and
            // onCreate is attempted again on the next show.
            if (!created) {
                superCalled = false;
                onCreate();
                checkSuperCalled(SyreNex.this, "onCreate()");
                created = true;
            }

        }
    };
    /**
     * Throws a RuntimeException naming the subclass and hook when superCalled is still false after
     * the hook ran.
     */
    public static void checkSuperCalled(SyreNex host, String method) {
        if (!host.superCalled) {
            throw new RuntimeException("SyreNex " + host.getClass().getName() + " did not call through to super." + method);
        }
    }
    public void onCreate() {
        superCalled = true;
    }
    public Runnable startTask = new Runnable() {
        public void run() {
            // Runs on every show that finds the view not visible; stopTask is posted by HideTask.
            superCalled = false;
            onStart();
            checkSuperCalled(SyreNex.this, "onStart()");
        }
    };
    public Runnable stopTask = new Runnable() {
        public void run() {
            superCalled = false;
            onStop();
            checkSuperCalled(SyreNex.this, "onStop()");
        }
    };

    public void onStart() {
        superCalled = true;
    }

    public void onStop() {
        superCalled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking the Back down event lets onKeyUp see isTracking on release.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                event.startTracking();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A tracked, uncancelled Back release removes the panel through removeTask.
                if (event.isTracking() && !event.isCanceled()) {
                    postTask(removeTask);
                    return true;
                }

        }
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }
    /**
     * destroyed is set only if removal succeeds. The finally block still runs onDestroy and
     * clears visible and added even when removal throws.
     */
    public final void removeView() {
        if (panelView == null || destroyed) {
            return;
        }
        try {
            if (added) {
                // removeViewImmediate detaches synchronously, so onDestroy in finally runs after
                // the view has left the window.
                windowManager.removeViewImmediate(panelView);
            }
            destroyed = true;
        } catch (Exception e) {
            LogUtil.w("PSR SyreNex",e.getMessage(), e);
        } finally {
            destroyTask.run();
            visible = false;
            added = false;
        }
    }

    public Runnable showTask = new Runnable() {
        public void run() {
            // Both modes return early without a view and only reassert VISIBLE when already
            // visible. Otherwise they run createTask once and startTask before showing; because
            // these go through postTask, on the main thread they finish before the view is shown.
            if (useToast) {
                if (panelView == null) {
                    return;
                }
                if (visible) {
                    panelView.setVisibility(View.VISIBLE);
                } else {
                    if (!created) {
                        postTask(createTask);
                    }
                    postTask(startTask);
                    if (toastView != null) {
                        toastView.toast.setView(panelView);
                        ToastCompat toast = toastView;
                        if (!toast.showing) {
                            // hand the view to the toast's internal TN and show it by reflection
                            try {
                                Toast systemToast = toast.toast;
                                systemToast.setView(systemToast.getView());
                                Field nextViewField = toast.tnObject.getClass().getDeclaredField("mNextView");
                                nextViewField.setAccessible(true);
                                nextViewField.set(toast.tnObject, toast.toast.getView());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                toast.showMethod.invoke(toast.tnObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // showing is set even if either reflective step failed, and each step
                            // has its own try, so a failed view assignment still attempts the
                            // show.
                            toast.showing = true;
                            int duration = toast.duration;
                            if (duration > 0) {
                                // duration is in seconds here, e.g. 3 schedules hideRunnable after
                                // 3000 ms.
                                toast.handler.postDelayed(toast.hideRunnable, duration * 1000);
                            }
                        }
                        visible = true;
                        panelView.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                if (panelView == null) {
                    return;
                }
                if (visible) {
                    panelView.setVisibility(View.VISIBLE);
                } else {
                    if (!created) {
                        postTask(createTask);
                    }
                    postTask(startTask);
                    if (destroyed) {
                        removeView();
                    } else {
                        try {
                            // The first show adds the view. A later show after a delayed HideTask
                            // finds it still added and, if it was focusable when hidden, restores
                            // focus 500 ms later via FocusRefreshTask.
                            if (!added) {
                                final WindowManager.LayoutParams params = getLayoutParams();
                                windowManager.addView(panelView, params);
                                visible = true;
                                added = true;
                            } else {
                                visible = true;
                                if (focusState == 1) {
                                    Runnable focusTask = new FocusRefreshTask(SyreNex.this);
                                    handler.postDelayed(focusTask, 500);
                                }
                            }
                        } finally {
                            // The finally block makes the view VISIBLE even if addView throws; the
                            // exception still propagates.
                            panelView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };
    public Runnable removeTask = new Runnable() {
        public void run() {
            if (useToast) {
                // Toast removal posts onDestroy first, then hides the toast; destroyed and visible
                // change only when a toast exists.
                if (panelView == null || destroyed) {
                    return;
                }
                postTask(destroyTask);
                if (toastView != null) {
                    toastView.hide();
                    destroyed = true;
                    visible = false;
                }
            } else {
                // Window mode delegates to removeView, which runs onDestroy itself.
                removeView();
            }
        }
    };
    public Runnable destroyTask = new Runnable() {
        public void run() {
            superCalled = false;
            onDestroy();
            checkSuperCalled(SyreNex.this, "onDestroy()");
        }
    };
    public void onDestroy() {
        superCalled = true;
    }

    public void postTask(java.lang.Runnable task) {
        // Null tasks are ignored. On the main thread the task runs synchronously; elsewhere it is
        // queued on the main-looper handler and runs later, in posting order.
        if(task==null){
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
