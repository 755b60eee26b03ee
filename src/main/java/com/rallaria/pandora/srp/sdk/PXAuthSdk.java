/*
 * Wraps a native authorization library. The constructor loads it and records the outcome in
 * loaded, and verify() runs a one-time init and then an auth check on every call. authInfo should
 * be assigned before the first verify(), since it feeds both native calls.
 */
package com.rallaria.pandora.srp.sdk;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class PXAuthSdk {

    /**
     * Creates the instance lazily, which also triggers the library load in the constructor.
     */
    public static PXAuthSdk getInstance(){
        if (instance == null){
            instance = new PXAuthSdk();
        }
        return instance;
    }

    public PXAuthSdk(){
        try {
            System.loadLibrary("pxauth");
            System.loadLibrary("GameJoyRecorderAuthApi");
            loaded = true;
            LogUtil.i("PSR PXAuthSdk", "GameJoyRecorderAuthApi LoadSuccess");
        }catch (UnsatisfiedLinkError e){
            loaded = false;
            LogUtil.i("PSR PXAuthSdk", "GameJoyRecorderAuthApi Load Fail msg:" + e);
        }
    }

    public boolean loaded;

    public String authInfo = null;

    public boolean initialized = false;

    public boolean verify(){
        if (!loaded){
            return false;
        }

        int result;

        // A failed init leaves initialized false, so the next verify() retries it; init gets
        // authInfo as is, even null, while the auth call below gets an empty string in place of
        // null.
        if(!initialized) {
            result = PxaVerifyInit(authInfo);
            if (result != 1) {
                LogUtil.i("PSR PXAuthSdk", "PxaVerifyInit failed with result: " + result);
                return false;
            }
            initialized = true;
        }

        String authArg = authInfo;
        if (authArg == null){
            authArg = "" ;
        }
        result = PxaVerifyAuth(authArg);
        if (result != 1){
            return false;
        }

        return true;
    }

    public static volatile PXAuthSdk instance;

    public native int PxaVerifyInit(String auth);
    public native int PxaVerifyAuth(String auth);
    public native void PxaVerifyDestroy(String auth);

    public native String PxaGetSdkVersion();
}
