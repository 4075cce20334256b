/*
 * Defines the Binder IPC contract for a theme service: listing themes, fetching one by id,
 * uploading one, managing callback listeners and stopping the service. asInterface gives
 * same-process callers the Stub directly and gives other callers a Proxy. For each call the Proxy
 * writes a token and the arguments into a Parcel, sends it under a fixed transaction code and
 * waits for the reply. Stub.onTransact checks the token, reads the arguments in the order they
 * were written and calls the matching abstract method, which the service supplies.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThemeServiceConnector extends IInterface {
	
	public abstract void bindGetThemeList(String nameSpace, String url) throws RemoteException;
	public abstract void bindGetTheme(String nameSpace, String url, int id) throws RemoteException;
	public abstract void bindUploadTheme(String nameSpace, String url, String formatId, int order, int x, int y, String object) throws RemoteException;
	
	public abstract void addListener(ICallbackListener listener) throws RemoteException;
	public abstract void removeListener(ICallbackListener listener) throws RemoteException;
	
	public abstract void abortService() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IThemeServiceConnector {
		/**
		 * Token sent before every request's arguments and verified by enforceInterface; a peer
		 * using a different string has all of its calls rejected.
		 */
		private static final String DESCRIPTOR = "caldavo.devcomponent.ga_android.connectors.IThemeServiceConnector";
		
		/**
		 * Proxy and onTransact share these codes, so reordering them changes which method a given
		 * number reaches on any peer built with the old order.
		 */
		static final int TRANSACTION_bindGetThemeList = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_bindGetTheme = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_bindUploadTheme = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 4;
		
		static final int TRANSACTION_abortService = IBinder.FIRST_CALL_TRANSACTION + 5;
		
		public Stub() {
			// Stores this object under DESCRIPTOR so that asInterface can find it through
			// queryLocalInterface when caller and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static IThemeServiceConnector asInterface(IBinder obj) {
			if((obj == null)) {
				return null;
			}
			
			// A non-null result means the service object is in this process and can be called
			// without a Parcel.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((((iin != null)) && (iin instanceof IThemeServiceConnector))) {
				return ((IThemeServiceConnector)iin);
			}
			
			// Otherwise each method call is forwarded across processes through the Proxy.
			return new Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			
			case TRANSACTION_bindGetThemeList:
				// Verifies the token before reading arguments; a mismatched request is refused.
				data.enforceInterface(DESCRIPTOR);
				this.bindGetThemeList(data.readString(), data.readString());
				reply.writeNoException();
				return true;
				
			case TRANSACTION_bindGetTheme:
				data.enforceInterface(DESCRIPTOR);
				// Reads nameSpace, url and then the int id, in the same order that
				// Proxy.bindGetTheme wrote them.
				this.bindGetTheme(data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				return true;
				
			case TRANSACTION_bindUploadTheme:
				data.enforceInterface(DESCRIPTOR);
				// Reads three strings, three ints and then a string, matching
				// Proxy.bindUploadTheme's writes of nameSpace, url, formatId, order, x, y and
				// object. Changing either side's order would feed values into the wrong
				// parameters.
				this.bindUploadTheme(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readString());
				reply.writeNoException();
				return true;
				
			case TRANSACTION_addListener:
				data.enforceInterface(DESCRIPTOR);
				// Turns the received binder back into a listener object before handing it to the
				// service.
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
			
			// Codes this switch does not handle are passed to Binder's default implementation.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
		private static class Proxy implements IThemeServiceConnector {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void bindGetThemeList(String nameSpace, String url) throws RemoteException {
				// Pooled Parcels for the request and the reply; the finally block returns both to
				// the pool whether or not the call succeeds.
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					
					// With flags 0 the call blocks until the service has run bindGetThemeList and
					// replied.
					this.mRemote.transact(TRANSACTION_bindGetThemeList, _data, _replay, 0);
					// Throws here if the service reported an exception; a normal reply returns
					// silently.
					_replay.readException();
				} finally {
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bindGetTheme(String nameSpace, String url, int id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					_data.writeInt(id);
					
					this.mRemote.transact(TRANSACTION_bindGetTheme, _data, _replay, 0);
					_replay.readException();
				} finally {
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bindUploadTheme(String nameSpace, String url, String formatId, int order, int x, int y,	String object) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					_data.writeString(formatId);
					_data.writeInt(order);
					_data.writeInt(x);
					_data.writeInt(y);
					// object is written last, after the three ints, which is where onTransact
					// reads it.
					_data.writeString(object);
					
					this.mRemote.transact(TRANSACTION_bindUploadTheme, _data, _replay, 0);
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
					// Only the listener's binder is transmitted; a null listener becomes a null
					// binder.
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
					// abortService has no arguments, so only the interface token is in the
					// request.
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
