/*
 * Wraps a remote service proxy behind the ServiceBridge calls and turns each remote failure into a
 * logged null or no-op. The service field is filled in by the caller that looks up the binder, and
 * while it is null every call returns early. A DeadObjectException clears service, so once the
 * remote process dies all later calls short-circuit until a new proxy is assigned.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.DeadObjectException;
import android.util.Log;

public final class OIfaceServiceBridge extends ServiceBridge {

    private static final String TAG = "OIfaceService";

    public OIfaceService service = null;

    public ServiceListener serviceListener = null;

    public ICosaSdkCallback callback = null;

    /**
     * Empty callback object that the bridge registers with the remote service before calling
     * connect.
     */
    public final ServiceCallbackBase noopCallback = new ServiceCallbackBase() {
    };

    @Override
    public String getVersion() {
        String version = null;
        if (null == service) {
            Log.d(TAG, "game service is not available");
            return null;
        }
        try {
            // Availability hinges on this string, e.g. current package "x" yields "x:4.1". A null
            // from any failure path makes the caller report the device as unsupported.
            version = service.getCurrentPackage() + ":4.1";
        } catch (DeadObjectException e) {
            Log.d(TAG, "game service current package err: " + e);
            service = null;
        } catch (Throwable t) {
            Log.d(TAG, "current package error" + t);
        }
        // 如果该方法返回null，我们认为当前机型的游戏服务不可用
        return version;
    }


    @Override
    public void setCallback(ICosaSdkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void updateGameInfo(String innerParam) {
        if (null == service) {
            Log.d(TAG, "game service is not available");
            return;
        }
        try {
            service.updateGameInfo(innerParam);
        } catch (DeadObjectException e) {
            Log.d(TAG, "game service current package err: " + e);
            service = null;
        } catch (Throwable t) {
            Log.d(TAG, "current package error" + t);
        }
    }

    @Override
    public String getSystemData(String innerParam) {
        if (null == service) {
            Log.d(TAG, "game service is not available");
            return null;
        }
        try {
            // Returns the service's answer unchanged; both failure paths fall through to null.
            return service.querySystemData(innerParam);
        } catch (DeadObjectException e) {
            Log.d(TAG, "game service current package err: " + e);
            service = null;
        } catch (Throwable t) {
            Log.d(TAG, "current package error" + t);
        }
        return null;
    }

    @Override
    public String getSSPHardwareData() {
        // Always returns null without any remote call.
        return null;
    }

}
