/*
 * Huawei game kit bridge that differs only by reporting the KOGHUAWEI bridge type.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public final class KoghuaweiBridge extends HuaweiGameKitBridge{

    @Override
    public final VendorBridgeType getBridgeType() {
        return VendorBridgeType.KOGHUAWEI;
    }

}
