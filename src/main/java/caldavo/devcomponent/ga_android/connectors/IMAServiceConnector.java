/*
 * Lets a client in another process request a drive-distance or drive-time area around a latitude
 * and longitude, with highway, tollway, one-way, mesh and network-level options. Both requests
 * return void, so any result can only come back through a registered ICallbackListener. Each Proxy
 * method makes a blocking transact on a Parcel that holds the interface token and then the
 * arguments. Stub.onTransact reads those back by position and calls the service's implementation,
 * so the write order and the read order must stay identical.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the drive-distance and drive-time area service, in the pattern of the theme
 * connector.
 */
public interface IMAServiceConnector extends IInterface {

	public abstract void bindGetMarketAnalysisByDriveDistance(String nameSpace, String url, double distance, double latitude, double longitude, boolean useHighway, boolean useTollway, int onewayMode, int divideMesh, int netLevel) throws RemoteException;
	public abstract void bindGetMarketAnalysisByDriveTime(String nameSpace, String url, int minutes, double latitude, double longitude, boolean useHighway, boolean useTollway, int onewayMode, int divideMesh, int netLevel) throws RemoteException;
	public abstract void addListener(ICallbackListener listener) throws RemoteException;
	public abstract void removeListener(ICallbackListener listener) throws RemoteException;
	public abstract void abortService() throws RemoteException;

	public static abstract class Stub extends Binder implements IMAServiceConnector {
		private static final String DESCRIPTOR = "caldavo.devcomponent.ga_android.connectors.IMAServiceConnector";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, shared by Proxy and
		 * onTransact. Changing one on only one side makes a call run a different method with
		 * misread arguments.
		 */
		static final int TRANSACTION_bindGetMarketAnalysisByDriveDistance = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_bindGetMarketAnalysisByDriveTime = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_abortService = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. In the service's own process it returns the local
		 * object, so no parceling happens. Otherwise it returns a Proxy.
		 */
		public static IMAServiceConnector asInterface(IBinder obj) {
			if((obj == null)) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((((iin != null)) && (iin instanceof IMAServiceConnector))) {
				return ((IMAServiceConnector)iin);
			}

			return new Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			// Answers the framework's descriptor query.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_bindGetMarketAnalysisByDriveDistance:
				// The call is rejected with a SecurityException unless the Proxy's interface token
				// matches DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				// Ten values are read in the Proxy's write order. These are two strings, then
				// distance, latitude and longitude as doubles, then the two flags stored as ints,
				// then onewayMode, divideMesh and netLevel. Any nonzero flag int counts as true.
				this.bindGetMarketAnalysisByDriveDistance(data.readString(), data.readString(), data.readDouble(), data.readDouble(), data.readDouble(), (data.readInt() != 0), (data.readInt() != 0), data.readInt(), data.readInt(), data.readInt());
				reply.writeNoException();
				return true;

			case TRANSACTION_bindGetMarketAnalysisByDriveTime:
				data.enforceInterface(DESCRIPTOR);
				// The layout matches the distance call except that the third value is minutes, an
				// int. Reading it with readDouble would shift every later field.
				this.bindGetMarketAnalysisByDriveTime(data.readString(), data.readString(), data.readInt(), data.readDouble(), data.readDouble(), (data.readInt() != 0), (data.readInt() != 0), data.readInt(), data.readInt(), data.readInt());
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

		private static class Proxy implements IMAServiceConnector {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void bindGetMarketAnalysisByDriveDistance(String nameSpace, String url, double distance, double latitude, double longitude, boolean useHighway, boolean useTollway, int onewayMode, int divideMesh, int netLevel) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					_data.writeDouble(distance);
					_data.writeDouble(latitude);
					_data.writeDouble(longitude);
					// Booleans travel as 1 or 0. For example, useHighway true and useTollway false
					// write 1 then 0, which onTransact turns back into true and false.
					_data.writeInt(useHighway ? 1 : 0);
					_data.writeInt(useTollway ? 1 : 0);
					_data.writeInt(onewayMode);
					_data.writeInt(divideMesh);
					_data.writeInt(netLevel);
					// Flags 0 make the caller block until the service's method returns.
					// readException then rethrows any exception the service side reported.
					this.mRemote.transact(TRANSACTION_bindGetMarketAnalysisByDriveDistance, _data, _replay, 0);
					_replay.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact
					// throws.
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bindGetMarketAnalysisByDriveTime(String nameSpace, String url, int minutes, double latitude, double longitude, boolean useHighway, boolean useTollway, int onewayMode, int divideMesh, int netLevel) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					// minutes is written with writeInt to match the readInt in onTransact.
					// Distance, by contrast, goes as a double.
					_data.writeInt(minutes);
					_data.writeDouble(latitude);
					_data.writeDouble(longitude);
					_data.writeInt(useHighway ? 1 : 0);
					_data.writeInt(useTollway ? 1 : 0);
					_data.writeInt(onewayMode);
					_data.writeInt(divideMesh);
					_data.writeInt(netLevel);
					// The same blocking two-way call as the distance request, with its own code.
					this.mRemote.transact(TRANSACTION_bindGetMarketAnalysisByDriveTime, _data, _replay, 0);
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
					// A null listener is sent as a null binder instead of failing here.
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
