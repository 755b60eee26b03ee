/*
 * Connects to a performance service through the TurboManager singleton, gated by a permission code
 * read from ConfigUtil, and relays its callbacks and value queries to the shared listener.
 * checkVendorServer runs synchronously. isAvailable checks the permission code, and on SUCCESS the
 * bridge reports the connection, registers a TurboCallback and publishes the strategy-support
 * value. It then calls checkSuccessor in every case. Callback payloads are filtered by type and
 * parsed as JSON in handleVivoJson. Each payload is either forwarded whole as strategy support or
 * split key by key through dispatchKey. The available flag set by isAvailable guards queries and
 * game-info updates.
 */
package com.belmeno.mgpa.vendor.bridge;

import android.os.Bundle;
import android.text.TextUtils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.turbo.PerfFeatureKey;
import com.belmeno.mgpa.vendor.turbo.TurboCallback;
import com.belmeno.mgpa.vendor.turbo.TurboManager;
import com.belmeno.mgpa.vendor.utils.ConfigUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Vendor bridge over a binder service that requires a permission code.
 */
public class VivoBinderBridge extends AbstractVendorBridge {
    /**
     * Set to true only after the permission check passes; nothing in this class resets it.
     */
    private boolean available = false;

    /**
     * Resolves the name through PerfFeatureKey.fromName and maps five features onto listener keys:
     * TEMPERATURE goes to DEVICE_TEMP and THERMAL_LEVEL to TEMPERATURE_LEVEL, while the others
     * keep matching names.
     */
    private void dispatchKey(String key, String value){

        PerfFeatureKey featureKey = PerfFeatureKey.fromName(key);
        switch (featureKey){
            case TEMPERATURE:
                this.listener.onUpdatePhoneInfo(VendorKey.DEVICE_TEMP, value);
                break;
            case THERMAL_LEVEL:
                this.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                break;
            case UNIQUE_ID:
                this.listener.onUpdatePhoneInfo(VendorKey.UNIQUE_ID, value);
                break;
            case SuperResolution:
                this.listener.onUpdatePhoneInfo(VendorKey.SuperResolution, value);
                break;
            case FrameInterpolation:
                this.listener.onUpdatePhoneInfo(VendorKey.FrameInterpolation, value);
                break;
            default:
                // Unrecognised features are forwarded under the original key string, with the
                // value unchanged.
                this.listener.onUpdatePhoneInfo(key, value);

        }

    }

    /**
     * Returns null when the bridge is not available, because getSystemData checks the flag first.
     */
    public String getStrategySupport(){
        return this.getSystemData(VendorKey.STRATEGY_SUPPORT, "");
    }

