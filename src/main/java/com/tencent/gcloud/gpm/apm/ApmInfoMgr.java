/*
 * Process-wide holder for device metrics that getInfo serves by numeric ID. Callers push raw
 * readings through the set* methods, which normalise them and cache them in fields. getInfo then
 * either returns those cached values or, for some IDs when withoutNew is false, takes a fresh
 * reading first. IDs map to ApmInfoType by enum ordinal, and unknown or unsupported IDs yield -2.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.receiver.BatteryMgr;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.Pair;

public class ApmInfoMgr {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ApmInfoMgr sApmInfoMgr;
    private int mVoltage = 0; //mv
    private int mCurrentNow = 0; //mA
    private boolean mStatus = false;
    private int mBatteryTemp = 0;
    private int mCacheSwap = 0;
    private int mCachePss = 0;
    private int mCellStrength = 0;

    private ApmInfoMgr() {
    }

    /**
     * Matches by ordinal, so the enum's declaration order is the ID contract: ID 1 is Pss, ID 9 is
     * Swap, and any ID outside 0..17 stays Unknown. Reordering the enum changes what every
     * caller's ID means.
     */
    private ApmInfoType getApmInfoType(int typeID) {
        ApmInfoType ret = ApmInfoType.Unknown;
        ApmInfoType[] aeArr = ApmInfoType.values();

        for (ApmInfoType ae : aeArr) {
            if (ae.ordinal() == typeID) {
                ret = ae;
            }
        }
        return ret;
    }

    public static ApmInfoMgr getInstance() {
        if (sApmInfoMgr == null) {
            synchronized (ApmInfoMgr.class) {
                if (sApmInfoMgr == null) {
                    sApmInfoMgr = new ApmInfoMgr();
                }
            }
        }
        return sApmInfoMgr;
    }

    /**
     * With withoutNew true, Pss and Swap come from the cache filled by setCacheMemInfo and
     * CurrentNow comes from the last stored value; with it false, they are read fresh. Voltage and
     * Status only ever return cached values.
     */
    public int getInfo(Context context, int infoID, boolean withoutNew) {
        ApmInfoType typeInfo = getApmInfoType(infoID);
        switch (typeInfo) {
            case CpuUsage: {
                return -2;
            }
            case Pss: {
                if (withoutNew) {
                    // The shift by 10 integer-divides by 1024, so a cached 204800 is returned as
                    // 200.
                    return mCachePss >> 10;
                } else {
                    MemInfoFetcher.PssInfo memInfo = MemInfoFetcher.getPssMemorySize(context, false);
                    return memInfo.mPss >> 10;
                }
            }
            case Swap: {
                if (withoutNew) {
                    return mCacheSwap >> 10;
                } else {
                    MemInfoFetcher.PssInfo memInfo = MemInfoFetcher.getPssMemorySize(context, false);
                    return memInfo.mSwap >> 10;
                }
            }
            case CurrentNow: {
                if (!withoutNew) {
                    // The fresh reading passes through setCurrentNow's normalisation before it is
                    // returned.
                    setCurrentNow(BatteryMgr.getBatteryCurrent(context));
                }
                return mCurrentNow;
            }
            case Voltage: {
                return mVoltage;
            }
            case Status: {
                return (mStatus ? 1 : 0);
            }
            case BatteryTemperature: {
                int temp = GPMNativeHelper.getNativeBatteryTemp();
                // A native reading of 0 counts as no reading, so the last cached temperature is
                // returned instead.
                if (temp != 0) {
                    setBatteryTemp(temp);
                }
                return mBatteryTemp;
            }
            case WifiFreqEnable5G: {
                return DeviceInfoHelper.isWifiEnable5GHz(context) ? 1 : 0;
            }
            case NetSignal: {
                Pair<Integer, Boolean> pir = NetworkUtil.getNetworkState(context);
                if (pir.getLeft() == NetworkUtil.NETWORN_WIFI) {
                    return NetworkUtil.GetWifiStrength(context);
                } else if (pir.getLeft() != NetworkUtil.NETWORN_NONE) {
                    // Any connected non-Wi-Fi network reports the level last pushed by
                    // CellularMgr's listener, or 0 if none has arrived yet.
                    return mCellStrength;
                }
                // With no network, control falls out of the switch and 0 is returned, not -2.
                break;
            }
            default:
                return -2;
        }
        return 0;
    }

    public void setStatus(int status) {
        // Before O, any non-zero status counts as charging. From O on, every status except
        // discharging and not-charging does, including unknown and full.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mStatus = (status != 0);
        } else {
            mStatus = (!(status == BatteryManager.BATTERY_STATUS_DISCHARGING ||
                    status == BatteryManager.BATTERY_STATUS_NOT_CHARGING));
        }
    }

    public void setCacheMemInfo(MemInfoFetcher.PssInfo pssInfo) {
        mCacheSwap = pssInfo.mSwap;
        mCachePss = pssInfo.mPss;
    }

    /**
     * Divides by 10 until the value is 10 or less, then scales by 1000, so both 3850000 and 3850
     * become 3.85 and are stored as 3850. An input already at 10 or below, such as 5, becomes
     * 5000.
     */
    public void setVoltage(int rawVoltage) {
        float voltage = rawVoltage;
        while (voltage > 10.0f) {
            voltage /= 10.0f;
        }
        mVoltage = (int)(voltage * 1000);
    }

    /**
     * The sign is dropped, then the value is divided by 10 until it is at most 2000. For example,
     * -1500000 becomes 1500000, then 150000, 15000 and finally 1500.
     */
    public void setCurrentNow(int current) {
        if (current < 0) {
            current *= -1;
        }
        while (current > 2000) {
            current /= 10;
        }
        mCurrentNow = current;
    }

    /**
     * The sign is dropped, then the value is divided by 10 until it is at most 100, so 350 is
     * stored as 35 and 42 stays 42.
     */
    public void setBatteryTemp(int batteryTemp) {
        if (batteryTemp < 0) {
            batteryTemp *= -1;
        }
        while (batteryTemp > 100) {
            batteryTemp /= 10;
        }
        mBatteryTemp = batteryTemp;
    }

    public void setCellStrength(int mCellStrength) {
        this.mCellStrength = mCellStrength;
    }

    /**
     * Returns the raw cached value, without the shift by 10 that getInfo applies.
     */
    public int getsPssCache() {
        return mCachePss;
    }


    private enum ApmInfoType {
        Unknown,
        Pss,
        CurrentNow,
        Voltage,
        Status,
        BatteryTemperature,
        CpuTemperature,
        IOSThermalState,
        WifiFreqEnable5G,
        Swap,
        MonoReserved,
        CpuUsage,
        NetState,
        VpnState,
        GPURenderer,
        GPUDevice,
        GPUTiler,
        NetSignal,
    }
}
