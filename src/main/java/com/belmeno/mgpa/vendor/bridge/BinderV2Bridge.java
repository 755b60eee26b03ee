/*
 * Connects to the TGPA binder service through the v2 TGPAManager and forwards its events and data
 * queries to the shared listener. checkVendorServer binds asynchronously. The bind callback runs
 * isAvailable, and only on SUCCESS does it report the connection, subscribe to events and publish
 * the strategy-support value. The available flag that isAvailable sets guards getSystemData and
 * every updateGameInfo overload. A separate one-second timer calls checkSuccessor whether or not
 * the bind callback has fired, and the callback calls it as well.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;
import com.belmeno.mgpa.vendorsdk.v2_0.ICallBack;
import com.belmeno.mgpa.vendorsdk.v2_0.ServerBindCallback;
import com.belmeno.mgpa.vendorsdk.v2_0.TGPAManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Vendor bridge over the TGPA binder protocol v2.
 */
public class BinderV2Bridge extends AbstractVendorBridge {
    private final TGPAManager tgpaManager = new TGPAManager();
    /**
     * Becomes true only in isAvailable on support state 0 and is never reset within this class.
     */
    private boolean available = false;

    /**
     * Subscribes to the manager's event stream; every event is routed into handleCallback.
     */
    private void registerCallback() {
        tgpaManager.registerGameCallback(new ICallBack.Stub() {
            @Override
            public void systemCallBack(String CallbackType, String CallbackValue) {
                handleCallback(CallbackType, CallbackValue);
            }
        });
    }

    /**
     * "thermal" becomes TEMPERATURE_LEVEL with its value, and "low_battery" becomes
     * FREQUENCY_SIGNAL with a fixed "1". "input" and "display" are only logged, and unknown types
     * are forwarded under their raw name.
     */
    public void handleCallback(String CallbackType, String CallbackValue) {
        try {
            LogUtil.debug("binder protocol v2: callback type: %s, value: %s ", CallbackType, String.valueOf(CallbackValue));
            // A null type throws NullPointerException from the string switch, and the catch
            // reduces it to a log line.
            switch (CallbackType) {
                case "thermal" :
                    listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, CallbackValue);
                    break;

                case "low_battery" :
                    listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;

                case "input" :
                    LogUtil.debug("input=" + CallbackValue);
                    break;

                case "display" :
                    LogUtil.debug("display=" + CallbackValue);
                    break;

                default :
                    listener.onUpdatePhoneInfo(CallbackType, CallbackValue);
                    break;
            }
        } catch (Exception ignored) {
            LogUtil.debug("binder protocol v2 callback exception.");
        }
    }

    @Override
    public void checkVendorServer() {
        tgpaManager.bind(AppUtil.getAppContext(), new ServerBindCallback() {
            @Override
            public void bindCallBack() {
                // Logged on every bind callback, before the support check, so it appears even when
                // the check fails; a failure leaves only the log line written by isAvailable.
                LogUtil.debug("binder protocol v2, register callback success.");
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    listener.onConnectSuccess(BinderV2Bridge.this);
                    // register system event callback
                    registerCallback();
                    // read strategy support
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, tgpaManager.getSupportStrategy());
                }
                // Runs whether or not the service was usable, so the next step is never blocked by
                // a failed check.
                checkSuccessor();
            }
        });

        // The bind callback does not cancel this timer, so after 1000 ms checkSuccessor is called
        // again regardless of the bind outcome.
        Timer start_timer = new Timer();
        TimerTask start_task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer thread once this single run finishes.
                start_timer.cancel();
                LogUtil.debug("binder protocol v2 bind timeout, is not available.");
                checkSuccessor();
            }
        };
        start_timer.schedule(start_task, 1000);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.TGPABINDER_INTERNATIONAL;
    }

    @Override
    public String getSSPHardwareData() {
        // Constant marker: no SSP hardware data comes from this bridge.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String extend) {
        // Returns null before a successful support check; STRATEGY_SUPPORT has a dedicated call,
        // and all other keys use their key value plus extend.
        if (available) {
            switch (key) {
                case STRATEGY_SUPPORT:
                    return tgpaManager.getSupportStrategy();
                default:
                    return tgpaManager.getSystemData(key.getKey(), extend);
            }
        }
        return null;
    }

    @Override
    public VendorErrCode isAvailable() {
        // State 0 sets the flag and returns SUCCESS, 1 and -1 map to the auth and not-supported
        // codes, and anything else, such as 5, yields FAILED.
        int state = tgpaManager.getSupportState();
        if (state == 0) {
            LogUtil.debug("binder protocol v2 is support.");
            available = true;
            return VendorErrCode.SUCCESS;
        } else if (state == 1) {
            LogUtil.debug("binder protocol v2 auth failed.");
            return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (state == -1) {
            LogUtil.debug("binder protocol v2 is not support.");
            return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("binder protocol v2 sdk check failed.");
            return VendorErrCode.FAILED;
        }
    }

    @Override
    public boolean isSSPAvailable() {
        return true;
    }

    @Override
    public void updateGameInfo(int gameState, String extend) {
        if (available) {
            // The payload is built with the TGPABINDER_INTERNATIONAL type and sent through the
            // string overload.
            updateGameInfo(buildGameInfo(gameState, extend, getBridgeType()));
        }
    }

    @Override
    public void updateGameInfo(String info) {
        // Only payloads longer than two characters are sent, so "{}" or "[]" is dropped.
        if (available && info != null && info.length() > 2) {
            LogUtil.debug("binder v2 update game json: %s", info);
            tgpaManager.updateGameInfo(info);
        }
    }

    /**
     * SSP updates reuse the ordinary game-info path.
     */
    @Override
    public void updateGameInfoToSSP(int mgpamode, String json) {
        updateGameInfo(mgpamode, json);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> gameInfo) {
        updateGameInfo(gameInfo);
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> gameInfo) {
        if (available) {
            updateGameInfo(buildGameInfo(gameInfo, getBridgeType()));
        }
    }
}
