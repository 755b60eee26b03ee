/*
 * Loads the native library once, sets up logging from INI settings and hooks an Activity's
 * lifecycle into a shared lifecycle manager. initialize runs the one-time setup under a
 * double-checked lock, then registerMSDKLifeCycle caches the Activity, registers any observers
 * named in the INI plus a network callback, and sends onCreate with that Activity's intent. The
 * forwarding methods for new intents, activity results and permission results do nothing until
 * that manager exists. releaseActivity clears the cached Activity, the manager and the application
 * callback. The init result is cached, so an observer set after completion still receives it.
 */
package com.syrotro.gcloud.msdk.pixui.core;

import android.app.Activity;
import android.content.Intent;

import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.account.MSDKAccount;
import com.syrotro.gcloud.msdk.api.config.MSDKConfig;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriend;
import com.syrotro.gcloud.msdk.api.game.MSDKGame;
import com.syrotro.gcloud.msdk.api.group.MSDKGroup;
import com.syrotro.gcloud.msdk.api.login.MSDKLogin;
import com.syrotro.gcloud.msdk.api.minors.MSDKMinors;
import com.syrotro.gcloud.msdk.api.notice.MSDKNotice;
import com.syrotro.gcloud.msdk.api.push.MSDKPush;
import com.syrotro.gcloud.msdk.api.tools.MSDKTools;
import com.syrotro.gcloud.msdk.api.webview.MSDKWebView;
import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.syrotro.gcloud.msdk.pixui.core.lifecycle.MSDKPIXLifeCycleDispatcher;
import com.syrotro.gcloud.msdk.pixui.core.lifecycle.MSDKPIXLifeCycleManager;
import com.syrotro.gcloud.msdk.pixui.core.log.MSDKPIXLogger;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pixui.core.tools.NetworkLifeCycleCallback;
import com.syrotro.gcloud.msdk.tools.MSDKModules;

public class MSDKPlatform {

    /**
     * Holds one observer at a time; setting another before init completes replaces the earlier
     * one.
     */
    private static MSDKInitObserver sdkInitObserver;
    private static boolean sdkInitialized;
    /**
     * Result given to observers until onMSDKInitComplete supplies a non-null one; a null initRet
     * keeps this value.
     */
    private static MSDKRet initCacheRet = new MSDKRet(101, -1);
    private static volatile Activity mActivityCached;
    // falls back to mActivityCached when not set
    private static volatile Activity mActivityCur;
    public static MSDKPIXLifeCycleManager mMSDKPIXLifeCycleManager;
    private static final String MSDK_LIFECYCLE_OBSERVERS = "MSDK_LIFECYCLE_OBSERVERS";
    /**
     * Volatile so the unsynchronized first check in initialize sees the write made inside the
     * lock.
     */
    private static volatile boolean isInited = false;
    private static Object initLock = new Object();
    public static long param = 0;

    public static class Login extends MSDKLogin {
    }

    public static class Friend extends MSDKFriend {
    }

    public static class Group extends MSDKGroup {
    }

    public static class Notice extends MSDKNotice {
    }

    public static class Game extends MSDKGame {
    }

    public static class Account extends MSDKAccount {
    }

    public static class Config extends MSDKConfig {
    }

    public static class Push extends MSDKPush {
    }

    public static class Tools extends MSDKTools {
    }

    public static class WebView extends MSDKWebView {
    }

    public static class Minors extends MSDKMinors {
    }

    /**
     * Returns the Activity stored by registerMSDKLifeCycle, or null before that or after
     * releaseActivity.
     */
    public static Activity getActivity() {
        return mActivityCached;
    }

    public static Activity getActivityCur() {
        if (mActivityCur == null)
            return mActivityCached;
        return mActivityCur;
    }

    /**
     * 初始化SDK（只执行一次）：加载so、配置日志并注册Activity生命周期
     *
     * @param activity
     * @return
     */
    public static boolean initialize(Activity activity) {
        // Only the first caller runs the setup; others wait on initLock and then skip it. Later
        // calls with a different Activity are ignored, and the method returns true in every case.
        if (!isInited) {
            synchronized (initLock) {
                if (!isInited) {
                    NDKHelper.loadSO();
                    MSDKLog.initForceDebug(activity);
                    MSDKLog.setIsDebug(MSDKPIXINI.isDebug());
                    MSDKLog.setIsCloseLog(MSDKPIXINI.isClose());
                    MSDKLog.setIsUseXLog(MSDKPIXINI.isUseXLog());
                    int nGameID = MSDKPIXINI.getGameID();
                    MSDKLog.setGameID(nGameID);
                    MSDKPIXLogger.setGameID(nGameID);
                    MSDKLog.d("", "get activity : " + activity);

                    //帮助SDK获取Activity生命周期
                    registerMSDKLifeCycle(activity);
                    // Set only after registration finishes, so if loading or registration throws,
                    // the flag stays false and the next call retries the whole sequence.
                    isInited = true;
                }
            }
        }
        return true;
    }