    /**
     * Example: a payload such as {"SupportFunc":...} is forwarded whole as STRATEGY_SUPPORT. A
     * payload without any of the three marker keys is split so that each key reaches dispatchKey
     * separately.
     */
    public void handleVivoJson(String CallbackValue) {
        try {
            LogUtil.debug("vivo binder type: %s, receive content: %s", getBridgeType().getName(), CallbackValue);
            // Invalid JSON throws here, and the catch at the end turns it into a single debug log
            // with nothing forwarded.
            JSONObject start_json = new JSONObject(CallbackValue);
            // The presence of any one marker key is enough; the raw string, not the parsed object,
            // is passed on.
            if (start_json.has("IsSupport") || start_json.has("SupportFunc") || start_json.has(VendorKey.STRATEGY_SUPPORT.getKeyStr())) {
                this.listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, CallbackValue);
            } else {
                Iterator<String> start_it = start_json.keys();
                String keyValue;
                // If reading one key throws, the loop stops, but keys already dispatched have
                // reached the listener.
                while(start_it.hasNext()) {
                    keyValue = (String)start_it.next();
                    dispatchKey(keyValue, start_json.getString(keyValue));
                }
            }
        } catch (Exception ignored) {
            LogUtil.debug("vivo binder content parse json exception.");
        }
    }

    protected void registerVivoCallback() {
        int registerType;
        // The register type comes from config as text; a null or non-numeric value makes parsing
        // throw, and the default 2 is used.
        try {
            String vivoGameFlags = ConfigUtil.getVivoGameFlags();
            registerType = Integer.parseInt(vivoGameFlags);
        } catch (Exception ignored) {
            registerType = 2;
        }

        TurboCallback cb = new TurboCallback() {

            @Override
            public void onResult(int type, Bundle bundle) {

                String callbackValue;
                // Only types 2, 32 and 16 are handled, each reading the "value" entry; a null or
                // empty value ends the callback without dispatch.
                if (type == 2) {
                    callbackValue = bundle.getString("value");
                    if (TextUtils.isEmpty(callbackValue)) {
                        return;
                    }
                } else if (type == 32) {
                    callbackValue = bundle.getString("value");
                    if (TextUtils.isEmpty(callbackValue)) {
                        return;
                    }
                } else if (type == 16) {
                    callbackValue = bundle.getString("value");
                    if (TextUtils.isEmpty(callbackValue)) {
                        return;
                    }
                } else {
                    // Any other callback type is ignored.
                    return;
                }

                handleVivoJson(callbackValue);
            }
        };
        // The callback is registered on the shared TurboManager instance with the resolved
        // register type.
        TurboManager.getInstance().registerCallback(cb, registerType);
    }

    @Override
    public void checkVendorServer() {
        // Availability is checked immediately rather than after an asynchronous bind, so this
        // method finishes its work before returning.
        VendorErrCode errCode = isAvailable();
        if (errCode == VendorErrCode.SUCCESS) {
            LogUtil.debug("vivo binder is available.");
            this.listener.onConnectSuccess(this);

            // register system event callback
            registerVivoCallback();

            // read strategy support
            this.listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, getStrategySupport());
        } else {
            // The error code's string form tells a missing permission code apart from a rejected
            // one.
            LogUtil.debug("vivo binder is not available. err: " + errCode.getStringCode());
        }
        // Always called, after success or failure.
        checkSuccessor();
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_BINDER;
    }

    @Override
    public String getSSPHardwareData() {
        // Constant marker: no SSP hardware data from this bridge.
        return "ERROR";
    }

    @Override
    public String getSystemData(VendorKey key, String extend) {
        // Returns null until the permission check has succeeded.
        if (!available) {
            return null;
        }
        switch (key) {
            case DEVICE_TEMP:
                return TurboManager.getInstance().queryValue(PerfFeatureKey.TEMPERATURE.getCode());
            // FREQUENCY_LEVEL is answered by the THERMAL_LEVEL feature code; the fixed-code keys
            // above and below ignore extend.
            case FREQUENCY_LEVEL:
                return TurboManager.getInstance().queryValue(PerfFeatureKey.THERMAL_LEVEL.getCode());
            case UNIQUE_ID:
                return TurboManager.getInstance().queryValue(PerfFeatureKey.UNIQUE_ID.getCode());
            case STRATEGY_SUPPORT:
                return TurboManager.getInstance().queryValue(PerfFeatureKey.STRATEGY_SUPPORT.getCode());
            case SCENE_SUPPORT:
                return TurboManager.getInstance().queryValue(PerfFeatureKey.SCENE_SUPPORT.getCode());
            // FrameInterpolation and SuperResolution pass extend along as a query parameter.
            case FrameInterpolation:
                return TurboManager.getInstance().queryValueWithParam(PerfFeatureKey.FrameInterpolation.getCode(), extend);
            case SuperResolution:
                return TurboManager.getInstance().queryValueWithParam(PerfFeatureKey.SuperResolution.getCode(), extend);
            default:
                // Keys without a dedicated case are queried by their own key value together with
                // extend.
                return TurboManager.getInstance().queryValueWithParam(key.getKey(), extend);
        }
    }

    @Override
    public VendorErrCode isAvailable() {
        // An empty or missing code fails before the service is contacted.
        String passCode = ConfigUtil.getVivoPermissionCode();
        if (TextUtils.isEmpty(passCode)) {
            return VendorErrCode.VIVO_BINDER_PERMISSION_CODE_GET_FAILED;
        }
        // A false result leaves available false, so later queries return null and updates are
        // skipped.
        boolean bGet = TurboManager.getInstance().checkPermission(passCode);
        if(!bGet){
            return VendorErrCode.VIVO_BINDER_PERMISSION_CHECK_FAILED;
        }
        available = true;
        return  VendorErrCode.SUCCESS;
    }

    @Override
    public boolean isSSPAvailable() {
        return true;
    }

    @Override
    public void updateGameInfo(int gameState, String extend) {
        if (available) {
            // Builds the payload tagged VIVO_BINDER and sends it through the string overload.
            updateGameInfo(buildGameInfo(gameState, extend, getBridgeType()));
        }
    }

    @Override
    public void updateGameInfo(String info) {
        // Only payloads longer than two characters are sent, so "{}" is dropped.
        if (available && info != null && info.length() > 2) {
            LogUtil.debug("vivo binder update game json: %s", info);
            // The payload is submitted through queryIntValue, and only its status result is
            // examined.
            int return_status =  TurboManager.getInstance().queryIntValue(info);
            // re-check the permission when the update is rejected
            if (return_status == -1) {
                // The permission code is read from config again; the result of this check is not
                // used, and the rejected payload is not resent.
                TurboManager.getInstance().checkPermission(ConfigUtil.getVivoPermissionCode());
            }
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
            // The map is serialised by buildGameInfo with this bridge type, and the string
            // overload then sends it if it is longer than two characters.
            updateGameInfo(buildGameInfo(gameInfo, getBridgeType()));
        }
    }
}
