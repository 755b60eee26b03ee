/*
 * Keeps ApmInfoMgr's cellular strength current by registering a PhoneStateListener for
 * signal-strength changes, but only when the cloud-control feature FEATURE_CELL_SIGNAL is enabled.
 * onDestroy unregisters the listener. Foreground and background changes leave it running.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class CellularMgr implements ActivityStatusChangedInterface {
    private TelephonyManager mTelephonyManager = null;
    private PhoneStateListener mPhoneStateListener = null;

    public CellularMgr(Context context, APMCCStrategy config) {
        // 是否启用由云控配置决定
        boolean b_enable = config.isFeatureEnabled("FEATURE_CELL_SIGNAL");
        // When the feature is off, both fields stay null, which makes onDestroy return
        // immediately.
        if (!b_enable) {
            return;
        }
        try {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    // SignalStrength.getLevel needs API 23. On older releases the callback still
                    // fires but stores nothing, so the cached strength stays at 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int level = signalStrength.getLevel();
                        GPMLogger.d("Current cellular signal level: " + level);
                        ApmInfoMgr.getInstance().setCellStrength(level);
                    }
                }
            };

            // 注册信号强度监听器
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception ex) {
            // A failure here can leave mTelephonyManager and the listener set without a live
            // registration. onDestroy still sends LISTEN_NONE for that listener.
            GPMLogger.w("register CellularMgr " + ex.getMessage());
        }

    }

    @Override
    public void foreground() {

    }

    @Override
    public void backgroud() {

    }

    @Override
    public void onDestroy() {
        if (mTelephonyManager == null) {
            return;
        }
        if (mPhoneStateListener != null) {
            // LISTEN_NONE detaches the listener, so ApmInfoMgr stops receiving updates after
            // destroy.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
