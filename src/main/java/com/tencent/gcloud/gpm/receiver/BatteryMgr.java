/*
 * Reads battery and power-saving state through Android system services and passes the readings to
 * the metrics holder and native code. The BatteryManager and PowerManager are fetched from the
 * first Context supplied and cached in static fields that all three methods share, so whichever
 * method runs first fills the cache for the others. Every reading sits behind a check for API 21
 * (Android 5.0) or later, and on older devices the methods return defaults or do nothing.
 */
package com.tencent.gcloud.gpm.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.tencent.gcloud.gpm.apm.ApmInfoMgr;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class BatteryMgr
{
    /**
     * Filled lazily on first use and never cleared; both stay null until a method runs on API 21
     * or later.
     */
    private static PowerManager sPowerMgr = null;
    private static BatteryManager sBatteryMgr = null;

    public static int getBatteryCurrent(Context context)
    {
        // Stays 0 below API 21 and when any exception is swallowed by the empty catch.
        int current = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                // 实时电流，单位：微安 uA
                if (sBatteryMgr == null)
                    sBatteryMgr = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                current = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
            catch (Exception ex)
            {
            }
        }
        return current;
    }

    /**
     * Returns true when the platform reports power-save mode; otherwise checks a vendor-specific
     * system setting for three manufacturer strings compared case-insensitively, with value 4
     * meaning enabled for the first two and 1 for the third.
     */
    public static boolean isBatterySaveMode(Context ctx, String manufacture)
    {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                if (sPowerMgr == null)
                {
                    sPowerMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    // A null service is not cached, so the next call retries the lookup.
                    if (sPowerMgr == null)
                    {
                        GPMLogger.d("Battery Mode : " + enabled);
                        return enabled;
                    }
                }
                enabled = sPowerMgr.isPowerSaveMode();
                // 如果是华为/荣耀/小米手机，再检查厂商自己的省电模式设置
                if (!enabled)
                {
                    // manufacture must be non-null here, but this branch is reached only when the
                    // platform flag is false.
                    if (manufacture.equalsIgnoreCase("Huawei") || manufacture.equalsIgnoreCase("Honor"))
                    {
                        if (Settings.System.getInt(ctx.getContentResolver(), HUAWEI_POWER_SAVE_MODE) == 4)
                            enabled = true;
                    }
                    else if (manufacture.equalsIgnoreCase("Xiaomi"))
                    {
                        if (Settings.System.getInt(ctx.getContentResolver(), XIAOMI_POWER_SAVE_MODE) == 1)
                            enabled = true;
                    }
                }
            }
            catch (Settings.SettingNotFoundException ex)
            {
                // A missing vendor setting is logged and leaves enabled false; other exceptions,
                // such as a null manufacture, reach the caller.
                GPMLogger.d(ex.getMessage());
            }
        }
        GPMLogger.d("Battery Mode : " + enabled);
        return enabled;
    }

    //---------------------------------------------------
    //--- 手动触发电池信息
    //---------------------------------------------------
    private static final String XIAOMI_POWER_SAVE_MODE = "POWER_SAVE_MODE_OPEN";// 省电模式
    private static final String HUAWEI_POWER_SAVE_MODE = "SmartModeStatus";// 智能省电模式

    /**
     * Reads capacity, average current, instant current and optionally the charge counter, stores
     * the instant current (and, on API 26+, the status) in ApmInfoMgr, then posts all values to
     * native code in one call.
     */
    @SuppressLint("NewApi")
    public static void postBatteryInfoManual(Context ctx, boolean supportChargeCounter)
    {
        if (ctx == null)
            return;

        try
        {
            //--------------------------------
            //--- 安卓5.0以上才支持
            //--------------------------------
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (sBatteryMgr == null)
                    sBatteryMgr = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
                // 获取剩余电量
                int currentTimeCapacity = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // 获取电流的平均耗电量(µA)
                int currentTimeAverageCurrent = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                // 当前电流 实时电流，单位：微安 uA 正直表示在充电，否则表示在放电
                int currentTimeCurrentNow = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                // 剩余电容量大小,代表一次充电过程中剩多少充电电量(电容量)时间片消耗 (负数)，（单位：µAh）
                int currentTimeChargeCounter = 0;
                // When the caller reports no support, the counter is never queried and 0 is posted
                // in its place.
                if (supportChargeCounter)
                    currentTimeChargeCounter = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);

                ApmInfoMgr.getInstance().setCurrentNow(currentTimeCurrentNow);
                //--------------------------------
                //--- 安卓8.0以上才支持
                //--------------------------------
                int isCharging = 0;
                // Below API 26, 0 is posted as the status and ApmInfoMgr's status is left
                // unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // 电池状态
                    isCharging = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    ApmInfoMgr.getInstance().setStatus(isCharging);
                }
                // Argument order after the fixed leading 2 is status, capacity, average current,
                // instant current, charge counter, followed by two fixed zeros.
                GPMNativeHelper.postBatteryInfo(2, isCharging, currentTimeCapacity, currentTimeAverageCurrent, currentTimeCurrentNow, currentTimeChargeCounter, 0, 0);
                GPMLogger.d(String.format("battery info : %d %d %d %d %d", isCharging, currentTimeCapacity, currentTimeAverageCurrent, currentTimeCurrentNow, currentTimeChargeCounter).toString());
            }
        }
        catch (Exception ex)
        {
            // Any exception, including a null service, drops the whole report after this log line.
            GPMLogger.e("PerfDataBattery Exception ocurred");
        }

    }
}
