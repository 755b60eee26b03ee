/*
 * Turns system event pushes into listener updates on the bridge. Known type strings are renamed to
 * VendorKey entries, input and display are only logged, and any other type is passed on under its
 * own name.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

public final class StandardBinderCallbackV2 extends StandardCallbackStub {
    public final StandardBinderBridge bridge;

    public StandardBinderCallbackV2(StandardBinderBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void systemCallBack(String type, String value) {
        // Any exception is logged and swallowed, so it never reaches the caller. This includes the
        // NullPointerException that a null type raises in the string switch.
        try {
            LogUtil.debug("standard binder v2: callback type: %s, value: %s ", type, String.valueOf(value));
            switch (type) {
                case "thermal":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    // The reported value is ignored here; a low-battery event is always sent as
                    // the fixed string "1".
                    bridge.listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                case "input":
                    LogUtil.debug("input=" + value);
                    break;
                case "display":
                    LogUtil.debug("display=" + value);
                    break;
                case "bss_list":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, value);
                    break;
                case "sta_status":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, value);
                    break;
                default:
                    bridge.listener.onUpdatePhoneInfo(type, value);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("standard binder v2 callback exception.");
        }
    }
}
