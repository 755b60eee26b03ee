/*
 * Receives events pushed by the standard binder v1 service and forwards them to the owning
 * bridge's phoneInfoListener, turning known event types into VendorKey values.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

public final class BinderV1Callback extends StandardBinderStub.BinderCallbackStub {

    public final StandardBinderV1Bridge bridge;

    public BinderV1Callback(StandardBinderV1Bridge binderV1Bridge) {
        this.bridge = binderV1Bridge;
    }

    @Override
    public final void systemCallBack(String type, String value) {
        try {
            LogUtil.debug("standard binder v1: callback type: %s, value: %s ", type, String.valueOf(value));
            // A null type makes the string switch throw NullPointerException, which the catch
            // below logs and drops.
            switch (type) {
                case "thermal":
                    bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    // The payload is ignored; a low battery event always reports the fixed value
                    // "1".
                    bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                // Input and display events are only logged, not forwarded.
                case "input":
                    LogUtil.debug("input: %s", value);
                    break;
                case "display":
                    LogUtil.debug("display: %s", value);
                    break;
                case "bss_list":
                    bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, value);
                    break;
                case "sta_status":
                    bridge.phoneInfoListener.onUpdatePhoneInfo(VendorKey.STA_STATUS, value);
                    break;
                default:
                    // Other types are forwarded under their raw type name with the value
                    // unchanged.
                    bridge.phoneInfoListener.onUpdatePhoneInfo(type, value);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("standard binder v1 callback exception.");
        }
    }
}
