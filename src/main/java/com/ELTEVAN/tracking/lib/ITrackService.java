/*
 * Declares a cross-process tracking service interface and the Binder code that carries its calls.
 * A caller gets an ITrackService through Stub.asInterface. That call returns the local object when
 * the service runs in the same process, and otherwise a Proxy that packs each call into a Parcel.
 * On the service side, Stub.onTransact unpacks the Parcel, checks the interface token and
 * dispatches to the abstract methods a subclass implements. Start, stop, listener registration and
 * the two threshold setters are sent one-way, while the three getters wait for a reply. For every
 * method, the Proxy's writes and onTransact's reads must keep the same field order and the same
 * transaction code.
 */
package com.ELTEVAN.tracking.lib;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITrackService extends IInterface {
    void start() throws RemoteException;

    void stop() throws RemoteException;

    /**
     * The listener's binder travels with the call, so the service can call back into the caller's
     * process. The id may be null and is sent behind a presence flag.
     */
    void requestUpdates(ID id, ITrackListener listener) throws RemoteException;

    /**
     * Takes no id, unlike requestUpdates, and the matching removal call
     * removeRequestSingleListener takes no argument either.
     */
    void requestSingle(ITrackListener listener) throws RemoteException;

    void removeUpdates(ID id) throws RemoteException;

    void setMinSpanMillis(long millis) throws RemoteException;

    void setMinDistanceMeter(float distance) throws RemoteException;

    long getMinSpanMillis() throws RemoteException;

    float getMinDistanceMeter() throws RemoteException;

    Location getLastKnownLocation() throws RemoteException;

    void removeRequestSingleListener() throws RemoteException;

    /**
     * Service-side base that extends Binder so the object itself can be handed across processes,
     * leaving every interface method abstract for the implementing service.
     */
    abstract class Stub extends Binder implements ITrackService {
        /**
         * Transaction codes shared by Stub and Proxy; a code sent by one side must map to the same
         * method on the other, so renumbering one requires the same change on both ends.
         */
        static final int TRANSACTION_start = 1;
        static final int TRANSACTION_stop = 2;
        static final int TRANSACTION_requestUpdates = 3;
        static final int TRANSACTION_requestSingle = 4;
        static final int TRANSACTION_removeRequestSingleListener = 5;
        static final int TRANSACTION_removeUpdates = 6;
        static final int TRANSACTION_setMinSpanMillis = 7;
        static final int TRANSACTION_setMinDistanceMeter = 8;
        static final int TRANSACTION_getMinSpanMillis = 9;
        static final int TRANSACTION_getMinDistanceMeter = 10;
        static final int TRANSACTION_getLastKnownLocation = 11;

        /**
         * Interface token that each Proxy request writes first and that onTransact checks before
         * reading arguments; it also keys the queryLocalInterface lookup.
         */
        private static final String DESCRIPTOR = "com.ELTEVAN.tracking.lib.ITrackService";

        public Stub() {
            // Registers this object under DESCRIPTOR so a queryLocalInterface call in the same
            // process returns it directly instead of building a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process,
         * and otherwise a Proxy that marshals each call over the binder.
         */
        public static ITrackService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITrackService))) {
                return ((ITrackService) iin);
            }
            return new ITrackService.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the system's query for the interface name; answering
                // with DESCRIPTOR lets a remote caller identify this binder.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_start: {
                    // Fails the call when the token at the head of the parcel is not DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    return true;
                }
                case TRANSACTION_requestUpdates: {
                    data.enforceInterface(DESCRIPTOR);
                    ID _arg0;
                    // A leading int of 0 marks a null id; any other value means the ID's fields
                    // follow, matching the 1/0 flag that Proxy.requestUpdates writes.
                    if ((0 != data.readInt())) {
                        _arg0 = ID.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    ITrackListener _arg1;
                    // Wraps the received binder so the service can call back into the listener; in
                    // the listener's own process this resolves to the object itself.
                    _arg1 = ITrackListener.Stub.asInterface(data.readStrongBinder());
                    this.requestUpdates(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_requestSingle: {
                    data.enforceInterface(DESCRIPTOR);
                    ITrackListener _arg0;
                    _arg0 = ITrackListener.Stub.asInterface(data.readStrongBinder());
                    this.requestSingle(_arg0);
                    return true;
                }
                case TRANSACTION_removeRequestSingleListener: {
                    data.enforceInterface(DESCRIPTOR);
                    this.removeRequestSingleListener();
                    return true;
                }
                case TRANSACTION_removeUpdates: {
                    data.enforceInterface(DESCRIPTOR);
                    ID _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ID.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.removeUpdates(_arg0);
                    return true;
                }
                case TRANSACTION_setMinSpanMillis: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.setMinSpanMillis(_arg0);
                    return true;
                }
                case TRANSACTION_setMinDistanceMeter: {
                    data.enforceInterface(DESCRIPTOR);
                    float _arg0;
                    _arg0 = data.readFloat();
                    this.setMinDistanceMeter(_arg0);
                    return true;
                }
                case TRANSACTION_getMinSpanMillis: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getMinSpanMillis();
                    // Proxy reads the exception header before the result, so the header has to
                    // come first in the reply.
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getMinDistanceMeter: {
                    data.enforceInterface(DESCRIPTOR);
                    float _result = this.getMinDistanceMeter();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_getLastKnownLocation: {
                    data.enforceInterface(DESCRIPTOR);
                    Location _result = this.getLastKnownLocation();
                    reply.writeNoException();
                    // A null result is sent as 0 alone; otherwise 1 is followed by the Location's
                    // fields, the same flag Proxy.getLastKnownLocation reads.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling, which covers the system
            // codes and reports any others as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITrackService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // service, and an exception thrown by start on the service side does not reach
                    // this caller.
                    mRemote.transact(TRANSACTION_start, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void requestUpdates(ID id, ITrackListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors the flag read in onTransact: 1 followed by the ID's own fields, or 0
                    // alone for null.
                    if ((id != null)) {
                        _data.writeInt(1);
                        id.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null listener is sent as a null binder, and onTransact then gets null back
                    // from asInterface.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_requestUpdates, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void requestSingle(ITrackListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_requestSingle, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeRequestSingleListener() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_removeRequestSingleListener, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeUpdates(ID id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((id != null)) {
                        _data.writeInt(1);
                        id.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_removeUpdates, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setMinSpanMillis(long millis) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(millis);
                    mRemote.transact(TRANSACTION_setMinSpanMillis, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setMinDistanceMeter(float distance) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeFloat(distance);
                    mRemote.transact(TRANSACTION_setMinDistanceMeter, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public long getMinSpanMillis() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call that waits for the service to fill _reply.
                    mRemote.transact(TRANSACTION_getMinSpanMillis, _data, _reply, 0);
                    // Rethrows any exception the reply reports, before the value is read.
                    _reply.readException();
                    long _result = _reply.readLong();
                    return _result;
                } finally {
                    // Both parcels come from a pool and are returned to it in finally, whether
                    // transact succeeds or throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float getMinDistanceMeter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getMinDistanceMeter, _data, _reply, 0);
                    _reply.readException();
                    float _result = _reply.readFloat();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Location getLastKnownLocation() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getLastKnownLocation, _data, _reply, 0);
                    _reply.readException();
                    Location _result;
                    // A 0 flag means the service had no location yet, and the caller receives
                    // null.
                    if ((0 != _reply.readInt())) {
                        _result = Location.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
