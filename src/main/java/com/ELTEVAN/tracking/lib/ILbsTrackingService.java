/*
 * Defines the Binder calls between LbsTrackingManager and LbsTrackingService, with both ends in
 * one class. asInterface gives a caller either the local Stub, so calls run as plain method calls,
 * or a Proxy over a remote binder. Proxy starts each request with the interface token, writes the
 * arguments and makes a blocking transact. Stub.onTransact checks the token, reads the arguments
 * in the same order, runs the method, and writes a no-exception marker before any result. Nullable
 * parcelables travel as an int 0 for null, or an int 1 followed by the object, in both directions.
 */
package com.ELTEVAN.tracking.lib;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract of LbsTrackingService, used by LbsTrackingManager. Every call waits for the
 * service; Proxy writes the arguments in the order onTransact reads them.
 */
public interface ILbsTrackingService extends IInterface {
    /**
     * LbsTrackingService implements this by stopping the track service and then starting it again
     * only if tracking is enabled.
     */
    void rebootTrackService() throws RemoteException;

    boolean isTrackingEnabled() throws RemoteException;

    void setTrackingEnabled(boolean enabled) throws RemoteException;

    /** Interval in seconds between the locations stored as tracks. */
    void setTrackInterval(int sec) throws RemoteException;

    int getTrackInterval() throws RemoteException;

    /** True while the hub connection is open. */
    boolean isConnected() throws RemoteException;

    void requestSingle(ITrackListener listener) throws RemoteException;

    void removeRequestSingleListener() throws RemoteException;

    Location getLastKnownLocation() throws RemoteException;

    void setSendTracking(boolean send) throws RemoteException;

    void callSendTrack(String authKey, DeviceLocation location) throws RemoteException;

    void addListener(ID id, String authKey, ILbsTrackingListener listener) throws RemoteException;

    void removeListener(ID id) throws RemoteException;

    abstract class Stub extends Binder implements ILbsTrackingService {
        /**
         * The codes must stay contiguous from 1 to 13, because onTransact rejects anything outside
         * TRANSACTION_rebootTrackService..TRANSACTION_removeListener before it reaches the switch.
         */
        static final int TRANSACTION_rebootTrackService = 1;
        static final int TRANSACTION_isTrackingEnabled = 2;
        static final int TRANSACTION_setTrackingEnabled = 3;
        static final int TRANSACTION_setTrackInterval = 4;
        static final int TRANSACTION_getTrackInterval = 5;
        static final int TRANSACTION_isConnected = 6;
        static final int TRANSACTION_requestSingle = 7;
        static final int TRANSACTION_removeRequestSingleListener = 8;
        static final int TRANSACTION_getLastKnownLocation = 9;
        static final int TRANSACTION_setSendTracking = 10;
        static final int TRANSACTION_callSendTrack = 11;
        static final int TRANSACTION_addListener = 12;
        static final int TRANSACTION_removeListener = 13;

        /**
         * Proxy writes this string as the interface token and onTransact enforces it, so both
         * sides must carry the same value.
         */
        private static final String DESCRIPTOR = "com.ELTEVAN.tracking.lib.ILbsTrackingService";

