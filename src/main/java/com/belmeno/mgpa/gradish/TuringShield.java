/*
 * Drives an external touch-behaviour SDK entirely through reflection, looking its classes up by
 * name at call time. Each public entry point does nothing unless the enabled flag is true. Each
 * one also catches and logs any failure from its private worker, including a missing class or
 * method, instead of propagating it. Starting builds a StartConfig from the scene, the unique id,
 * a data callback and either an Activity or the host's touch-event wrapper. report builds an
 * UploadConfig for a scene, and stop builds a StopConfig that turns sample collection off.
 */
package com.belmeno.mgpa.gradish;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.belmeno.mgpa.IMGPAService;
import com.belmeno.mgpa.reflectinterface.ITuringDataCallback;
import com.belmeno.mgpa.reflectinterface.ITuringTouchEventWrapper;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;
import com.tencent.turingsmi.sdk.IDataCallBack;
import com.tencent.turingsmi.sdk.ITuringTouchWrapper;

public abstract class TuringShield {
    private static final String TAG = LogTags.TAG_PREFIX + "_TuringShield";

    /**
     * Gates stop, start and report alike; while it is false none of them reaches the SDK.
     */
    private static boolean enabled = false;

    static String getTag() {
        return TAG;
    }

    public static void stop() {
        if (!enabled) {
            return;
        }
        try {
            stopSdk();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turing shield sdk stop run exception!");
        }
    }

    private static void stopSdk() {
        // The builder comes from the static build method, setNeedSamples(false) is applied to it,
        // and get unwraps the finished config before it is passed to stop.
        Object stopConfig = Reflect.onClass("com.tencent.turingsmi.sdk.StopConfig")
                .call("build")
                .call("setNeedSamples", false)
                .get();

        Reflect.onClass("com.tencent.turingsmi.sdk.TuringSMIService")
                .call("stop", stopConfig);
    }

    public static void startWithActivity(String uid, int scene, Activity activity) {
        if (!enabled) {
            return;
        }
        try {
            startSdkWithActivity(uid, scene, activity);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turing shield sdk startWithActivity run exception!");
        }
    }

    private static void startSdkWithActivity(String uid, int scene, Activity activity) {
        // The local ITuringDataCallback implementation is exposed to the SDK as its IDataCallBack
        // type through Reflect.as, and onDataCallBack always answers false.
        Object dataCallback = Reflect.on(new ITuringDataCallback() {
            @Override
            public boolean onDataCallBack(boolean isForeground) {
                LogUtil.d(TAG, "turing shield onDataCallBack " + isForeground + ", "
                        + Thread.currentThread().getName());
                return false;
            }

            @Override
            public void onUploadResult(Object resultObj) {
                try {
                    // The result's mRetCode field is read reflectively; a missing field or failed
                    // cast is caught so the exception does not leave the callback.
                    int retCode = (Integer) Reflect.on(resultObj).field("mRetCode").get();
                    LogUtil.d(TAG, "turing shield onResultCallBack " + retCode + ", "
                            + Thread.currentThread().getName());
                } catch (Exception e) {
                    LogUtil.e(TAG, "turing shield onResultCallBack exception!");
                }
            }
        }).as(IDataCallBack.class);

        Object startConfig = Reflect.onClass("com.tencent.turingsmi.sdk.StartConfig")
                .call("build")
                .call("setScenes", scene)
                .call("setUniqueId", uid)
                .call("setMonitorActivity", activity)
                .call("setDataUsageType", (Object[]) Reflect.onClass("com.tencent.turingsmi.sdk.DataUsageType")
                        .field("DATA_USAGE_TYPE_IDENTIFY_TRAIN").get())
                .call("setGestureType", (Object[]) Reflect.onClass("com.tencent.turingsmi.sdk.GestureType")
                        .field("GESTURETYPE_MULTI").get())
                .get();

        Reflect.onClass("com.tencent.turingsmi.sdk.TuringSMIService")
                .call("start", startConfig, dataCallback);
    }

