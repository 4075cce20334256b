/*
 * Defines a Binder IPC contract through which a client asks a statistics service to prepare
 * requests, register or drop callback listeners, and stop it. A client gets an implementation from
 * asInterface. In the service's own process that is the Stub itself; otherwise it is a Proxy that
 * writes each call's arguments into a Parcel and sends it under a numbered transaction. On the
 * service side, Stub.onTransact reads the arguments back in the same order and dispatches to the
 * abstract methods the service implements. Every call waits for a reply, so an exception raised by
 * the service is rethrown to the caller.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStatisticsServiceConnector extends IInterface {
	
	public abstract void bindGetStatisticsList(String nameSpace, String url) throws RemoteException;
	public abstract void bindGetStatisticsCategoryList(String nameSpace, String url, int dataType) throws RemoteException;
	public abstract void bindGetItemList(String nameSpace, String url, int dataType) throws RemoteException;
	
	public abstract void addListener(ICallbackListener listener) throws RemoteException;
	public abstract void removeListener(ICallbackListener listener) throws RemoteException;
	
	public abstract void abortService() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IStatisticsServiceConnector {
		/**
		 * Interface token written at the head of every request and checked by enforceInterface; it
		 * is also the answer to INTERFACE_TRANSACTION. Both sides must use the identical string,
		 * or each call is rejected.
		 */
		private static final String DESCRIPTOR = "caldavo.devcomponent.ga_android.connectors.IStatisticsServiceConnector";
		
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION. Proxy sends these constants and onTransact
		 * matches them, so a client and a service built with different numbering would dispatch a
		 * call to the wrong method.
		 */
		static final int TRANSACTION_bindGetStatisticsList = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_bindGetStatisticsCategoryList = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_bindGetItemList = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 4;
		
		static final int TRANSACTION_abortService = IBinder.FIRST_CALL_TRANSACTION + 5;

		
		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it for callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static IStatisticsServiceConnector asInterface(IBinder obj) {
			if((obj == null)) {
				return null;
			}
			
			// Returns the Stub itself when the binder lives in this process, so in-process callers
			// skip parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if((((iin != null)) && (iin instanceof IStatisticsServiceConnector))) {
				return ((IStatisticsServiceConnector)iin);
			}
			
			// The binder belongs to another process, so it is wrapped and each call is marshalled.
			return new Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			
			case TRANSACTION_bindGetStatisticsList:
				// Rejects the request when its interface token differs from DESCRIPTOR, before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the two readString calls yield
				// nameSpace and then url, matching the order in which Proxy wrote them.
				this.bindGetStatisticsList(data.readString(), data.readString());
				// Marks the reply as successful; the Proxy's readException consumes this header.
				reply.writeNoException();
				return true;

			case TRANSACTION_bindGetStatisticsCategoryList:
				data.enforceInterface(DESCRIPTOR);
				this.bindGetStatisticsCategoryList(data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				return true;
				
			case TRANSACTION_bindGetItemList:
				data.enforceInterface(DESCRIPTOR);
				this.bindGetItemList(data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				return true;
				
			case TRANSACTION_addListener:
				data.enforceInterface(DESCRIPTOR);
				// The listener arrives as a binder and is turned back into an ICallbackListener;
				// for a remote caller this is a proxy to the caller's own object.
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
		
		private static class Proxy implements IStatisticsServiceConnector {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void bindGetStatisticsList(String nameSpace, String url) throws RemoteException {
				// Both Parcels come from the shared pool and are recycled in the finally block,
				// even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					
					// Flags 0 makes this a blocking call that returns only after the service has
					// replied.
					this.mRemote.transact(TRANSACTION_bindGetStatisticsList, _data, _replay, 0);
					// Rethrows an exception that the service wrote into the reply; otherwise it
					// returns normally.
					_replay.readException();
				} finally {
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bindGetStatisticsCategoryList(String nameSpace, String url, int dataType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					_data.writeInt(dataType);
					
					this.mRemote.transact(TRANSACTION_bindGetStatisticsCategoryList, _data, _replay, 0);
					_replay.readException();
				} finally {
					_replay.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bindGetItemList(String nameSpace, String url, int dataType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _replay = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(getInterfaceDescriptor());
					_data.writeString(nameSpace);
					_data.writeString(url);
					_data.writeInt(dataType);
					
					this.mRemote.transact(TRANSACTION_bindGetItemList, _data, _replay, 0);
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
					// Only the interface token is sent because abortService takes no arguments.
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
