/*
 * Parses JSON received on the socket named by getSocketName and forwards it to the inherited
 * listener as phone-info updates. onReceiveContent either passes a capability payload through
 * whole or iterates over the object's keys. dispatchField translates each key through
 * PerfFeatureKey into a VendorKey, falling back to the raw key when nothing matches.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.turbo.PerfFeatureKey;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class VivoSocketBridge extends BaseSocketBridge {


    @Override
    public String getSocketName() {
        return "perfsdkmon";
    }

    /**
     * 解析 vivo 推送的 json 数据并分发
     *
     * @param content json 类型的数据
     */
    @Override
    public void onReceiveContent(String content) {
        try {
            LogUtil.debug("vivo socket type: %s, receive content: %s", getBridgeType().getName(), content);
            JSONObject jsonObj = new JSONObject(content);
            // This is the same capability test as the binder bridge: any one of the three keys
            // sends the whole string as STRATEGY_SUPPORT.
            if (jsonObj.has("IsSupport") || jsonObj.has("SupportFunc") || jsonObj.has(VendorKey.STRATEGY_SUPPORT.getKeyStr())) {
                // 画质模块能力信息
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, content);
            } else {
                // 逐个字段分发
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jsonObj.getString(key);
                    // A getString failure is caught below and ends the loop, so the fields after
                    // it are not dispatched.
                    dispatchField(key,value);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("vivo socket content parse json exception.");
        }
    }

    private void dispatchField(String key,String value){
        // This lookup goes through PerfFeatureKey rather than VendorKey, which adds the frame
        // interpolation and super resolution fields to the binder bridge's set.
        PerfFeatureKey perfFeatureKey = PerfFeatureKey.fromKey(key);
        switch (perfFeatureKey) {
            case TEMPERATURE:
                listener.onUpdatePhoneInfo(VendorKey.DEVICE_TEMP, value);
                break;
            case THERMAL_LEVEL:
                // THERMAL_LEVEL is reported under TEMPERATURE_LEVEL, matching the key the binder
                // bridge uses for FREQUENCY_LEVEL.
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                break;
            case UNIQUE_ID:
                listener.onUpdatePhoneInfo(VendorKey.UNIQUE_ID, value);
                break;
            case FrameInterpolation:
                listener.onUpdatePhoneInfo(VendorKey.FrameInterpolation, value);
                break;
            case SuperResolution:
                listener.onUpdatePhoneInfo(VendorKey.SuperResolution, value);
                break;
            default:
                listener.onUpdatePhoneInfo(key, value);
                break;
        }
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_SOCKET;
    }
}
