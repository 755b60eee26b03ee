/*
 * Receives binder calls on the descriptor set in the constructor and hands the string command of
 * transaction 1 to a callback. attachInterface lets queryLocalInterface return this object to
 * callers in the same process. The interface query is answered with that descriptor, and unknown
 * codes go to Binder.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CosaSdkCallbackStub extends Binder implements IInterface {
    public CosaSdkCallbackStub() {
        this.attachInterface(this, "com.oplus.cosa.gamemanagersdk.ICosaSdkCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString("com.oplus.cosa.gamemanagersdk.ICosaSdkCallback");
                return true;
            case 1:
                data.enforceInterface("com.oplus.cosa.gamemanagersdk.ICosaSdkCallback");
                String cmd = data.readString();
                // The cast only works when the concrete object is a CosaSdkCallbackOwner. A null
                // callback drops the command, but the call still replies with no exception.
                if (((CosaSdkCallbackOwner) this).outer.callback != null) {
                    ((CosaSdkCallbackOwner) this).outer.callback.onCallback(cmd);
                }
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
