/*
 * Receives push events from the version 1 server and forwards them to the owning bridge's
 * listener. Thermal and low_battery become VendorKey entries, input and display are only logged,
 * and other types pass through unchanged.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;
import com.tencent.tgpa.v1_0.ICallBack;

public final class TgpaCallbackV1 extends ICallBack.Stub {
    public final TgpaBinderV1Bridge bridge;

    public TgpaCallbackV1(TgpaBinderV1Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void systemCallBack(String type, String value) {
        // A null type throws in the string switch. That, and any exception from the listener, is
        // logged and dropped rather than passed back over binder.
        try {
            LogUtil.debug("binder protocol v1: callback type: %s, value: %s ", type, String.valueOf(value));
            switch (type) {
                case "thermal":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    // The value argument is not used; low battery is always reported as "1".
                    bridge.listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                case "input":
                    LogUtil.debug("input: %s", value);
                    break;
                case "display":
                    LogUtil.debug("display: %s", value);
                    break;
                default:
                    bridge.listener.onUpdatePhoneInfo(type, value);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("binder protocol v1 callback exception.");
        }
    }
}