    /**
     * @param intent
     */
    public static void onNewIntent(Intent intent) {
        // Events arriving before registration are dropped, not queued.
        if (mMSDKPIXLifeCycleManager == null) return;
        mMSDKPIXLifeCycleManager.execOnNewIntent(intent);
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mMSDKPIXLifeCycleManager == null) return;
        mMSDKPIXLifeCycleManager.execOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * @param requestCode
     * @param permissions
     * @param results
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (mMSDKPIXLifeCycleManager == null) return;
        mMSDKPIXLifeCycleManager.execOnRequestPermissionsResult(requestCode, permissions, results);
    }

    /**
     * Synchronized with setMSDKInitObserver, so an observer set before or after completion is not
     * missed: it is notified either here or at once in the setter.
     */
    private static synchronized void onMSDKInitComplete(MSDKRet initRet) {
        sdkInitialized = true;
        if (initRet != null) initCacheRet = initRet;
        if (sdkInitObserver != null) {
            sdkInitObserver.onInitCompleteNotify(initCacheRet);
        }
    }

    /**
     * After completion the observer is called directly and not stored; before completion it is
     * kept for onMSDKInitComplete.
     */
    public static synchronized void setMSDKInitObserver(MSDKInitObserver observer) {
        if (sdkInitialized) {
            if (observer != null) {
                observer.onInitCompleteNotify(initCacheRet);
            }
        } else {
            sdkInitObserver = observer;
        }
    }

    private synchronized static void preLifeCycleMonitor(Activity activity, String[] observers) {
        // Each name is handled separately, so a name that fails to resolve or throws is only
        // logged and the loop continues.
        if (observers != null && observers.length > 0) {
            for (String observerName : observers) {
                try {
                    // Names are used as given after splitting on commas, e.g. "Foo" gives
                    // com.syrotro.gcloud.msdk.FooLifeCycleObserver. A space after a comma becomes
                    // part of the class name.
                    String observerClass = String.format("com.syrotro.gcloud.msdk.%sLifeCycleObserver", observerName);
                    ILifeCycle observer = (ILifeCycle) MSDKModules.getInstance().getChannelInstance(ILifeCycle.class, observerClass);

                    if (observer != null) {
                        MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(observer);
                    } else {
                        MSDKLog.w("", "'" + observerClass + "' hook lifecycle error, make sure there is such class !!!");
                    }
                } catch (Exception e) {
                    MSDKLog.d("", "addActivityLifeMonitor for channel : " + observerName + " failed : " + e.getMessage());
                }
            }
        } else {
            MSDKLog.d("", "addActivityLifeMonitor with empty channels");
        }

        //addNetworkListener
        NetworkLifeCycleCallback mNetworkLifeCycleCallback = new NetworkLifeCycleCallback();
        // Reached only when the INI value is non-empty, since registerMSDKLifeCycle skips this
        // method otherwise. A value of just "," splits to an empty array, which takes the
        // empty-channels branch but still registers this callback.
        MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(mNetworkLifeCycleCallback);
    }

    public static void registerMSDKLifeCycle(final Activity activity) {
        // Registering the same Activity again does nothing; a different Activity repeats the whole
        // registration with it.
        if (activity == null || activity == mActivityCached) return;
        mActivityCached = activity;

        // Created lazily and reused for later Activities until releaseActivity clears it.
        if (mMSDKPIXLifeCycleManager == null) mMSDKPIXLifeCycleManager = new MSDKPIXLifeCycleManager();
        String observerNames = MSDKPIXINI.getValue(MSDK_LIFECYCLE_OBSERVERS,"");
        if (!observerNames.isEmpty()) {
            preLifeCycleMonitor(activity,observerNames.split(","));
        }
        // The manager is initialized before execOnCreate, so it is set up when it receives the
        // cached Activity's launching intent.
        mMSDKPIXLifeCycleManager.initialize(activity);

        Intent intent = mActivityCached.getIntent();
        mMSDKPIXLifeCycleManager.execOnCreate(intent);
    }

    public static void releaseActivity() {
        // The callback is a static field on the manager class. It is unregistered through the
        // cached Activity's Application; if no Activity is cached, the field is still cleared
        // without unregistering.
        if (MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback != null) {
            final Activity currActivity = MSDKPlatform.getActivity();
            if (currActivity != null) {
                currActivity.getApplication().unregisterActivityLifecycleCallbacks(MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback);
            }
            MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback = null;
        }
        // After this the forwarding methods become no-ops and both getters return null. isInited
        // stays true, so initialize will not register again; registerMSDKLifeCycle must be called
        // directly.
        if (mActivityCached != null) mActivityCached = null;
        if (mActivityCur != null) mActivityCur = null;
        if (mMSDKPIXLifeCycleManager != null) mMSDKPIXLifeCycleManager = null;
    }

    /**
     * Passing null makes getActivityCur fall back to the cached Activity.
     */
    public static void setActivityCur(Activity activity) {
        mActivityCur = activity;
    }
}
