/*
 * Hand-written Binder client for a remote id service. Each method writes an interface token
 * decoded by Utils.decrypt and calls transact synchronously. readException then rethrows remote
 * errors before the reply is read, and both Parcels are recycled in finally. getDeviceId uses code
 * 1 and returns a string; isLimited uses code 2 and sends one int argument.
 */
package com.netease.mobsec.deviceid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteIdProxy implements IInterface {
    public final IBinder remote;

    public RemoteIdProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    public String getDeviceId() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(
                    Utils.decrypt(new char[]{},
                            ""));
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean isLimited(boolean advertisingId) throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(
                    Utils.decrypt(new char[]{},
                            ""));
            // The boolean goes over as 1 or 0, right after the token, as the call's only argument.
            data.writeInt(advertisingId ? 1 : 0);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            // Any non-zero reply int means limited; 0 leaves result false.
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
