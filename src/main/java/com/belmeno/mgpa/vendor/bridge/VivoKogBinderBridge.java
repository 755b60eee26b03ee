/*
 * Receives JSON pushed over the vivo binder channel and turns it into phone-info updates for the
 * inherited listener. handleVivoJson forwards a capability payload whole; otherwise it splits the
 * object into fields, which handleVisProperty maps onto VendorKey constants. checkVendorServer
 * runs the availability check. On success it reports the connection, registers for pushes and
 * sends an initial capability value.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class VivoKogBinderBridge extends VivoBinderBridge {

    // 将 vivo 下发的字段映射为对应的 VendorKey 后通知
    private void handleVisProperty(String key, String value) {
        VendorKey vendorKey = VendorKey.getVendorKey(key);
        switch (vendorKey) {
            case DEVICE_TEMP:
                listener.onUpdatePhoneInfo(VendorKey.DEVICE_TEMP, value);
                break;
            case FREQUENCY_LEVEL:
                // FREQUENCY_LEVEL is reported under TEMPERATURE_LEVEL, the same key the socket
                // bridge uses for THERMAL_LEVEL.
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                break;
            case UNIQUE_ID:
                listener.onUpdatePhoneInfo(VendorKey.UNIQUE_ID, value);
                break;
            default:
                // Unmatched keys are passed through with their raw key string, so unknown fields
                // still reach the listener.
                listener.onUpdatePhoneInfo(key, value);
                break;
        }
    }

    @Override
    public void handleVivoJson(String content) {
        try {
            LogUtil.debug("vivo kog binder type: %s, receive content: %s", getBridgeType().getName(), content);
            JSONObject jsonObj = new JSONObject(content);
            // If any one of the three capability keys is present, the entire raw string goes out
            // as a single STRATEGY_SUPPORT update and no per-field dispatch happens.
            if (jsonObj.has("IsSupport") || jsonObj.has("SupportFunc") || jsonObj.has(VendorKey.STRATEGY_SUPPORT.getKeyStr())) {
                // 画质模块能力信息
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, content);
            } else {
                // 逐个字段分发
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString sits inside the outer try, so a failure on one key ends the loop.
                    // Fields already sent stay sent, and the keys after it are dropped.
                    String value = jsonObj.getString(key);
                    handleVisProperty(key,value);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("vivo binder content parse json exception.");
        }
    }

    @Override
    public void checkVendorServer() {
        VendorErrCode locValue = isAvailable();
        if (locValue == VendorErrCode.SUCCESS) {
            LogUtil.debug("vivo kog binder is available.");
            listener.onConnectSuccess(this);

            // Registration follows onConnectSuccess, and the first capability value is then pulled
            // directly rather than waiting for a push.
            registerVivoCallback();
            //初次查询画质画面模块的支持信息
            listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, getStrategySupport());
        } else {
            LogUtil.debug("vivo kog binder is not available. err: " + locValue.getStringCode());
        }
        // Runs on both the success and the failure path.
        checkSuccessor();
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_KOG_BINDER;
    }
}
