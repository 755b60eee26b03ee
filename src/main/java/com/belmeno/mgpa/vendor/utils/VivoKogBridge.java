/*
 * Talks to a system game-watch manager through GameWatchHelper's reflection layer and turns its
 * pushed JSON messages into phone-info updates. When isAvailable succeeds, checkVendorServer
 * reports the connection, stores a BridgeCallback in the shared holder, then registers a
 * CallbackBinder with the manager so incoming events reach onMessage; it calls checkSuccessor
 * either way. onMessage passes support messages through whole, and dispatchPhoneInfo maps the rest
 * key by key.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.Iterator;

import org.json.JSONObject;

public final class VivoKogBridge extends BaseBridge {

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_KOG_BINDER;
    }

    @Override
    public void checkVendorServer() {
        VendorErrCode err = isAvailable();
        if (err == VendorErrCode.SUCCESS) {
            LogUtil.debug("vivo kog binder is available.");
            phoneInfoListener.onConnectSuccess(this);

            // Defaults to 2 when the configured flags are missing or not an integer. The value is
            // passed as the first argument of the callback registration.
            int eVal = 2;
            try {
                eVal = Integer.parseInt(ConfigUtil.getVivoGameFlags());
            } catch (Exception ignore) {
            }
            BridgeCallback bridgeCallback = new BridgeCallback(this);
            // The callback is stored before the binder is registered, so the first transaction
            // already finds a receiver.
            GameWatchHelper.GameWatchHolder.instance.callback = bridgeCallback;
            GameWatchHelper.ReflectionInvoker.getInstance().execute("callback_register", eVal, new GameWatchHelper.CallbackBinder());


            // The initial strategy-support value is fetched through getSystemData with empty
            // content.
            phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, getSystemData(VendorKey.STRATEGY_SUPPORT, ""));
        } else {
            LogUtil.debug("vivo kog binder is not available. err: " + err.getStringCode());
        }
        // 检测下一个厂商服务
        checkSuccessor();
    }

    @Override
    public void onMessage(String message) {
        try {
            LogUtil.debug("vivo kog binder type: %s, receive content: %s", VendorBridgeType.VIVO_KOG_BINDER.getName(), message);
            JSONObject json = new JSONObject(message);
            // Any of the three support markers sends the whole raw message as strategy support and
            // stops, so other keys in that message are not dispatched.
            if (json.has("IsSupport") || json.has("SupportFunc") || json.has(VendorKey.STRATEGY_SUPPORT.getKeyStr())) {
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, message);
                return;
            }

            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = json.getString(key);

                dispatchPhoneInfo(key, value);
            }
        } catch (Exception e) {
            LogUtil.debug("vivo binder content parse json exception.");
        }
    }

    /**
     * FREQUENCY_LEVEL values are reported under TEMPERATURE_LEVEL, and the other listed keys keep
     * their own key. Anything else, including UNKNOWN, is sent with the raw string key.
     */
    private void dispatchPhoneInfo(String key, String value) {
        VendorKey vendorKey = VendorKey.getVendorKey(key);
        switch (vendorKey) {
            case DEVICE_TEMP:
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.DEVICE_TEMP, value);
                break;
            case FREQUENCY_LEVEL:
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                break;
            case UNIQUE_ID:
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.UNIQUE_ID, value);
                break;
            case FrameInterpolation:
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.FrameInterpolation, value);
                break;
            case SuperResolution:
                phoneInfoListener.onUpdatePhoneInfo(VendorKey.SuperResolution, value);
                break;
            default:
                phoneInfoListener.onUpdatePhoneInfo(key, value);
                break;
        }
    }
}
