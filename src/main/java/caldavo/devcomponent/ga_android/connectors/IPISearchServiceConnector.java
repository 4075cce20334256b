/*
 * Lets a client in another process search by landmark name, with a count and a page, or by
 * address, with a level, against a SOAP namespace and URL. Both searches return void, so any
 * result can only come back through a registered ICallbackListener. Each Proxy method makes a
 * blocking transact carrying the interface token and its arguments. Stub.onTransact reads them
 * back in the same order and calls the service's implementation.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the address and landmark search service, in the pattern of the theme
 * connector.
 */
public interface IPISearchServiceConnector extends IInterface {

	public abstract void bindSearchByLandmark(String nameSpace, String url, String landmark, int sendCount, int pageView) throws RemoteException;
	public abstract void bindSearchByAddress(String nameSpace, String url, String address, int level) throws RemoteException;
	public abstract void addListener(ICallbackListener listener) throws RemoteException;
	public abstract void removeListener(ICallbackListener listener) throws RemoteException;
	public abstract void abortService() throws RemoteException;

	public static abstract class Stub extends Binder implements IPISearchServiceConnector {
		private static final String DESCRIPTOR = "caldavo.devcomponent.ga_android.connectors.IPISearchServiceConnector";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, shared by Proxy and
		 * onTransact. Changing one on only one side routes a landmark search to the address
		 * method, or the reverse.
		 */
		static final int TRANSACTION_bindSearchByLandmark = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_bindSearchByAddress = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_abortService = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. In the service's own process it returns the local
		 * object. Otherwise it returns a Proxy.
		 */
		public static IPISearchServiceConnector asInterface(IBinder obj) {
			if((obj == null)) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((((iin != null)) && (iin instanceof IPISearchServiceConnector))) {
				return ((IPISearchServiceConnector)iin);
			}

			return new Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_bindSearchByLandmark:
				data.enforceInterface(DESCRIPTOR);
				// Values are read in the Proxy's write order: nameSpace, url, landmark, then
				// sendCount and pageView as ints.
				this.bindSearchByLandmark(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt());
				reply.writeNoException();
				return true;

			case TRANSACTION_bindSearchByAddress:
				data.enforceInterface(DESCRIPTOR);
				// The layout is like the landmark call but with one int, level, after the address.
				// A mismatch with the Proxy would misread the trailing ints.
				this.bindSearchByAddress(data.readString(), data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				return true;

			case TRANSACTION_addListener:
				data.enforceInterface(DESCRIPTOR);
				// The listener binder is wrapped by ICallbackListener.Stub.asInterface; a null
				// binder gives null.
				this.addListener(ICallbackListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case TRANSACTION_removeListener:
				data.enforceInterface(DESCRIPTOR);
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

		private static class Proxy implements IPISearchServiceConnector {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void bindSearchByLandmark(String nameSpace, String url, String landmark, int sendCount, int pageView) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					// String order here must match onTransact exactly, because all three are plain
					// strings and a swap would not be detected.
					_data.writeString(landmark);
					_data.writeInt(sendCount);
					_data.writeInt(pageView);
					// Flags 0: the caller blocks until the search method on the service side
					// returns.
					this.mRemote.transact(TRANSACTION_bindSearchByLandmark, _data, _replay, 0);
					_replay.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact
					// throws.
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bindSearchByAddress(String nameSpace, String url, String address, int level) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					// address goes after nameSpace and url, the same position that landmark takes
					// in the other call.
					_data.writeString(address);
					_data.writeInt(level);
					this.mRemote.transact(TRANSACTION_bindSearchByAddress, _data, _replay, 0);
					_replay.readException();
				} finally {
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
					// A null listener is sent as a null binder.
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