        public Stub() {
            // Registering the descriptor is what lets queryLocalInterface in asInterface find this
            // object inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A service in the same process is returned itself, so calls run directly; any other
         * binder is wrapped in a Proxy.
         */
        public static ILbsTrackingService asInterface(IBinder obj) {
            // A null binder, for example from a failed bind, yields null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILbsTrackingService) {
                return (ILbsTrackingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The system's interface query is answered with the descriptor before the token check,
            // because that request carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code, including Binder's own system codes, goes to Binder.onTransact,
            // which returns false for codes it does not know.
            if (code < TRANSACTION_rebootTrackService || code > TRANSACTION_removeListener) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the token written by Proxy.obtain; a mismatch throws SecurityException and no
            // method runs.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_rebootTrackService:
                    rebootTrackService();
                    // The no-exception marker must come first, because Proxy.call reads it with
                    // readException before reading any result.
                    reply.writeNoException();
                    break;
                case TRANSACTION_isTrackingEnabled: {
                    boolean result = isTrackingEnabled();
                    reply.writeNoException();
                    // Booleans travel as ints 1 and 0; Proxy treats any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setTrackingEnabled:
                    setTrackingEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_setTrackInterval:
                    setTrackInterval(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getTrackInterval: {
                    int result = getTrackInterval();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_isConnected: {
                    boolean result = isConnected();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_requestSingle:
                    // A null binder becomes a null listener, which mirrors Proxy writing null for
                    // a null listener.
                    requestSingle(ITrackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_removeRequestSingleListener:
                    removeRequestSingleListener();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getLastKnownLocation: {
                    Location result = getLastKnownLocation();
                    reply.writeNoException();
                    // The return-value flag goes to Location.writeToParcel; the 0/1 marker lets
                    // Proxy return null when the service has no location.
                    writeNullable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_setSendTracking:
                    setSendTracking(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_callSendTrack: {
                    String authKey = data.readString();
                    // The auth key is read before the nullable location, in the same order
                    // Proxy.callSendTrack writes them.
                    DeviceLocation location = (0 != data.readInt()) ? DeviceLocation.CREATOR.createFromParcel(data) : null;
                    callSendTrack(authKey, location);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addListener: {
                    // The order is nullable ID, then auth key, then listener binder, matching
                    // Proxy.addListener; reading in any other order would misparse the parcel.
                    ID id = (0 != data.readInt()) ? ID.CREATOR.createFromParcel(data) : null;
                    String authKey = data.readString();
                    addListener(id, authKey, ILbsTrackingListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeListener:
                    removeListener((0 != data.readInt()) ? ID.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    break;
            }
            // Every code that passed the range check ends here as handled.
            return true;
        }

        /** Writes 0 for null, else 1 and the object, as the reading side expects. */
        static void writeNullable(Parcel parcel, Parcelable value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements ILbsTrackingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The raw remote binder is returned, so a Proxy can be passed on or compared by
                // its binder.
                return mRemote;
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                // The token goes first, because onTransact calls enforceInterface before reading
                // any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends data (recycled here) and returns the reply once its exception marker is read. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make a two-way call, so the calling thread blocks until the
                    // service's onTransact returns and fills the reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows on this side an exception the service wrote in place of the
                    // no-exception marker.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled in every case, so callers must not use it
                    // after passing it in.
                    data.recycle();
                }
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                // Void calls have nothing to read after the exception marker, so the reply is
                // recycled at once.
                call(code, data).recycle();
            }

            private int callInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // Reads the single int result that follows the marker; boolean callers compare
                    // it with 0.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void rebootTrackService() throws RemoteException {
                callVoid(TRANSACTION_rebootTrackService, obtain());
            }

            @Override
            public boolean isTrackingEnabled() throws RemoteException {
                return callInt(TRANSACTION_isTrackingEnabled, obtain()) != 0;
            }

            @Override
            public void setTrackingEnabled(boolean enabled) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(enabled ? 1 : 0);
                callVoid(TRANSACTION_setTrackingEnabled, data);
            }

            @Override
            public void setTrackInterval(int sec) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(sec);
                callVoid(TRANSACTION_setTrackInterval, data);
            }

            @Override
            public int getTrackInterval() throws RemoteException {
                return callInt(TRANSACTION_getTrackInterval, obtain());
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return callInt(TRANSACTION_isConnected, obtain()) != 0;
            }

            @Override
            public void requestSingle(ITrackListener listener) throws RemoteException {
                Parcel data = obtain();
                // A null listener is sent as a null binder, which Stub turns back into null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                callVoid(TRANSACTION_requestSingle, data);
            }

            @Override
            public void removeRequestSingleListener() throws RemoteException {
                callVoid(TRANSACTION_removeRequestSingleListener, obtain());
            }

            @Override
            public Location getLastKnownLocation() throws RemoteException {
                Parcel reply = call(TRANSACTION_getLastKnownLocation, obtain());
                try {
                    // Mirrors writeNullable: a 0 marker gives null, otherwise a Location follows.
                    return (0 != reply.readInt()) ? Location.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setSendTracking(boolean send) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(send ? 1 : 0);
                callVoid(TRANSACTION_setSendTracking, data);
            }

            @Override
            public void callSendTrack(String authKey, DeviceLocation location) throws RemoteException {
                Parcel data = obtain();
                data.writeString(authKey);
                // Flags 0 are used for arguments; only Stub's return values use
                // PARCELABLE_WRITE_RETURN_VALUE.
                writeNullable(data, location, 0);
                callVoid(TRANSACTION_callSendTrack, data);
            }

            @Override
            public void addListener(ID id, String authKey, ILbsTrackingListener listener) throws RemoteException {
                Parcel data = obtain();
                writeNullable(data, id, 0);
                data.writeString(authKey);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                callVoid(TRANSACTION_addListener, data);
            }

            @Override
            public void removeListener(ID id) throws RemoteException {
                Parcel data = obtain();
                // The ID is written with the same nullable format that onTransact reads for
                // removeListener.
                writeNullable(data, id, 0);
                callVoid(TRANSACTION_removeListener, data);
            }
        }
    }
}
