/*
 * Reaches a system game-watch manager through reflection and receives its pushed events over a
 * local Binder. ReflectionInvoker resolves the manager's singleton and its execute(String,
 * Object[]) method once, lazily, and every call goes through it. callTurbo and the bridge's
 * registration use execute. CallbackBinder reads each incoming transaction and hands the bundle's
 * "value" string to the callback stored in the GameWatchHolder singleton, so that field must be
 * set before the binder is registered or events are dropped.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.Method;

public final class GameWatchHelper {

    public static final class ReflectionInvoker {
        /**
         * Double-checked locking: volatile ensures that a thread seeing a non-null instance also
         * sees the fields set in the constructor.
         */
        public static volatile ReflectionInvoker instance;

        public static ReflectionInvoker getInstance() {
            if (instance == null) {
                synchronized (ReflectionInvoker.class) {
                    if (instance == null) {
                        instance = new ReflectionInvoker();
                    }
                }
            }
            return instance;
        }

        public Object target = null;
        public Method executeMethod = null;

        /**
         * Lookup failures are swallowed and leave target and executeMethod null, so execute
         * returns null for every call on devices without the manager. The instance is kept, so the
         * lookup is never retried.
         */
        public ReflectionInvoker() {
            try {
                Class<?> class_manager = Class.forName("com.vivo.gamewatch.common.GameWatchManager");
                Method getInstance = class_manager.getMethod("getInstance");
                this.target = getInstance.invoke(class_manager);
                this.executeMethod = class_manager.getMethod("execute", new Class[]{String.class, Object[].class});
            } catch (Throwable e) {
            }
        }

        /**
         * Returns the manager's Object[] result, or null when reflection setup failed or the
         * invoked call throws; the throwable is only printed.
         */
        public Object[] execute(String event, Object... params) {
            if (null != target && null != executeMethod) {
                try {
                    return (Object[]) executeMethod.invoke(target, event, params);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
            return null;
        }
    }

    public static final class GameWatchHolder {
        public static final GameWatchHelper instance = new GameWatchHelper();
    }

    /**
     * Passes ppid, a fixed 0, sig and name as the turbo arguments. Returns the first result
     * element, 0 when the result is null or empty, and 1 only if an exception escapes before a
     * return.
     */
    public static Object callTurbo(String name, int ppid, int sig) {
        try {
            Object[] objects = ReflectionInvoker.getInstance().execute("turbo", ppid, 0, sig, name);
            if (objects != null && objects.length > 0) {
                return objects[0];
            } else {
                return 0;
            }
        } catch (Exception ignored) {
        }
        return 1;
    }

    public static final class CallbackBinder extends Binder {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only transaction code 1 is handled here; other codes fall through to Binder's
            // default handling.
            switch (code) {
                case 1:
                    // The payload is an int type followed by a Bundle, so the int must be read
                    // first for the bundle to parse from the right position.
                    int type = data.readInt();
                    Bundle bundle = new Bundle();
                    bundle.readFromParcel(data);
                    // Read from the shared holder on every transaction, so a callback set after
                    // registration still takes effect. When it is null the bundle is read but
                    // discarded.
                    final CallbackTarget callback = GameWatchHolder.instance.callback;
                    if (callback != null) {
                        BridgeCallback bridgeCallback = (BridgeCallback) callback;
                        // Types 2, 32 and 16 are handled identically. Any other type, or an empty
                        // or missing "value", forwards nothing but still replies success.
                        if (type == 2) {
                            String val1 = bundle.getString("value");
                            if (!TextUtils.isEmpty(val1)) {
                                bridgeCallback.bridge.onMessage(val1);
                            }
                        } else if (type == 32) {
                            String val2 = bundle.getString("value");
                            if (!TextUtils.isEmpty(val2)) {
                                bridgeCallback.bridge.onMessage(val2);
                            }
                        } else if (type == 16) {
                            String val3 = bundle.getString("value");
                            if (!TextUtils.isEmpty(val3)) {
                                bridgeCallback.bridge.onMessage(val3);
                            }
                        }
                    }
                    // Writing no exception and returning true tells the sender the transaction was
                    // consumed, even when nothing was forwarded.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Shared slot that CallbackBinder reads on each transaction; only the GameWatchHolder
     * instance's field is consulted.
     */
    public CallbackTarget callback;
}
