/*
 * Holds per-feature on/off switches and sampling intervals for the monitoring module, and answers
 * feature queries by tag. The constructor registers the instance with native code through
 * GPMNativeHelper. It can then dump every declared field to the debug log, and it always logs
 * three of the intervals. Callers ask checkModuleEnabled for the master switch and
 * isFeatureEnabled for a single tag, which maps each tag either to one field or to a fixed answer.
 * After construction, enableApmStepEvent can only turn its flag on, and resetEnabledQualcommGfx
 * can only turn its flag off.
 */
package com.tencent.gcloud.gpm.cloudcontrol;

import android.content.Context;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Field;

public class APMCCStrategy extends CCStrategyTemplate {

    /**
     * Master switch returned by checkModuleEnabled; nothing in this class assigns it, so unless it
     * is set elsewhere it keeps the Java default of false.
     */
    private boolean mEnabledModule;
    private boolean mEnabledInitFunc;
    private boolean mEnabledLevelFunc;
    private boolean mEnabledDCLSFunc;
    private boolean mEnabledDyeingEventFunc;
    private boolean mEnabledStepEventFunc;
    /**
     * Second gate for POST_STEP_EVENT, separate from mEnabledStepEventFunc; it starts false and
     * only enableApmStepEvent changes it.
     */
    private boolean mEnableStepEventFuncByApi; // 参见enableApmStepEvent接口
    private boolean mEnabledPostValueXXFunc;
    private boolean mEnabledTagFunc;
    private boolean mEnabledExtTagFunc;
    private boolean mEnabledPostFrameFunc;
    private boolean mEnabledDebugModeFunc;
    private boolean mEnabledExternalFlashFunc;
    private boolean mEnabledLifeCycle;
    private boolean mEnabledBroadcastReceiver;
    private boolean mEnabledLaunchMsg;
    private boolean mEnableLocalSettle;
    private boolean mExnableArchx86;
    private boolean mEnabledLowMemStateReport;
    private boolean mEnabledProcessAliveMonitor;
    private boolean mEnabledThermalStatusChange;
    private boolean mEnabledQualcommGfx;
    private boolean mEnableJankStackTrace;
    private boolean mEnabledBatteryEnergy;
    private boolean mEnabledBatterySaveMode;
    private boolean mEnabledDisplayListener;
    private boolean mEnabledExitInfo;
    private boolean mEnabledScreenBrightness;
    private boolean mNetworkingMin;
    private boolean mEnabledCellSignal;

    /**
     * Interval defaults that stay in effect unless overwritten; this class fixes no unit for them.
     */
    private int mPssIntervals = 8;
    private int mBatteryIntervals = 2;
    private int mNetTrafficIntervals = 1;
    private int mOomMemFactorIntervals = 2;
    private int mFreshRateIntervals = 10;
    private int mScanInterval = 10; // wifi扫描时间
    /**
     * Returned as-is by getJstMode; zero by default.
     */
    private int mJstMode = 0;

