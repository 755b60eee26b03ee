/*
 * Connects the game-information flow to a vendor service reached through a bound Android service,
 * then relays game updates to it and system queries from it. checkVendorServer starts the bind. On
 * success, the bind listener checks the version, sets available, registers a CosaCallback for
 * pushed messages, and reports the connection plus an initial strategy-support value; on either
 * outcome it moves to the next vendor via checkSuccessor. Every update and query is gated on
 * available and on bridgeHolder holding a bridge whose type isn't NONE, so calls made before a
 * successful bind are dropped or return null.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;
import android.util.Log;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;

import org.json.JSONObject;

public final class OppoCosaBridge extends VendorBridge {
    /**
     * Set true only by isAvailable when the service reports a version; nothing in this class
     * resets it.
     */
    public boolean available = false;

    /**
     * Passed to the bind listener in checkVendorServer. Every call reads its bridge and type
     * before touching the service, and a failed bind start sets type to NONE.
     */
    public final ServiceHolder bridgeHolder = new ServiceHolder();

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO_COSA;
    }

    @Override
    public void checkVendorServer() {
        ServiceHolder holder = this.bridgeHolder;
        Context appContext = AppUtil.getAppContext();
        ServiceListener listener = this.bindListener;
        Log.d("GameManager", "try to bind service cosa");
        CosaServiceBridge cosaServiceBridge = new CosaServiceBridge();
        // A false return marks the holder NONE and fails the listener at once, so the successor
        // chain still advances.
        if (!cosaServiceBridge.bindService(appContext, new CosaBindListener(holder, cosaServiceBridge, listener))) {
            Log.d("GameManager", "bind cosa service failed!");
            holder.type = ServiceType.NONE;
            listener.onBindFailed();
        }
    }

    @Override
    public void updateGameInfo(int eEvent, String content) {
        if (available) {
            updateGameInfo(buildGameInfo(eEvent, content, VendorBridgeType.OPPO_COSA));
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> hashMap) {
        if (available) {
            updateGameInfo(buildGameInfo(hashMap, VendorBridgeType.OPPO_COSA));
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // Requiring length over 2 skips null, empty and two-character strings such as "{}", which
        // carry no fields.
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
        // The SSP variants reuse the regular update path, so they share the same available gate.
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
        // Returns a fixed "ERROR" without contacting the service. The strategy-support value sent
        // after binding is taken from the service bridge instead.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String content) {
        if (available) {
            try {
                JSONObject object = new JSONObject();
                // The query is a one-field JSON object keyed by the VendorKey's string, e.g. key
                // "k" and content "v" give {"k":"v"}. The service's reply is returned as is, or
                // null.
                object.put(key.getKeyStr(), content);
                LogUtil.debug("oppo get system data: " + object.toString());
                String data = null;
                ServiceBridge serviceBridge = this.bridgeHolder.bridge;
                if (null != serviceBridge && this.bridgeHolder.type != ServiceType.NONE) {
                    data = serviceBridge.getSystemData(object.toString());
                } else {
                    Log.d("GameManager", "game service is not available");
                }
                return data;
            } catch (Throwable e) {
                LogUtil.error("oppo get system data exception!");
            }
        }
        return null;
    }

    /**
     * 注册回调
     */
    private void registerCallback() {
        // Runs right after availability is confirmed and before the connection is reported, so
        // pushed messages already have a receiver.
        LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
        CosaCallback cosaCallback = new CosaCallback(this);
        ServiceBridge serviceBridge = this.bridgeHolder.bridge;
        if (null != serviceBridge && this.bridgeHolder.type != ServiceType.NONE) {
            serviceBridge.setCallback(cosaCallback);
        } else {
            Log.d("GameManager", "game service is not available");
        }
    }

    /**
     * Both outcomes end in checkSuccessor, so the vendor chain proceeds whether or not this
     * service works.
     */
    public final ServiceListener bindListener = new ServiceListener() {
        @Override
        public void onBindSuccess() {
            // isAvailable both checks the version and sets available, so registerCallback and the
            // update paths only work after this call succeeds.
            VendorErrCode err = isAvailable();
            if (VendorErrCode.SUCCESS == err) {
                LogUtil.debug("bind cosa service success, service is available.");
                registerCallback();
                phoneInfoListener.onConnectSuccess(OppoCosaBridge.this);
                String strategySupport;
                ServiceBridge serviceBridge = bridgeHolder.bridge;
                if (null != serviceBridge && bridgeHolder.type != ServiceType.NONE) {
                    strategySupport = serviceBridge.getSSPHardwareData();
                } else {
                    Log.d("GameManager", "game service is not available");
                    strategySupport = null;
                }
                // Sent even when the value is null, so a successful check always produces one
                // strategy-support update.
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, strategySupport);
            } else {
                LogUtil.debug("cosa service is not available.");
            }
            // 检测下一个厂商服务
            checkSuccessor();
        }

        @Override
        public void onBindFailed() {
            LogUtil.debug("bind cosa service failed, service is not available.");
            // 检测下一个厂商服务
            checkSuccessor();
        }
    };
}
