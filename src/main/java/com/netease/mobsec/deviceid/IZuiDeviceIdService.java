/*
 * Client side of a Binder interface that returns one device id string. Stub.Proxy writes its own
 * interface token, sends transaction code 1 as a blocking call and reads back a string.
 */
package com.netease.mobsec.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IZuiDeviceIdService extends IInterface {
    String getDeviceId() throws RemoteException;

    abstract class Stub extends Binder implements IZuiDeviceIdService {

        /**
         * Assigned 0 in the static initializer; the Proxy passes its own literal code instead.
         */
        public static final int DEFAULT_CODE;

        static {
            DEFAULT_CODE = 0;
        }

        public static class Proxy implements IZuiDeviceIdService {

            public IBinder remote;

            public Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getDeviceId() throws RemoteException {
                String ret;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception written by the remote side before the reply string is
                    // read.
                    reply.readException();
                    ret = reply.readString();
                } finally {
                    // Both Parcels return to the pool even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
                return ret;
            }
        }

    }

}
