/*
 * Parses each JSON message the bound service pushes back and forwards its content to the owning
 * bridge's phone-info listener. A message with "IsSupport" is passed whole as strategy support.
 * Otherwise the first key found among "cpuLevel", STA status and available BSS list wins, and only
 * that value is forwarded. Any other message is split per key: keys that VendorKey recognises are
 * sent as enum keys and the rest as raw strings.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

import java.util.Iterator;

import org.json.JSONObject;

public final class CosaCallback implements ICosaSdkCallback{

    public final OppoCosaBridge bridge;

    public CosaCallback(OppoCosaBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onMessage(String message) {
        try {
            LogUtil.debug("oppo callback content: %s", message);
            JSONObject object = new JSONObject(message);
            if (object.has("IsSupport")) {
                // The raw message string is forwarded, not one field, so the listener receives the
                // full JSON object.
                bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, message);
            } else if (object.has("cpuLevel")) {
                bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, object.getString("cpuLevel"));
            } else if (object.has(VendorKey.STA_STATUS.getKeyStr())) {
                bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.STA_STATUS, object.getString(VendorKey.STA_STATUS.getKeyStr()));
            } else if (object.has(VendorKey.AVAILABLE_BSS_LIST.getKeyStr())) {
                bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, object.getString(VendorKey.AVAILABLE_BSS_LIST.getKeyStr()));
            } else {
                // Reached only when none of the four keys above is present. For {"a":"1","b":"2"}
                // each key is forwarded in turn, and an exception on one key stops the remaining
                // ones without undoing those already sent.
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
