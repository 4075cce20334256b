/*
 * Carries locations from a track service to a listener over Binder. Proxy.send writes the
 * interface token, a 0/1 null marker and the Location, then transacts. Stub.onTransact checks the
 * token, rebuilds the Location and calls the method that matches the code. Both methods use the
 * same wire format and differ only in the transaction code. asInterface decides between calling a
 * local Stub directly and wrapping a remote binder.
 */
package com.ELTEVAN.tracking.lib;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which a TrackService hands on locations. Every call is one-way.
 */
public interface ITrackListener extends IInterface {
    void onLocationChanged(Location location) throws RemoteException;

    void onLocationChangedUnConditional(Location location) throws RemoteException;

    abstract class Stub extends Binder implements ITrackListener {
        /**
         * Both codes share one parsing path in onTransact, so they must stay distinct but keep the
         * same argument layout.
         */
        static final int TRANSACTION_onLocationChanged = 1;
        static final int TRANSACTION_onLocationChangedUnConditional = 2;

        /**
         * Proxy writes this as the interface token and onTransact enforces it; both sides must
         * agree.
         */
        private static final String DESCRIPTOR = "com.ELTEVAN.tracking.lib.ITrackListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A listener in the same process is returned itself; any other binder is wrapped in a Proxy.
         */
        public static ITrackListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITrackListener) {
                return (ITrackListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The interface query is answered before any token check, because that request
                // carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLocationChanged:
                case TRANSACTION_onLocationChangedUnConditional: {
                    // A wrong token throws SecurityException before the Location is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A marker of 0 gives a null location, matching Proxy.send writing 0 for null.
                    Location location = (0 != data.readInt()) ? Location.CREATOR.createFromParcel(data) : null;
                    if (code == TRANSACTION_onLocationChanged) {
                        onLocationChanged(location);
                    } else {
                        onLocationChangedUnConditional(location);
                    }
                    // Nothing is written to the reply, because one-way calls arrive without one.
                    return true;
                }
            }
            // Unknown codes fall through to Binder.onTransact, which returns false for codes it
            // does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITrackListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onLocationChanged(Location location) throws RemoteException {
                send(TRANSACTION_onLocationChanged, location);
            }

            @Override
            public void onLocationChangedUnConditional(Location location) throws RemoteException {
                send(TRANSACTION_onLocationChangedUnConditional, location);
            }

            private void send(int code, Location location) throws RemoteException {
                // A fresh parcel is taken for every call and recycled in finally, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (location != null) {
                        _data.writeInt(1);
                        location.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the listener, so there
                    // is no reply parcel and no remote exception comes back.
                    mRemote.transact(code, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
