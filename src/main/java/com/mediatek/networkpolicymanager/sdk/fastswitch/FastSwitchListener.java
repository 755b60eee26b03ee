/*
 * Binder callback interface for fast switch events. A remote sender issues transactions that the
 * nested stub decodes and turns into calls to onFastSwitchInfo or onFastSwitchEnd on the
 * implementing object. An implementation extends FastSwitchListenerStub and supplies those two
 * callbacks. The stub registers itself under the interface descriptor string, and every incoming
 * transaction is checked against that same string before it is dispatched.
 */
package com.mediatek.networkpolicymanager.sdk.fastswitch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FastSwitchListener extends IInterface {
    /**
     * The info passed here may be null when the sender marked the parcel as carrying no object.
     */
    void onFastSwitchInfo(FastSwitchInfo info);

    void onFastSwitchEnd();

    abstract class FastSwitchListenerStub extends Binder implements
            FastSwitchListener {
        public FastSwitchListenerStub() {
            // Links the descriptor to this object, so a queryLocalInterface call with that
            // descriptor in the same process returns this object rather than a proxy.
            this.attachInterface(
                    this,
                    "com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
        }

        @Override   // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 carries an info parcel, code 2 ends the switch, and INTERFACE_TRANSACTION is
         * answered with the descriptor. All other codes go to Binder.
         */
        @Override   // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != 1) {
                if(code != 2) {
                    if(code != IBinder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(
                            "com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
                    return true;
                }

                // enforceInterface throws SecurityException if the parcel's interface token is not
                // this descriptor, so a mismatched call never reaches the callback.
                data.enforceInterface(
                        "com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
                this.onFastSwitchEnd();
                return true;
            }

            data.enforceInterface(
                    "com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener");
            // A leading int acts as a presence flag: any non-zero value means a FastSwitchInfo
            // follows and is read through its CREATOR, while 0 yields null.
            FastSwitchInfo info =
                    data.readInt() != 0 ? FastSwitchInfo.CREATOR.createFromParcel(data) : null;
            this.onFastSwitchInfo(info);
            return true;
        }
    }
}
