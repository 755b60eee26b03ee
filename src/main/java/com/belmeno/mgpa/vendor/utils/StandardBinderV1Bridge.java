/*
 * Connects to a vendor binder service, sends game information to it and relays device information
 * back. checkVendorServer binds asynchronously. The bind callback calls isAvailable, which copies
 * the service's support state into the shared connector and sets available. It then registers a
 * BinderV1Callback for pushed events and forwards the strategy support string. Every query and
 * update first checks available and a support state of 0, and a RemoteException only leaves that
 * call without effect.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.RemoteException;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class StandardBinderV1Bridge extends VendorBridge {

    /**
     * Shared with the bind callback: every remote call reads service, and supportState must be 0
     * before any call reaches it.
     */
    public final VendorServiceConnector binderConnection = new VendorServiceConnector(1);

    /**
     * Set true only by isAvailable when the state is 0, and never cleared in this class, so
     * nothing is queried or sent until the bind callback has run.
     */
    public boolean available = false;

    @Override
    public final void checkVendorServer() {
        binderConnection.bind(AppUtil.getAppContext(), new VendorCallback() {
            @Override
            public void bindCallBack() {
                // isAvailable has to run first because it sets available, and getSystemData below
                // returns null without it.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    LogUtil.debug("standard binder v1, bind service success.");
                    phoneInfoListener.onConnectSuccess(StandardBinderV1Bridge.this);
                    // Registered so the service can push events such as thermal level back through
                    // phoneInfoListener; a RemoteException only skips the registration.
                    BinderV1Callback callback = new BinderV1Callback(StandardBinderV1Bridge.this);
                    if (binderConnection.supportState == 0) {
                        VendorService service = binderConnection.service;
                        if (service != null) {
                            try {
                                service.registerCallBack(callback);
                            } catch (RemoteException e) {
                            }
                        }
                    }
                    // Forwards the strategy string right after connecting; it is null if the
                    // remote call fails.
                    phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT,
                            getSystemData(VendorKey.STRATEGY_SUPPORT, ""));
                } else {
                    LogUtil.debug("standard binder v1, bind service failed.");
                }
                // Runs whether or not the service is usable, so the next bridge in the chain is
                // still checked.
                checkSuccessor();
            }
        });

        // Fires once, on the timer's own thread, after 1000 ms and hands over to the successor
        // even if the bind callback never arrives.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.debug("standard binder v1 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000L);
    }

    @Override
    public final String getSystemData(VendorKey vendorKey, String dataPath) {
        // Stays null when the bridge is unavailable, the state is not 0, the service is unbound or
        // the remote call throws.
        String result = null;
        if (available) {
            switch (vendorKey) {
                // The strategy query ignores dataPath; every other key is sent as its integer key
                // together with dataPath.
                case STRATEGY_SUPPORT:
                    if (binderConnection.supportState == 0) {
                        VendorService service = binderConnection.service;
                        if (service != null) {
                            try {
                                result = service.getSupportStrategy();
                            } catch (RemoteException e) {
                            }
                        }
                    }
                    break;
                default:
                    int key = vendorKey.getKey();
                    if (binderConnection.supportState == 0) {
                        VendorService service = binderConnection.service;
                        if (service != null) {
                            try {
                                result = service.getSystemData(key, dataPath);
                            } catch (RemoteException e) {
                            }
                        }
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public final void updateGameInfo(int key, String value) {
        if (available) {
            // buildGameInfo turns the pair into a JSON string tagged with this bridge type, which
            // then goes through the String overload and its checks.
            updateGameInfo(buildGameInfo(key, value, VendorBridgeType.STANDARD_BINDER_V1));
        }
    }

    @Override
    public final void updateGameInfo(String json) {
        // A length above 2 rules out null, empty and bare "{}" payloads, so no empty object is
        // sent over binder.
        if (available && json != null && json.length() > 2) {
            LogUtil.debug("binder v1 update game json: %s", json);
            if (binderConnection.supportState == 0) {
                VendorService service = binderConnection.service;
                if (service != null) {
                    try {
                        service.updateGameInfo(json);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    @Override
    public final void updateGameInfo(HashMap<Integer, String> gameKeyMaps) {
        if (available) {
            updateGameInfo(buildGameInfo(gameKeyMaps, VendorBridgeType.STANDARD_BINDER_V1));
        }
    }

    @Override
    public final VendorErrCode isAvailable() {
        VendorErrCode vendorErrCode;
        // refresh the support state from the bound service, -1 when not bound
        try {
            VendorService service = binderConnection.service;
            if (service != null) {
                binderConnection.supportState = service.getSupportState();
            } else {
                binderConnection.supportState = -1;
            }
        } catch (RemoteException e) {
        }
        // On RemoteException supportState keeps its earlier value, so the result reflects the last
        // successful read.
        int sdkState = binderConnection.supportState;
        // 0 is success and the only case that sets available, 1 is an auth failure, -1 means
        // unsupported or unbound, and any other value, for example 5, gives FAILED.
        if (sdkState == 0) {
            LogUtil.debug("standard binder v1 is support.");
            vendorErrCode = VendorErrCode.SUCCESS;
            available = true;
        } else if (sdkState == 1) {
            LogUtil.debug("standard binder v1 auth failed.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (sdkState == -1) {
            LogUtil.debug("standard binder v1 is not support.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("standard binder v1 sdk check failed.");
            vendorErrCode = VendorErrCode.FAILED;
        }
        return vendorErrCode;
    }

    @Override
    public final VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V1;
    }

    @Override
    public final boolean isSSPAvailable() {
        return true;
    }

    @Override
    public final void updateGameInfoToSSP(int key, String value) {
        updateGameInfo(key, value);
    }

    @Override
    public final void updateGameInfoToSSP(HashMap<Integer, String> gameKeyMaps) {
        updateGameInfo(gameKeyMaps);
    }

    @Override
    public final String getSSPHardwareData() {
        return "ERROR";
    }
}
