/*
 * Connects to a standard binder service through a BinderV1Client constructed with the argument 2,
 * and relays its events and data queries to the shared listener. checkVendorServer binds
 * asynchronously. On the bind callback, isAvailable decides whether the bridge reports the
 * connection, registers the event callback and publishes the strategy-support value. The available
 * flag set by isAvailable guards getSystemData and the game-info updates. A one-second timer
 * independently calls checkSuccessor, as does the bind callback itself. Besides the common thermal
 * and battery events, this bridge also forwards "bss_list" and "sta_status".
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.binder.BindCallback;
import com.belmeno.mgpa.vendor.binder.BinderV1Client;
import com.belmeno.mgpa.vendor.binder.BinderV1Events;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Vendor bridge over the standard binder protocol v2.
 */
public class StandardBinderV2Bridge extends AbstractVendorBridge {

    /**
     * Set to true only by isAvailable when the client reports state 0; no code here clears it.
     */
    private boolean available = false;
    /**
     * Single client instance used for binding, the support check, queries, the event callback and
     * game-info updates.
     */
    private final BinderV1Client binderManager = new BinderV1Client(2);

    /**
     * Called only after isAvailable succeeds, so the event callback is never installed on a client
     * that failed the check.
     */
    private void registerCallback() {
        binderManager.setCallback(new BinderV1Events.StandardCallback() {
            @Override
            public void systemCallBack(final String CallbackType, String CallbackValue) {
                handleCallback(CallbackType, CallbackValue);
            }
        });
    }

    /**
     * Translates event names into listener keys. "thermal" and "low_battery" follow the common
     * mapping, the latter always sending "1". "input" and "display" are only logged, and unknown
     * types are forwarded under their raw name.
     */
    public void handleCallback(final String CallbackType, String CallbackValue) {
        try {
            // String.valueOf keeps a null value printable in the log.
            LogUtil.debug("standard binder v2: callback type: %s, value: %s ", CallbackType, String.valueOf(CallbackValue));
            // A null type throws NullPointerException here, and the catch turns it into a debug
            // log.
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

                // The value is passed through unchanged under AVAILABLE_BSS_LIST; "sta_status"
                // below is handled the same way under STA_STATUS.
                case "bss_list" :
                    listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, CallbackValue);
                    break;

                case "sta_status" :
                    listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, CallbackValue);
                    break;

                default :
                    listener.onUpdatePhoneInfo(CallbackType, CallbackValue);
                    break;
            }
        } catch (Exception ignored) {
            LogUtil.debug("standard binder v2 callback exception.");
        }
    }

    @Override
    public void checkVendorServer() {
        binderManager.bind(AppUtil.getAppContext(), new BindCallback() {
            @Override
            public void bindCallBack() {
                // Logged before availability is known, so it also appears when the check then
                // fails.
                LogUtil.debug("standard binder v2, register callback success.");
                // Any result other than SUCCESS skips the connect notification, the callback and
                // the strategy push, and leaves available false.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    listener.onConnectSuccess(StandardBinderV2Bridge.this);

                    // register system event callback
                    registerCallback();

                    // read strategy support
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, binderManager.getSupportStrategy());
                }
                // Reached on every bind callback, whatever the check returned.
                checkSuccessor();
            }
        });

        // Not cancelled by the bind callback: after 1000 ms it calls checkSuccessor even if
        // binding has already finished.
        Timer start_timer = new Timer();
        TimerTask start_task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling from within the task stops the timer thread after this one execution.
                start_timer.cancel();
                LogUtil.debug("standard binder v2 bind timeout, is not available.");
                checkSuccessor();
            }
        };
        start_timer.schedule(start_task, 1000);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V2;
    }

    @Override
    public String getSSPHardwareData() {
        // Fixed marker: this bridge returns no SSP hardware data.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String extend) {
        // Null until available is true; STRATEGY_SUPPORT uses getSupportStrategy, and every other
        // key is queried by its key value with extend.
        if (available) {
            switch (key) {
                case STRATEGY_SUPPORT:
                    return binderManager.getSupportStrategy();
                default:
                    return binderManager.getSystemData(key.getKey(), extend);
            }
        }
        return null;
    }

    @Override
    public VendorErrCode isAvailable() {
        // 0 means supported, 1 auth failure and -1 not supported; any other state falls through to
        // FAILED.
        int state = binderManager.getSupportState();
        if (state == 0) {
            LogUtil.debug("standard binder v2 is support.");
            available = true;
            return VendorErrCode.SUCCESS;
        } else if (state == 1) {
            LogUtil.debug("standard binder v2 auth failed.");
            return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (state == -1) {
            LogUtil.debug("standard binder v2 is not support.");
            return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("standard binder v2 sdk check failed.");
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
            // Builds the payload tagged STANDARD_BINDER_V2 and sends it through the string
            // overload.
            updateGameInfo(buildGameInfo(gameState, extend, getBridgeType()));
        }
    }

    @Override
    public void updateGameInfo(String info) {
        // Requires a length greater than 2, so "{}" and "[]" are never sent to the client.
        if (available && info != null && info.length() > 2) {
            LogUtil.debug("binder v2 update game json: %s", info);
            binderManager.updateGameInfo(info);
        }
    }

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
