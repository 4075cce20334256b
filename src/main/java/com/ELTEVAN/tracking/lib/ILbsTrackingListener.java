/*
 * Binder interface for sending center pushes and location updates from one process to another.
 * Stub is subclassed on the receiving side and turns each incoming transaction code back into a
 * method call. Proxy is used on the calling side and writes each call into a Parcel. Every call is
 * one-way, so the caller gets no result or exception back from the receiver. Each argument is
 * written as an int marker, 1 followed by the object or 0 for null, after the interface token.
 */
package com.ELTEVAN.tracking.lib;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILbsTrackingListener extends IInterface
	{
	
	abstract class Stub extends Binder implements ILbsTrackingListener
		{
		
		/**
		 * Written by the Proxy as the interface token and checked by enforceInterface in
		 * onTransact; both ends must use the same string.
		 */
		private static final String DESCRIPTOR = "com.ELTEVAN.tracking.lib.ILbsTrackingListener";
		/**
		 * Codes are the wire identity of each method, so Stub and Proxy must agree and existing
		 * numbers must not be reused.
		 */
		static final int TRANSACTION_onCenterPush = 1;
		static final int TRANSACTION_onLocationChanged = 2;
        static final int TRANSACTION_onLocationChangedUnConditional = 3;

		
		public Stub()
			{
			this.attachInterface( this, DESCRIPTOR );
			}
		
		/**
		 * When the binder lives in this process, queryLocalInterface returns the Stub itself and
		 * calls are direct; otherwise they go through a Proxy.
		 */
		public static ILbsTrackingListener asInterface(IBinder obj)
			{
			if ( obj == null )
				{
				return null;
				}
			
			IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
			
			if ( iin != null && iin instanceof ILbsTrackingListener )
				{
				return (ILbsTrackingListener)iin;
				}
			
			return new Proxy( obj );
			}
		
		@Override
		public IBinder asBinder()
			{
			return this;
			}
		
		/**
		 * Returns true for the three known codes and the interface query; any other code is passed
		 * to Binder's default handling.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
			{
			switch (code)
				{
				// Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
				case INTERFACE_TRANSACTION:
					{
					reply.writeString( DESCRIPTOR );
					return true;
					}
				case TRANSACTION_onCenterPush:
					{
					data.enforceInterface( DESCRIPTOR );
					CenterPushMessage message = null;
					
					// A 0 marker means the sender passed null, and onCenterPush is still called,
					// with null.
					if ( data.readInt() != 0 )
						{
						message = CenterPushMessage.CREATOR.createFromParcel( data );
						}
					
					onCenterPush( message );
					return true;
					}
				case TRANSACTION_onLocationChanged:
					{
					data.enforceInterface( DESCRIPTOR );
					Location location = null;
					
					// The Location is rebuilt with the platform's Location.CREATOR, matching the
					// Proxy's location.writeToParcel.
					if ( data.readInt() != 0 )
						{
						location = Location.CREATOR.createFromParcel( data );
						}
					
					this.onLocationChanged( location );
					return true;
					}
                case TRANSACTION_onLocationChangedUnConditional:
				{
					data.enforceInterface( DESCRIPTOR );
					Location location = null;

					if ( data.readInt() != 0 )
						{
						location = Location.CREATOR.createFromParcel( data );
						}

					this.onLocationChangedUnConditional( location );
					return true;
				}
				}
			
			return super.onTransact( code, data, reply, flags );
			}
		
		private static class Proxy implements ILbsTrackingListener
			{
		
			private IBinder mRemote;
			
			Proxy(IBinder remote)
				{
				mRemote = remote;
				}
			
			@Override
			public IBinder asBinder()
				{
				return mRemote;
				}
			
			public String getInterfaceDescriptor()
				{
				return DESCRIPTOR;
				}
		
			@Override
			public void onCenterPush(CenterPushMessage message) throws RemoteException
				{
				Parcel _data = Parcel.obtain();
				try
					{
					_data.writeInterfaceToken( DESCRIPTOR );
					
					// The marker lets null cross the wire; Stub reads it before deciding whether
					// to unparcel a message.
					if ( message != null )
						{
						_data.writeInt( 1 );
						message.writeToParcel( _data, 0 );
						}
					else
						{
						_data.writeInt( 0 );
						}
					// FLAG_ONEWAY with a null reply Parcel means transact returns without waiting,
					// so a failure in the receiver is not seen here.
					mRemote.transact( Stub.TRANSACTION_onCenterPush, _data, null, FLAG_ONEWAY );
					}
				finally
					{
					// The Parcel is recycled in finally so the pooled object is returned even if
					// writing or transact throws.
					_data.recycle();
					}
				}
			
			@Override
			public void onLocationChanged(Location location) throws RemoteException
				{
				Parcel _data = Parcel.obtain();
				try
					{
					_data.writeInterfaceToken( DESCRIPTOR );
					
					if ( location != null )
						{
						_data.writeInt( 1 );
						location.writeToParcel( _data, 0 );
						}
					else
						{
						_data.writeInt( 0 );
						}
					mRemote.transact( Stub.TRANSACTION_onLocationChanged, _data, null, FLAG_ONEWAY );
					}
				finally
					{
					_data.recycle();
					}
				}

            @Override
            public void onLocationChangedUnConditional(Location location) throws RemoteException
                {
                Parcel _data = Parcel.obtain();
                try
                    {
                    _data.writeInterfaceToken( DESCRIPTOR );

                    if ( location != null )
                        {
                        _data.writeInt( 1 );
                        location.writeToParcel( _data, 0 );
                        }
                    else
                        {
                        _data.writeInt( 0 );
                        }
                    // Same encoding as onLocationChanged; only the transaction code differs, so
                    // the receiver tells the two calls apart by code alone.
                    mRemote.transact( Stub.TRANSACTION_onLocationChangedUnConditional, _data, null, FLAG_ONEWAY );
                    }
                finally
                    {
                    _data.recycle();
                    }
                }

			}
		
		}
	
	/**
	 * Implemented by the receiving Stub subclass; a null argument is possible whenever the caller
	 * passed null.
	 */
	void onCenterPush(CenterPushMessage message) throws RemoteException;
	void onLocationChanged(Location location) throws RemoteException;
    void onLocationChangedUnConditional(Location location) throws RemoteException;

	}
