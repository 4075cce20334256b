/*
 * Lets a client in another process drive the image service. The client gets an
 * IImageServiceConnector from Stub.asInterface, registers an ICallbackListener and calls
 * bindGetMapImage with a URL and a parameter string. Every method returns void, so any result can
 * only come back through a listener. Each Proxy method writes the interface token and its
 * arguments into a Parcel and makes a blocking transact. Stub.onTransact reads them back in the
 * same order and calls the service's implementation.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the image service, in the pattern of the theme connector.
 */
public interface IImageServiceConnector extends IInterface {

	public abstract void bindGetMapImage(String url, String parameter) throws RemoteException;
	public abstract void addListener(ICallbackListener listener) throws RemoteException;
	public abstract void removeListener(ICallbackListener listener) throws RemoteException;
	public abstract void abortService() throws RemoteException;

	public static abstract class Stub extends Binder implements IImageServiceConnector {
		private static final String DESCRIPTOR = "caldavo.devcomponent.ga_android.connectors.IImageServiceConnector";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, shared by Proxy and
		 * onTransact. Renumbering them breaks any client built with other values, because a code
		 * would then dispatch to the wrong method.
		 */
		static final int TRANSACTION_bindGetMapImage = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_abortService = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. If the service lives in the caller's process, it returns
		 * the local object itself, so calls skip parceling. Otherwise it returns a Proxy that
		 * marshals each call.
		 */
		public static IImageServiceConnector asInterface(IBinder obj) {
			if((obj == null)) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((((iin != null)) && (iin instanceof IImageServiceConnector))) {
				return ((IImageServiceConnector)iin);
			}

			return new Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			// Answers the framework's descriptor query so the binder's interface name can be
			// checked.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_bindGetMapImage:
				data.enforceInterface(DESCRIPTOR);
				// Values are read in the Proxy's write order, url then parameter. Swapping either
				// side would silently swap the two strings.
				this.bindGetMapImage(data.readString(), data.readString());
				reply.writeNoException();
				return true;

			case TRANSACTION_addListener:
				data.enforceInterface(DESCRIPTOR);
				// The listener arrives as a raw binder and is wrapped by
				// ICallbackListener.Stub.asInterface. A null written by the Proxy reaches
				// addListener as null.
				this.addListener(ICallbackListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case TRANSACTION_removeListener:
				data.enforceInterface(DESCRIPTOR);
				// Removal receives a binder for the same listener. RemoteCallbackList, as used by
				// GAServiceConnector, matches listeners by their binder.
				this.removeListener(ICallbackListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case TRANSACTION_abortService:
				data.enforceInterface(DESCRIPTOR);
				this.abortService();
				reply.writeNoException();
				return true;

			}

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IImageServiceConnector {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void bindGetMapImage(String url, String parameter) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(url);
					_data.writeString(parameter);
					// Flags 0: the caller waits until the service's bindGetMapImage returns.
					this.mRemote.transact(TRANSACTION_bindGetMapImage, _data, _replay, 0);
					_replay.readException();
				} finally {
					// Both parcels are recycled in finally, so they return to the pool even when
					// transact throws.
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void addListener(ICallbackListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					// A null listener is sent as a null binder instead of failing on the client
					// side.
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_addListener, _data, _replay, 0);
					_replay.readException();
				} finally {
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removeListener(ICallbackListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_removeListener, _data, _replay, 0);
					_replay.readException();
				} finally {
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void abortService() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					this.mRemote.transact(TRANSACTION_abortService, _data, _replay, 0);
					_replay.readException();
				} finally {
					_replay.recycle();
					_data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
