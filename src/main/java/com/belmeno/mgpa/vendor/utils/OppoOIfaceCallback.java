/*
 * Parses JSON messages pushed by the service and forwards them to the owning bridge's phone-info
 * listener. A message with "IsSupport" goes through whole as strategy support, and a "cpuLevel"
 * value is sent as temperature level. Any other message is forwarded key by key: as a VendorKey
 * when recognised, otherwise as a raw string key.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

import java.util.Iterator;

import org.json.JSONObject;

public final class OppoOIfaceCallback implements ICosaSdkCallback{

    public final OppoOIfaceBridge bridge;

    public OppoOIfaceCallback(OppoOIfaceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onMessage(String message) {
        try {
            LogUtil.debug("oppo callback content: %s", message);
            JSONObject object = new JSONObject(message);
            if (object.has("IsSupport")) {
                bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, message);
            } else if (object.has("cpuLevel")) {
                bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, object.getString("cpuLevel"));
            } else {
                // STA status and BSS list keys have no branch of their own here, so they go
                // through this per-key loop. An exception on one key stops the remaining keys.
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    VendorKey vendorKey = VendorKey.getVendorKey(key);
                    if (vendorKey != VendorKey.UNKNOWN) {
                        bridge.phoneInfoListener.onUpdatePhoneInfo(vendorKey, object.getString(key));
                        continue;
                    }
                    bridge.phoneInfoListener.onUpdatePhoneInfo(key, object.getString(key));
                }
            }
        } catch (Exception e) {
            LogUtil.debug("oppo callback content parse json exception.");
        }
    }

}