    /**
     * Variant for hosts that deliver touch events through an IMGPAService.TouchEventWrapper
     * instead of an Activity for the SDK to monitor.
     */
    public static void startWithWrapper(String uid, int scene, IMGPAService.TouchEventWrapper touchWrapper) {
        if (!enabled) {
            return;
        }
        try {
            startSdkWithWrapper(uid, scene, touchWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turing shield sdk startWithWrapper run exception!");
        }
    }

    public static void report(int scene) {
        if (!enabled) {
            return;
        }
        try {
            uploadSdk(scene);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turing shield sdk report run exception!");
        }
    }

    private static void startSdkWithWrapper(String uid, int scene, IMGPAService.TouchEventWrapper touchWrapper) {
        Object dataCallback = Reflect.on(new ITuringDataCallback() {
            @Override
            public boolean onDataCallBack(boolean isForeground) {
                LogUtil.d(TAG, "turing shield onDataCallBack " + isForeground + ", "
                        + Thread.currentThread().getName());
                return false;
            }

            @Override
            public void onUploadResult(Object resultObj) {
                try {
                    int retCode = (Integer) Reflect.on(resultObj).field("mRetCode").get();
                    LogUtil.d(TAG, "turing shield onUploadResult " + retCode + ", "
                            + Thread.currentThread().getName());
                } catch (Exception e) {
                    LogUtil.e(TAG, "turing shield onUploadResult exception!");
                }
            }
        })
                .as(IDataCallBack.class);

        // Adapts the host's touch wrapper to the SDK. When the SDK hands over its listener, a
        // TouchEventListener is registered on touchWrapper. That listener forwards every View and
        // MotionEvent to the SDK listener's onTouch, together with this adapter viewed as
        // ITuringTouchWrapper.
        Object touchWrapperObj = Reflect.on(new ITuringTouchEventWrapper() {
            @Override
            public boolean onTuringTouchListener(final Object listenerObj) {
                try {
                    final Object sdkWrapper = Reflect.on(this).as(ITuringTouchWrapper.class);
                    touchWrapper.onTuringTouchListener(new IMGPAService.TouchEventListener() {
                        @Override
                        public boolean onTouch(IMGPAService.TouchEventWrapper wrapper, View v, MotionEvent event) {
                            Reflect.on(listenerObj).call("onTouch", sdkWrapper, v, event);
                            // Every forwarded event is reported as consumed.
                            return true;
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(TAG, "turing shield onTuringTouchListener exception!");
                }
                // Returns true even when registration failed and only the error was logged.
                return true;
            }
        })
                .as(ITuringTouchWrapper.class);

        Object startConfig = Reflect.onClass("com.tencent.turingsmi.sdk.StartConfig")
                .call("build")
                .call("setScenes", scene)
                .call("setUniqueId", uid)
                .call("setMonitorTouchWrapper", touchWrapperObj)
                .call("setDataUsageType", (Object[]) Reflect.onClass("com.tencent.turingsmi.sdk.DataUsageType")
                        .field("DATA_USAGE_TYPE_IDENTIFY_TRAIN").get())
                .call("setGestureType", (Object[]) Reflect.onClass("com.tencent.turingsmi.sdk.GestureType")
                        .field("GESTURETYPE_MULTI").get())
                .get();

        Reflect.onClass("com.tencent.turingsmi.sdk.TuringSMIService")
                .call("start", startConfig, dataCallback);
    }

    private static void uploadSdk(int scene) {
        // The upload config carries only the scene; the uid and other start settings are not
        // repeated.
        Object uploadConfig = Reflect.onClass("com.tencent.turingsmi.sdk.UploadConfig")
                .call("build")
                .call("setScenes", scene)
                .get();

        Reflect.onClass("com.tencent.turingsmi.sdk.TuringSMIService")
                .call("upload", uploadConfig);
    }
}
