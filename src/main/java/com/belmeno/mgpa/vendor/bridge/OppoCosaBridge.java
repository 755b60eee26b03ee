/*
 * Connects to the vendor's cosa service through CosaSdkClient, sends game state to it and relays
 * device data back to the shared listener. checkVendorServer starts the bind. The anonymous
 * ServiceBindListener then checks availability, registers the result callback, and reports the
 * connection and the initial phone info. Both bind outcomes end in checkSuccessor. The available
 * flag, set true only by isAvailable when queryStatus returns non-null, gates every update and
 * query. Asynchronous results arrive as JSON in handleCallbackJson and are routed to listener by
 * key.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.oppo.CosaSdkClient;
import com.belmeno.mgpa.vendor.oppo.OppoService;
import com.belmeno.mgpa.vendor.oppo.ResultCallback;
import com.belmeno.mgpa.vendor.oppo.ServiceBindListener;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class OppoCosaBridge extends AbstractVendorBridge {

    /**
     * Set to true by isAvailable and never cleared in this class; all three updateGameInfo
     * overloads and getSystemData do nothing while it is false.
     */
    private boolean available = false;
    private final CosaSdkClient cosaSdk = new CosaSdkClient();
    /**
     * Receives the outcome of the asynchronous bind started in checkVendorServer; failure and
     * success alike finish by calling checkSuccessor.
     */
    private final ServiceBindListener serviceListener = new ServiceBindListener() {
        @Override
        public void onBindFailed() {
            LogUtil.debug("bind cosa service failed, service is not available.");
            checkSuccessor();
        }

        @Override
        public void onBindSuccess(OppoService oppoService) {
            // The status is checked here, not only the bind result, because isAvailable is what
            // sets available; a null status leaves the bridge silent even though the bind
            // succeeded.
            if (VendorErrCode.SUCCESS == isAvailable()) {
                LogUtil.debug("bind cosa service success, service is available.");
                // The callback is registered before the connection is announced, following the
                // timing the log in registerCallback calls for.
                registerCallback();
                listener.onConnectSuccess(OppoCosaBridge.this);
                // Phone info is read synchronously and reported under STRATEGY_SUPPORT, the same
                // key handleCallbackJson uses when a callback carries IsSupport.
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, cosaSdk.queryPhoneInfo());
            } else {
                LogUtil.debug("cosa service is not available.");
            }

            checkSuccessor();
        }
    };

    private void registerCallback() {
        LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
        // Every JSON string the SDK reports is passed unchanged to handleCallbackJson.
        cosaSdk.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(String json) {
                handleCallbackJson(json);
            }
        });
    }

    @Override
    public void checkVendorServer() {
        cosaSdk.bindCosaService(AppUtil.getAppContext(), serviceListener);
    }

    @Override
    public boolean isSSPAvailable() {
        return true;
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO_COSA;
    }

    @Override
    public VendorErrCode isAvailable() {
        // A null status is the only sign of missing SDK support; any non-null status counts as
        // supported.
        if (cosaSdk.queryStatus() == null) {
            return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        available = true;
        return VendorErrCode.SUCCESS;
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (available) {
            // The pair is turned into JSON by the inherited toJson, tagged with this bridge type,
            // and then goes through the String overload so the length check applies.
            updateGameInfo(toJson(key, value, getBridgeType()));
        }
    }

    @Override
    public void updateGameInfo(String gameConfig) {
        // For example "{}" has length 2 and is dropped, and null is rejected before its length is
        // read.
        if (available && gameConfig != null && gameConfig.length() > 2) { //not empty json string
            LogUtil.debug("oppo update game json: %s", gameConfig);
            cosaSdk.sendGameInfo(gameConfig);
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> gameMap) {
        if (available) {
            updateGameInfo(toJson(gameMap, getBridgeType()));
        }
    }

    /**
     * The SSP variants take the normal update path, which matches isSSPAvailable returning true
     * unconditionally.
     */
    @Override
    public void updateGameInfoToSSP(int key, String value) {
        updateGameInfo(key, value);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> gameMap) {
        updateGameInfo(gameMap);
    }

    @Override
    public String getSystemData(VendorKey vendorId, String param) {
        // Builds a one-entry request of the form {keyStr: param} and returns the SDK's reply
        // string; the result is null when the bridge is unavailable or when building or sending
        // throws.
        if (available) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(vendorId.getKeyStr(), param);
                LogUtil.debug("oppo get system data: " + jsonObject.toString());
                return cosaSdk.sendJson(jsonObject.toString());
            } catch (Throwable t) {
                LogUtil.error("oppo get system data exception!");
            }
        }
        return null;
    }

    @Override
    public String getSSPHardwareData() {
        // A fixed marker string; this bridge supplies no SSP hardware data.
        return "ERROR";
    }

    /**
     * The checks run in order and the first match wins, so a payload holding both IsSupport and
     * cpuLevel is reported only under STRATEGY_SUPPORT.
     */
    public void handleCallbackJson(String json) {
        try {
            LogUtil.debug("oppo callback content: %s", json);
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("IsSupport")) {
                // Unlike the other branches, this one passes on the whole raw JSON, not a single
                // field.
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, json);
            } else if (jsonObject.has("cpuLevel")) {
                String tempTmp = jsonObject.getString("cpuLevel");
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, tempTmp);
            } else if (jsonObject.has(VendorKey.STA_STATUS.getKeyStr())) {
                String rst = jsonObject.getString(VendorKey.STA_STATUS.getKeyStr());
                listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, rst);
            } else if (jsonObject.has(VendorKey.AVAILABLE_BSS_LIST.getKeyStr())) {
                String rst = jsonObject.getString(VendorKey.AVAILABLE_BSS_LIST.getKeyStr());
                listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, rst);
            } else { //find all item in json
                // In the fallback, each key is mapped through VendorKey.getVendorKey, and keys it
                // does not recognize reach listener under their raw string name.
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    VendorKey vendorKey = VendorKey.getVendorKey(key);
                    if (vendorKey != VendorKey.UNKNOWN) {
                        listener.onUpdatePhoneInfo(vendorKey, jsonObject.getString(key));
                    } else {
                        listener.onUpdatePhoneInfo(key, jsonObject.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON drops the whole callback; a failure partway through the fallback loop
            // stops it, and keys already dispatched stay dispatched.
            LogUtil.debug("oppo callback content parse json exception.");
        }
    }

}
