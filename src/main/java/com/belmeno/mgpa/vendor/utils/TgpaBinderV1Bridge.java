/*
 * Connects to the version 1 vendor server through TGPAManager and exposes it as a VendorBridge.
 * checkVendorServer starts an asynchronous bind. Its callback runs isAvailable, which sets the
 * available flag that gates every later query and update. On success it notifies the listener,
 * registers a TgpaCallbackV1 for pushes and publishes the strategy list. The bind callback and a
 * one-second timer both call checkSuccessor. Every update overload ends in updateGameInfo(String),
 * after buildGameInfo turns ids and values into JSON.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendorsdk.v1_0.ServerBindCallback;
import com.belmeno.mgpa.vendorsdk.v1_0.TGPAManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class TgpaBinderV1Bridge extends VendorBridge {
    public final TGPAManager manager = new TGPAManager();
    /**
     * Set to true only in isAvailable when the support state is 0, and never set back to false, so
     * it stays true even if a later check fails.
     */
    public boolean available = false;

    @Override
    public void checkVendorServer() {
        manager.bind(AppUtil.getAppContext(), new ServerBindCallback() {
            @Override
            public void bindCallBack() {
                if (isAvailable() == VendorErrCode.SUCCESS) { // check接口成功的情况下连接注册成功即算成功
                    LogUtil.debug("binder protocol v1, bind service success.");
                    listener.onConnectSuccess(TgpaBinderV1Bridge.this);
                    manager.registerGameCallback(new TgpaCallbackV1(TgpaBinderV1Bridge.this));
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, manager.getSupportStrategy());
                } else {
                    LogUtil.debug("binder protocol v1, bind service failed.");
                }
                checkSuccessor();
            }
        });
        // Fires 1000 ms after the bind request and calls checkSuccessor whether or not
        // bindCallBack has already run. It cancels its own Timer first, so the timer thread ends
        // after this task.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                LogUtil.debug("binder protocol v1 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.TGPABINDER_COMMON;
    }

    @Override
    public String getSystemData(VendorKey key, String version) {
        // Before a successful isAvailable check, this returns null for every key.
        if (available) {
            switch (key) {
                case STRATEGY_SUPPORT:
                    return manager.getSupportStrategy();
                default:
                    return manager.getSystemData(key.getKey(), version);
            }
        }
        return null;
    }

    @Override
    public boolean isSSPAvailable() {
        return true;
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    @Override
    public void updateGameInfo(String json) {
        // The length check skips null, the empty string and an empty object such as "{}", whose
        // length is 2.
        if (available && json != null && json.length() > 2) {
            LogUtil.debug("binder v1 update game json: %s", json);
            manager.updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfoToSSP(int paramId, String value) {
        updateGameInfo(paramId, value);
    }

    @Override
    public void updateGameInfo(int paramId, String value) {
        if (available) {
            String json = buildGameInfo(paramId, value, VendorBridgeType.TGPABINDER_COMMON);
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> params) {
        updateGameInfo(params);
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> params) {
        if (available) {
            String json = buildGameInfo(params, VendorBridgeType.TGPABINDER_COMMON);
            updateGameInfo(json);
        }
    }

    @Override
    public VendorErrCode isAvailable() {
        // Maps the manager's support state as the logs name it: 0 is supported, 1 is an
        // authentication failure, -1 is unsupported, and any other value is a generic failure.
        int state = manager.getSupportState();
        if (state == 0) {
            LogUtil.debug("binder protocol v1 is support.");
            available = true;
            return VendorErrCode.SUCCESS;
        } else if (state == 1) {
            LogUtil.debug("binder protocol v1 auth failed.");
            return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (state == -1) {
            LogUtil.debug("binder protocol v1 is not support.");
            return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("binder protocol v1 sdk check failed.");
            return VendorErrCode.FAILED;
        }
    }
}
