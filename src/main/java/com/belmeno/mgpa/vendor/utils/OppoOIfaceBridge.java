/*
 * Connects to a vendor system service looked up by name through the non-public ServiceManager API,
 * rather than a bound service, and relays game updates and system queries to it. checkVendorServer
 * finds the binder, wraps it in an OIfaceService proxy, registers an empty callback and calls
 * connect. Success or failure is then signalled through OIfaceBindListener, built around this
 * class's bindListener. On success, isAvailable sets available, an OppoOIfaceCallback is
 * registered for pushed messages, and the connection plus an initial strategy-support value are
 * reported; both outcomes call checkSuccessor. All update and query paths require available and a
 * non-NONE bridge in bridgeHolder.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public final class OppoOIfaceBridge extends VendorBridge {
    /**
     * Becomes true only in isAvailable. Until then every update is a no-op and every query returns
     * null.
     */
    public boolean available = false;

    public final ServiceHolder bridgeHolder = new ServiceHolder();

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO;
    }

    @Override
    public void checkVendorServer() {
        ServiceHolder holder = this.bridgeHolder;
        Context appContext = AppUtil.getAppContext();
        ServiceListener listener = this.bindListener;
        Log.d("GameManager", "try to bind service oiface");
        OIfaceServiceBridge oIfaceServiceBridge = new OIfaceServiceBridge();
        OIfaceBindListener oIfaceBindListener = new OIfaceBindListener(holder, oIfaceServiceBridge, listener);
        // With no context the bind fails at once. The final log line still runs, because only the
        // connected path returns early.
        if (null == appContext) {
            Log.e("OIfaceService", "context is null.");
            oIfaceBindListener.onBindFailed();
        } else {
            // The bridge's own listener slot is used to report the result below, so it must be set
            // before either outcome is signalled.
            oIfaceServiceBridge.serviceListener = oIfaceBindListener;
            OIfaceService service = null;
            boolean connected = false;
            try {
                // android.os.ServiceManager is not public API, so checkService is reached by
                // reflection. It returns null when no service named "oiface" is registered.
                Method method = Class.forName("android.os.ServiceManager").getDeclaredMethod("checkService", String.class);
                method.setAccessible(true);
                IBinder remote = (IBinder) method.invoke(null, "oiface");
                if (null != remote) {
                    // queryLocalInterface returns the object itself only when the service lives in
                    // this process; otherwise a Stub.Proxy wraps the remote binder for IPC.
                    IInterface localInterface = remote.queryLocalInterface("com.oppo.oiface.IOIfaceService");
                    if (localInterface instanceof OIfaceService) {
                        service = (OIfaceService) localInterface;
                    } else {
                        service = new OIfaceService.Stub.Proxy(remote);
                    }
                }
                // Assigned even when null, so a missing service leaves the bridge's service null
                // and every later call on it returns early.
                oIfaceServiceBridge.service = service;
            } catch (Exception e) {
                Log.e("OIfaceService", "can't find oiface service");
            }
            if (null != service) {
                try {
                    // registerCallback comes before connect, and connected becomes true only if
                    // both calls finish without throwing. A dead remote also clears the stored
                    // service.
                    service.registerCallback(oIfaceServiceBridge.noopCallback);
                    oIfaceServiceBridge.service.connect();
                    connected = true;
                } catch (DeadObjectException e) {
                    Log.d("OIfaceService", "game service current package err: " + e);
                    oIfaceServiceBridge.service = null;
                } catch (Throwable t) {
                    Log.d("OIfaceService", "current package error" + t);
                }
            }
            // Exactly one of onBindSuccess or onBindFailed is signalled on this path.
            if (connected) {
                oIfaceServiceBridge.serviceListener.onBindSuccess();
                return;
            }
            oIfaceServiceBridge.serviceListener.onBindFailed();
        }
        // Reached after onBindFailed on both failure paths; the success path returns before it.
        Log.d("GameManager", "bind oiface service failed!");
    }

    @Override
    public void updateGameInfo(int eEvent, String content) {
        if (available) {
            updateGameInfo(buildGameInfo(eEvent, content, VendorBridgeType.OPPO));
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> hashMap) {
        if (available) {
            updateGameInfo(buildGameInfo(hashMap, VendorBridgeType.OPPO));
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // The length check drops null, empty and two-character strings such as "{}" before
        // anything is sent.
        if (available && null != json && json.length() > 2) {
            LogUtil.debug("oppo update game json: %s", json);
            ServiceBridge serviceBridge = this.bridgeHolder.bridge;
            if (null != serviceBridge && this.bridgeHolder.type != ServiceType.NONE) {
                serviceBridge.updateGameInfo(json);
            } else {
                Log.d("GameManager", "game service is not available");
            }
        }
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> hashMap) {
        // SSP updates go through the same gated path as regular updates.
        this.updateGameInfo(hashMap);
    }

    @Override
    public void updateGameInfoToSSP(int eEvent, String content) {
        this.updateGameInfo(eEvent, content);
    }

    @Override
    public VendorErrCode isAvailable() {
        String version;
        ServiceBridge serviceBridge = this.bridgeHolder.bridge;
        if (null != serviceBridge && this.bridgeHolder.type != ServiceType.NONE) {
            version = serviceBridge.getVersion();
        } else {
            Log.d("GameManager", "game service is not available");
            version = null;
        }
        if (null == version) {
            return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        } else {
            available = true;
            return VendorErrCode.SUCCESS;
        }
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    @Override
    public boolean isSSPAvailable() {
        // Reports SSP as available unconditionally, even before any bind.
        return true;
    }

    @Override
    public String getSystemData(VendorKey key, String content) {
        if (available) {
            // Keys whose numeric id is at or above SUPPORT_DUAL_WIFI's get null before any JSON is
            // built, so only lower-numbered keys reach the service.
            if (key.getKey() >= VendorKey.SUPPORT_DUAL_WIFI.getKey()) {
                LogUtil.debug("oppo oiface maybe don't support this func, key: " + key.getKey());
                return null;
            }

            try {
                JSONObject object = new JSONObject();
                // The request is a single-field JSON object, e.g. key string "k" and content "v"
                // give {"k":"v"}. The service's reply is returned unchanged, or null.
                object.put(key.getKeyStr(), content);
                String data = null;
                ServiceBridge serviceBridge = this.bridgeHolder.bridge;
                if (null != serviceBridge && this.bridgeHolder.type != ServiceType.NONE) {
                    data = serviceBridge.getSystemData(object.toString());
                } else {
                    Log.d("GameManager", "game service is not available");
                }
                return data;
            } catch (Throwable e) {
                LogUtil.debug("oppo get system data exception!");
            }
        }
        return null;
    }

    /**
     * 注册回调
     */
    private void registerCallback() {
        // Needs bridgeHolder to hold a usable bridge. Without one it only logs, and pushed
        // messages have no receiver.
        LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
        OppoOIfaceCallback oIfaceCallback = new OppoOIfaceCallback(this);
        ServiceBridge serviceBridge = this.bridgeHolder.bridge;
        if (null != serviceBridge && this.bridgeHolder.type != ServiceType.NONE) {
            serviceBridge.setCallback(oIfaceCallback);
        } else {
            Log.d("GameManager", "game service is not available");
        }
    }

    /**
     * Both outcomes end in checkSuccessor, so the chain of vendor checks continues whether or not
     * this service works.
     */
    public final ServiceListener bindListener = new ServiceListener() {
        @Override
        public void onBindSuccess() {
            // isAvailable sets available as a side effect, so registering the callback and
            // reporting the connection depend on this check succeeding.
            VendorErrCode err = isAvailable();
            if (VendorErrCode.SUCCESS == err) {
                LogUtil.debug("oppo bind oiface service success, sdk is available.");
                registerCallback();
                phoneInfoListener.onConnectSuccess(OppoOIfaceBridge.this);
                String strategySupport;
                ServiceBridge serviceBridge = bridgeHolder.bridge;
                if (null != serviceBridge && bridgeHolder.type != ServiceType.NONE) {
                    strategySupport = serviceBridge.getSSPHardwareData();
                } else {
                    Log.d("GameManager", "game service is not available");
                    strategySupport = null;
                }
                // Sent even when the value is null, so a successful bind always yields one
                // strategy-support update.
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, strategySupport);
            } else {
                LogUtil.debug("oppo sdk is not available.");
            }
            // 检测下一个厂商服务
            checkSuccessor();
        }

        @Override
        public void onBindFailed() {
            // Failure neither sets available nor registers a callback, so every update and query
            // on this bridge stays a no-op.
            LogUtil.debug("oppo bind service failed, sdk is not available.");
            // 检测下一个厂商服务
            checkSuccessor();
        }
    };
}
