/*
 * Bridges to a system service through BinderV1Client and acts as the vendor bridge of type
 * STANDARD_BINDER_V1. checkVendorServer starts an asynchronous bind together with a one-second
 * timer. When the bind completes, isAvailable maps the client's checkSupport code to an error code
 * and sets supported; after that the connection, the event callback and the phone info are
 * reported. Both the bind callback and the timer call checkSuccessor. Typed service events reach
 * handleCallback, which turns event type names into VendorKey updates, while updateGameInfo and
 * getSystemData are gated by supported.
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

public class StandardBinderV1Bridge extends AbstractVendorBridge {

    private final BinderV1Client binderClient = new BinderV1Client(1);
    /**
     * Set true only when checkSupport returns 0; gates all updates and getSystemData.
     */
    private boolean supported = false;

    private void registerCallback() {
        binderClient.setCallback(new BinderV1Events.StandardCallback() {
            @Override
            public void systemCallBack(String type, String jsonValue) {
                handleCallback(type, jsonValue);
            }
        });
    }

    /**
     * Maps each event type to a listener update: thermal, sta_status and bss_list forward the
     * value as is, while input and display are only logged.
     */
    public void handleCallback(String type, String jsonValue) {
        try {
            LogUtil.debug("standard binder v1: callback type: %s, value: %s ", type, String.valueOf(jsonValue));
            switch (type) {
                case "thermal":
                    listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, jsonValue);
                    break;
                case "low_battery":
                    // The low_battery payload is ignored; FREQUENCY_SIGNAL always receives "1".
                    listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                case "input":
                    LogUtil.debug("input: %s", jsonValue);
                    break;
                case "display":
                    LogUtil.debug("display: %s", jsonValue);
                    break;
                case "sta_status":
                    listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, jsonValue);
                    break;
                case "bss_list":
                    listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, jsonValue);
                    break;
                default:
                    // Unknown type names are forwarded under their raw string, like the fallback
                    // loop in the JSON-based bridges.
                    listener.onUpdatePhoneInfo(type, jsonValue);
                    break;
            }
        } catch (Exception e) {
            // A null type makes the string switch throw NullPointerException, which is caught here
            // and drops the event.
            LogUtil.debug("standard binder v1 callback exception.");
        }
    }

    @Override
    public void checkVendorServer() {
        binderClient.bindService(AppUtil.getAppContext(), new BindCallback() {
            @Override
            public void bindCallBack() {
                // isAvailable runs here because it sets supported; a nonzero check result leaves
                // the bridge bound but unused.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    LogUtil.debug("standard binder v1, bind service success.");

                    listener.onConnectSuccess(StandardBinderV1Bridge.this);
                    registerCallback();
                    // Phone info is read synchronously and reported under STRATEGY_SUPPORT.
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, binderClient.getPhoneInfo());
                } else {
                    LogUtil.debug("standard binder v1, bind service failed.");
                }
                checkSuccessor();
            }
        });
        // The timer fires once after 1000 ms and calls checkSuccessor whether or not bindCallBack
        // has run; nothing in this class cancels it.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() { //bind service timeout
            @Override
            public void run() {
                LogUtil.debug("standard binder v1 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000L);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V1;
    }

    @Override
    public boolean isSSPAvailable() {
        return true;
    }

    @Override
    public VendorErrCode isAvailable() {
        // Code 0 means supported, 1 means auth failure and -1 means not supported; any other
        // value, for example 2, maps to FAILED and leaves supported false.
        int checkRet = binderClient.checkSupport();
        if (checkRet == 0) {
            LogUtil.debug("standard binder v1 is support.");
            supported = true;
            return VendorErrCode.SUCCESS;
        } else if (checkRet == 1) {
            LogUtil.debug("standard binder v1 auth failed.");
            return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (checkRet == -1) {
            LogUtil.debug("standard binder v1 is not support.");
            return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("standard binder v1 sdk check failed.");
            return VendorErrCode.FAILED;
        }
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (supported) {
            updateGameInfo(toJson(key, value, getBridgeType()));
        }
    }

    @Override
    public void updateGameInfo(String gameConfig) {
        // Null and strings of two characters or fewer, such as "{}", are not sent.
        if (supported && gameConfig != null && gameConfig.length() > 2) {
            LogUtil.debug("binder v1 update game json: %s", gameConfig);
            binderClient.updateGame(gameConfig);
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> gameConfig) {
        if (supported) {
            updateGameInfo(toJson(gameConfig, getBridgeType()));
        }
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
        updateGameInfo(key, value);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> gameConfig) {
        updateGameInfo(gameConfig);
    }

    @Override
    public String getSystemData(VendorKey vendorId, String param) {
        if (supported) {
            // the key with ordinal 5 is answered by the phone info query
            switch (vendorId.ordinal()) {
                case 5:
                    return binderClient.getPhoneInfo();
                default:
                    // Every other key passes its numeric key and param to getValue, and the
                    // client's reply is returned as is.
                    return binderClient.getValue(vendorId.getKey(), param);
            }
        }
        return null;
    }

    @Override
    public String getSSPHardwareData() {
        // A fixed marker string; this bridge supplies no SSP hardware data.
        return "ERROR";
    }

}
