/*
 * Lets a connector service hand each response back to a client in another process. The client
 * implements Stub and registers it through a connector's addListener. The connector side holds a
 * Proxy: its receiveXml packs the response text and service id into a Parcel and sends it.
 * Stub.onTransact then unpacks them in the same order and calls the client's own receiveXml.
 * GAServiceConnector.requestForGA makes this call for each registered listener after a request.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a connector service hands each response to its clients: the
 * response XML and the id of the service that produced it.
 */
public interface ICallbackListener extends IInterface {

	public abstract void receiveXml(String xml, int serviceId) throws RemoteException;

	public static abstract class Stub extends Binder implements ICallbackListener {
		private static final String DESCRIPTOR = "caldavo.devcomponent.ga_android.connectors.ICallbackListener";

		/**
		 * The only call code. Proxy and onTransact must agree on it, so both use this constant.
		 */
		static final int TRANSACTION_receiveXml = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ICallbackListener asInterface(IBinder obj) {
			if((obj == null)) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((((iin != null)) && (iin instanceof ICallbackListener))) {
				return ((ICallbackListener)iin);
			}

			return new Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_receiveXml:
				// A parcel whose leading interface token differs from DESCRIPTOR is rejected with
				// a SecurityException; the Proxy writes that token first.
				data.enforceInterface(DESCRIPTOR);
				// The string is read before the int because the Proxy writes xml before serviceId.
				this.receiveXml(data.readString(), data.readInt());
				reply.writeNoException();
				return true;

			}

			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements ICallbackListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void receiveXml(String xml, int serviceId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();

				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(xml);
					_data.writeInt(serviceId);
					// Flags 0 make this a two-way call: the sender blocks until the client's
					// receiveXml returns, and readException then rethrows any exception the client
					// side reported.
					this.mRemote.transact(TRANSACTION_receiveXml, _data, _replay, 0);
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
