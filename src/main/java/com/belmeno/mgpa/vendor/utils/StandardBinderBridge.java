/*
 * Connects to the standard binder v2 vendor service, sends game information to it and relays
 * device information back. checkVendorServer binds asynchronously. When the bind callback runs,
 * isAvailable reads the service's support state into the shared connector and sets available. On
 * success it registers a StandardBinderCallbackV2 and forwards the strategy support string. All
 * queries and updates need available and a support state of 0, and RemoteException is swallowed so
 * a failed call just has no effect.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.RemoteException;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class StandardBinderBridge extends VendorBridge {

    /**
     * Shared with the bind callback: service is read by every remote call, and supportState must
     * be 0 before any call is made.
     */
    public final VendorServiceConnector binderConnection = new VendorServiceConnector(2);

    /**
     * Set true only when isAvailable sees state 0 and never reset here, so nothing is queried or
     * sent before the bind callback has run.
     */
    public boolean available = false;

    @Override
    public final void checkVendorServer() {
        binderConnection.bind(AppUtil.getAppContext(), new VendorCallback() {
            @Override
            public void bindCallBack() {
                LogUtil.debug("standard binder v2, register callback success.");
                // Only a SUCCESS result connects, registers the callback and reports the strategy;
                // any other result goes straight to the successor.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    phoneInfoListener.onConnectSuccess(StandardBinderBridge.this);
                    // Registered so that the service can push events back; a RemoteException only
                    // skips the registration.
                    StandardBinderCallbackV2 callback = new StandardBinderCallbackV2(StandardBinderBridge.this);
                    if (binderConnection.supportState == 0) {
                        VendorService service = binderConnection.service;
                        if (service != null) {
                            try {
                                service.registerCallBack(callback);
                            } catch (RemoteException e) {
                            }
                        }
                    }
                    // Forwarded right after connecting; the value is null if the remote strategy
                    // call fails.
                    phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT,
                            getSystemData(VendorKey.STRATEGY_SUPPORT, ""));
                }
                // Reached on both success and failure, so the chain always moves on to the next
                // bridge.
                checkSuccessor();
            }
        });

        // Fires once, after 1000 ms on the timer's own thread, and hands over to the successor
        // even if the bind callback never arrives.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.debug("standard binder v2 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000L);
    }

    @Override
    public final String getSystemData(VendorKey vendorKey, String dataPath) {
        // Null unless the bridge is available, the state is 0, the service is bound and the remote
        // call returns.
        String result = null;
        if (available) {
            switch (vendorKey) {
                // The strategy query ignores dataPath; other keys send their integer key together
                // with dataPath.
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
            // buildGameInfo produces a JSON string tagged STANDARD_BINDER_V2, which then goes
            // through the String overload and its length check.
            updateGameInfo(buildGameInfo(key, value, VendorBridgeType.STANDARD_BINDER_V2));
        }
    }

    @Override
    public final void updateGameInfo(String json) {
        // A length above 2 excludes null, empty and bare "{}" payloads.
        if (available && json != null && json.length() > 2) {
            LogUtil.debug("binder v2 update game json: %s", json);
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
            updateGameInfo(buildGameInfo(gameKeyMaps, VendorBridgeType.STANDARD_BINDER_V2));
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
        // If getSupportState threw, supportState still holds its previous value, so this maps the
        // last successful read.
        int sdkState = binderConnection.supportState;
        // 0 gives SUCCESS and is the only case that sets available, 1 is an auth failure, -1
        // covers unsupported or unbound, and any other value, for example 3, gives FAILED.
        if (sdkState == 0) {
            LogUtil.debug("standard binder v2 is support.");
            vendorErrCode = VendorErrCode.SUCCESS;
            available = true;
        } else if (sdkState == 1) {
            LogUtil.debug("standard binder v2 auth failed.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (sdkState == -1) {
            LogUtil.debug("standard binder v2 is not support.");
            vendorErrCode = VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("standard binder v2 sdk check failed.");
            vendorErrCode = VendorErrCode.FAILED;
        }
        return vendorErrCode;
    }

    @Override
    public final VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V2;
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
        // Always the fixed string "ERROR"; no hardware data is read from the service.
        return "ERROR";
    }
}
