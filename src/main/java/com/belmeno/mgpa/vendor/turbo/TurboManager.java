/*
 * Gives a singleton entry point to vivo's game-watch service, which it reaches only through
 * reflection; if any reflective step fails, the bridge simply stays inert. Queries go through
 * invokeTurbo, which packs the ids into an execute("turbo", ...) call on GameWatchBridge and
 * unwraps the first returned element. registerCallback stores a TurboCallback and hands the
 * service a Binder stub. On transaction code 1 the stub decodes a type and a Bundle and forwards
 * them to that stored callback.
 */
package com.belmeno.mgpa.vendor.turbo;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

public class TurboManager {
    private TurboCallback callback;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static TurboManager instance = new TurboManager();
    }

    private TurboManager() {
    }

    public static TurboManager getInstance() {
        return InstanceHolder.instance;
    }


    private class CallbackStub extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // The parcel is read as an int type followed by a Bundle; reading them in
                    // another order would misalign the data.
                    int callbackType = data.readInt();
                    Bundle info = new Bundle();
                    info.readFromParcel(data);
                    // The callback is read through the singleton. Before registerCallback it is
                    // null, so the event is dropped, though the reply still reports success.
                    if (TurboManager.getInstance().callback != null) {
                        TurboManager.getInstance().callback.onCallback(callbackType, info);
                    }
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    private static Object invokeTurbo(int resourceId, int methodId, int state, String args) {
        // The result starts at 1 and is returned only if something inside the try throws. A null
        // or empty array gives 0: for example, a missing service makes execute return null, so the
        // result is 0.
        Object result = 1;
        try {
            Object[] resultArray = GameWatchBridge.getInstance().execute("turbo", resourceId, methodId, state, args);
            if (resultArray != null && resultArray.length > 0) {
                result = resultArray[0];
            } else {
                result = 0;
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    public String queryValue(int resourceId) {
        // Passes 7 and 0 as the resource and method ids, with the caller's resourceId in the state
        // slot. The result is stringified, so an empty reply reads "0".
        return String.valueOf(invokeTurbo(7, 0, resourceId, null));
    }

    public String queryValueWithParam(int resourceId, String param) {
        return String.valueOf(invokeTurbo(7, 0, resourceId, param));
    }

    public int queryIntValue(String param) {
        // The cast to int requires an Integer result, which the 0 and 1 defaults satisfy. Any
        // other type throws ClassCastException here, outside invokeTurbo's catch.
        return (int)invokeTurbo(6, 0, 0, param);
    }

    public void registerCallback(TurboCallback callback, int flags) {
        // The callback is stored before registering, so a transaction that arrives right after
        // registration finds it.
        this.callback = callback;
        GameWatchBridge.getInstance().execute("callback_register", flags, new CallbackStub());
    }

    public boolean checkPermission(String permission) {
        boolean result = false;
        try {
            Object[] resultArray = GameWatchBridge.getInstance().execute("checkPermission", permission);
            if (resultArray != null && resultArray.length > 0) {
                // A non-Boolean first element makes this cast throw; the exception is caught, and
                // the method returns false.
                result = (boolean) resultArray[0];
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    private static class GameWatchBridge {
        private Object manager = null;
        private Method executeMethod = null;
        private static volatile GameWatchBridge sInstance;

        private GameWatchBridge() {
            try {
                Class<?> managerCls = Class.forName("com.vivo.gamewatch.common.GameWatchManager");
                Method getInstanceMethod = managerCls.getMethod("getInstance");
                // getInstance is static, so the receiver argument passed to invoke is ignored.
                manager = getInstanceMethod.invoke(managerCls);
                // If any step here throws, manager or executeMethod stays null and every later
                // execute call returns null.
                executeMethod = managerCls.getMethod("execute", String.class, Object[].class);
            } catch (Throwable ignore) {
            }
        }

        public static GameWatchBridge getInstance() {
            // Double-checked locking: the volatile field ensures other threads only see a fully
            // constructed instance.
            if (sInstance == null) {
                synchronized (GameWatchBridge.class) {
                    if (sInstance == null) {
                        sInstance = new GameWatchBridge();
                    }
                }
            }
            return sInstance;
        }

        public Object[] execute(String function, Object... args) {
            Object[] result = null;
            if (manager != null && executeMethod != null) {
                try {
                    // The varargs array is passed as the single Object[] parameter of the
                    // reflected method.
                    result = (Object[]) executeMethod.invoke(manager, function, args);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

    }
}