    public APMCCStrategy(boolean enableLogger, Context context) {
        // Registration happens before the logging below, so the logged values are the ones present
        // after this call.
        GPMNativeHelper.initNativeCCStrategy(this);

        if (enableLogger) {
            // Lists every field declared in this class, private ones included; all are primitives,
            // so field.get returns a boxed value and toString never sees null.
            Field[] fields = APMCCStrategy.class.getDeclaredFields();
            if (null != fields) {
                for (Field field : fields) {
                    try {
                        // Reading private fields by reflection is permitted here because the
                        // calling code is the declaring class itself.
                        GPMLogger.d("CC VLAUE: " + field.getName() + "  " + field.get(this).toString());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Only the PSS, battery and network-traffic intervals are logged, and this line runs
        // whether or not enableLogger is set.
        GPMLogger.i(String.format("intervals:  %d %d %d  ", mPssIntervals, mBatteryIntervals, mNetTrafficIntervals));
    }

    @Override
    public boolean checkModuleEnabled() {
        return mEnabledModule;
    }

    @Override
    public boolean isFeatureEnabled(String functionTag) {
        // A null tag throws NullPointerException, because a String switch calls hashCode on it.
        switch (functionTag) {
            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN":
                return mEnabledLevelFunc;
            case "DEF_DCLS":
                // Some tags return a fixed answer regardless of configuration: DEF_DCLS is always
                // allowed, while SET_SERVERINFO and DETECH_IN_TIMEOUT are always refused.
                return true;
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC":
            case "FEATURE_CHECK_DECLS_BY_STRING":
                return mEnabledDCLSFunc;
            case "POST_TRACK_STATE":
                return true;
            case "POST_EVENT":
                return mEnabledDyeingEventFunc;
            case "POST_STEP_EVENT":
                // Both switches must be on: if configuration enables the step event but
                // enableApmStepEvent was never called, true & false gives false.
                return mEnabledStepEventFunc & mEnableStepEventFuncByApi;
            case "POST_VALUE_XX":
                return mEnabledPostValueXXFunc;
            case "SET_OPENID":
            case "SET_QUALITY":
                return true;
            case "POST_NETWORK_LATENCY":
                return true;
            case "TAG_FUNC":
                return mEnabledTagFunc;
            case "EXT_TAG_FUNC":
                return mEnabledExtTagFunc;
            case "POST_FRAME":
                return mEnabledPostFrameFunc;
            case "ENABLED_DEBUG_MODE":
                return mEnabledDebugModeFunc;
            case "INIT":
                return mEnabledInitFunc;
            case "EXTERNAL_FLASH":
                return mEnabledExternalFlashFunc;
            case "LIFECYCLE":
                return mEnabledLifeCycle;
            case "BOARDCAST_RECEIVER":
                return mEnabledBroadcastReceiver;
            case "SET_VERSION_IDEN":
                return true;
            case "LAUNCH_MSG":
                return mEnabledLaunchMsg;
            case "LOCAL_SETTLE":
                return mEnableLocalSettle;
            case "X86_OPEN_COLLECT":
                return mExnableArchx86;
            case "LOW_MEM_STATE_REPORT":
                return mEnabledLowMemStateReport;
            case "PROCESS_ALIVE_MONITOR":
                return mEnabledProcessAliveMonitor;
            case "THERMAL_STATUS_CHANGE":
                return mEnabledThermalStatusChange;
            case "QUALCOMM_GFX":
                return mEnabledQualcommGfx;
            case "TRACE_THREAD":
                return mEnableJankStackTrace;
            case "BATTERY_ENERGY":
                return mEnabledBatteryEnergy;
            case "BATTERY_SAVE_MODE":
                return mEnabledBatterySaveMode;
            case "DISPLAY_LISTENER":
                return mEnabledDisplayListener;
            case "FEATURE_SCREEN_BRIGHTNESS":
                return mEnabledScreenBrightness;
            case "FEATURE_EXIT_INFO":
                return mEnabledExitInfo;
            case "SET_SERVERINFO":
                return false;
            case "DETECH_IN_TIMEOUT":
                return false;
            case "FEATURE_NETWORKING_MIN":
                return mNetworkingMin;
            case "FEATURE_CELL_SIGNAL":
                return mEnabledCellSignal;
            // Any unrecognized tag, including a misspelled one, is logged as an error and treated
            // as disabled.
            default:
                GPMLogger.e("cannot find target rule: " + functionTag);
                return false;
        }
    }

    /**
     * 开启POST_STEP_EVENT功能的接口侧开关
     */
    public void enableApmStepEvent() {
        // One-way: nothing in this class sets the flag back to false, so once this is called,
        // POST_STEP_EVENT depends only on mEnabledStepEventFunc.
        this.mEnableStepEventFuncByApi = true;
    }

    /**
     * 只能关闭已开启的QUALCOMM_GFX功能,不能开启
     */
    public void resetEnabledQualcommGfx(boolean enable) {
        // ANDing with the current value means the flag can only drop: a current false with enable
        // true stays false, and a current true with enable false becomes false.
        this.mEnabledQualcommGfx = enable & this.mEnabledQualcommGfx;
    }

    /**
     * The interval getters return values unchanged with no bounds check, so a zero or negative
     * interval reaches the caller as is.
     */
    public int getPssIntervals() {
        return mPssIntervals;
    }

    public int getBatteryIntervals() {
        return mBatteryIntervals;
    }

    public int getNetTrafficIntervals() {
        return mNetTrafficIntervals;
    }

    public int getOomMemFactorIntervals() {
        return mOomMemFactorIntervals;
    }

    public int getFreshRateIntervals() {
        return mFreshRateIntervals;
    }

    public int getWifiScanInterval() {
        return mScanInterval;
    }

    public int getJstMode() {
        return mJstMode;
    }

}
