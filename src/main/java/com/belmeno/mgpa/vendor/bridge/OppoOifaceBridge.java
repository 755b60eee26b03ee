/*
 * Binds to the vendor's oiface service using the same CosaSdkClient as the cosa bridge and exposes
 * it under this bridge's type. checkVendorServer starts the bind. On success the listener checks
 * status, registers the result callback, and reports the connection and phone info. Both bind
 * outcomes end in checkSuccessor. The available flag set by isAvailable gates all outgoing updates
 * and system-data queries. Replies arrive as JSON in handleCallbackJson, which handles two keys
 * directly and falls back to a per-key dispatch.
 */
package com.belmeno.mgpa.vendor.bridge;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendor.oppo.CosaSdkClient;
import com.belmeno.mgpa.vendor.oppo.OppoService;
import com.belmeno.mgpa.vendor.oppo.ResultCallback;
import com.belmeno.mgpa.vendor.oppo.ServiceBindListener;
import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class OppoOifaceBridge extends AbstractVendorBridge {

  /**
   * Set true only by isAvailable on a non-null status; the update and query methods are no-ops
   * while it is false.
   */
  private boolean available = false;
  private final CosaSdkClient cosaSdk = new CosaSdkClient();
  private final ServiceBindListener serviceListener = new ServiceBindListener() {
    @Override
    public void onBindFailed() {
      LogUtil.debug("oppo bind service failed, sdk is not available.");
      checkSuccessor();
    }

    @Override
    public void onBindSuccess(OppoService oppoService) {
      // The availability check also sets available; skipping it would leave every later update
      // dropped even after a successful bind.
      if (VendorErrCode.SUCCESS == isAvailable()) {
        LogUtil.debug("oppo bind oiface service success, sdk is available.");

        // Registered before the connection is reported, following the timing the log in
        // registerCallback asks for.
        registerCallback();
        listener.onConnectSuccess(OppoOifaceBridge.this);
        listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, cosaSdk.queryPhoneInfo());
      } else {
        LogUtil.debug("oppo sdk is not available.");
      }

      checkSuccessor();
    }
  };

  private void registerCallback() {
    LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
    cosaSdk.setResultCallback(new ResultCallback() {
      @Override
      public void onResult(String json) {
        handleCallbackJson(json);
      }
    });
  }

  @Override
  public boolean isSSPAvailable() {
    return true;
  }

  @Override
  public void checkVendorServer() {
    // Uses the oiface binding of the shared client; the result reaches serviceListener.
    cosaSdk.bindOifaceService(AppUtil.getAppContext(), serviceListener);
  }

  @Override
  public VendorBridgeType getBridgeType() {
    return VendorBridgeType.OPPO;
  }

  @Override
  public VendorErrCode isAvailable() {
      if (cosaSdk.queryStatus() == null) {
          return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
      }
      available = true;
      return VendorErrCode.SUCCESS;
  }

  @Override
  public void updateGameInfo(int key, String value) {
    if (available) {
      updateGameInfo(toJson(key, value, getBridgeType()));
    }
  }

  @Override
  public void updateGameInfo(String gameConfig) {
    // Skips null and any string of two characters or fewer, such as "{}".
    if (available && gameConfig != null && gameConfig.length() > 2) { //not empty json string
      LogUtil.debug("oppo update game json: %s", gameConfig);
      cosaSdk.sendGameInfo(gameConfig);
    }
  }

  @Override
  public void updateGameInfo(HashMap<Integer, String> gameConfig) {
    if (available) {
      updateGameInfo(toJson(gameConfig, getBridgeType()));
    }
  }

  @Override
  public void updateGameInfoToSSP(int key, String value) {
      updateGameInfo(key, value);
  }

  @Override
  public void updateGameInfoToSSP(HashMap<Integer, String> gameConfig) {
      updateGameInfo(gameConfig);
  }

  @Override
  public String getSystemData(VendorKey vendorId, String param) {
      if (available) {
          // Keys whose numeric value is at or above that of SUPPORT_DUAL_WIFI are refused locally
          // with null, so the SDK is only queried for lower-numbered keys.
          if (vendorId.getKey() >= VendorKey.SUPPORT_DUAL_WIFI.getKey()) {
              LogUtil.debug("oppo oiface maybe don't support this func, key: " + vendorId.getKey());
              return null;
          }
          try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(vendorId.getKeyStr(), param);
            // Returns the SDK's reply to a one-entry request; exceptions are logged at debug level
            // and fall through to null.
            return cosaSdk.sendJson(jsonObject.toString());
          } catch (Throwable t) {
              LogUtil.debug("oppo get system data exception!");
          }
      }
      return null;
  }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    /**
     * The first matching key wins. IsSupport forwards the whole JSON, and the cpuLevel value is
     * reported as TEMPERATURE_LEVEL.
     */
    public void handleCallbackJson(String json) {
        try {
            LogUtil.debug("oppo callback content: %s", json);
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("IsSupport")) {
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, json);
            } else if (jsonObject.has("cpuLevel")) {
                String tempTmp = jsonObject.getString("cpuLevel");
                listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, tempTmp);
            } else { //find all item in json
                // No dedicated STA_STATUS or bss-list branch exists here, so those keys are
                // dispatched by this loop: recognized names via getVendorKey, unknown ones under
                // their raw name.
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    VendorKey vendorKey = VendorKey.getVendorKey(key);
                    if (vendorKey != VendorKey.UNKNOWN) {
                        listener.onUpdatePhoneInfo(vendorKey, jsonObject.getString(key));
                    } else {
                        listener.onUpdatePhoneInfo(key, jsonObject.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            // Invalid JSON drops the callback; an error partway through the loop leaves the
            // earlier keys already reported.
            LogUtil.debug("oppo callback content parse json exception.");
        }
    }

}
