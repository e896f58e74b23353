/*
 * Client side of the Binder interface that DeviceIdHelper.fetchIdInfo uses after binding the
 * service when the provider route is unavailable. getOaid sends transaction code 1 and reads a
 * string, while isSupported sends code 2 and reads an int. Both write the same interface token
 * first and recycle their Parcels in finally.
 */
package com.netease.mobsec.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenDeviceIdService extends IInterface {
    boolean isSupported() throws RemoteException;

    String getOaid() throws RemoteException;

    abstract class Stub extends Binder implements IOpenDeviceIdService {

        /**
         * Assigned 0 in the static initializer; neither proxy method uses it.
         */
        public static final int DEFAULT_CODE;

        static {
            DEFAULT_CODE = 0;
        }

        public static class Proxy implements IOpenDeviceIdService {

            public IBinder remote;

            public Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isSupported() throws RemoteException {
                boolean ret;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    // Code 2 selects isSupported and code 1 selects getOaid. Under Binder these
                    // numbers must match the ones the remote service dispatches on.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    // Booleans cross the Parcel as ints, so any non-zero reply, such as 1, reads
                    // as true.
                    ret = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return ret;
            }

            @Override
            public String getOaid() throws RemoteException {
                String ret;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    remote.transact(1, data, reply, 0);
                    // readException comes first, so a remote failure surfaces as an exception
                    // instead of being read as a string.
                    reply.readException();
                    ret = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return ret;
            }
        }

    }

}
