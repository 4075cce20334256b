/*
 * Opaque random identifier wrapping a UUID that can be passed through a Parcel and used as a map
 * key. create() is the only public way to make one, and equality and hashing delegate to the UUID.
 */
package com.ELTEVAN.tracking.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public final class ID implements Parcelable
	{
	
	public static ID create()
		{
		return new ID();
		}
	
	private final UUID mUUID;
	
	private ID()
		{
		mUUID = UUID.randomUUID();
		}
	
	/**
	 * Reads the most significant half first, matching writeToParcel, so a round trip gives an
	 * equal ID.
	 */
	private ID(Parcel in)
		{
		mUUID = new UUID( in.readLong(), in.readLong() );
		}
	
	@Override
	public String toString()
		{
		return mUUID.toString();
		}
	
	@Override
	public boolean equals(Object o)
		{
		if (this == o)
			return true;
		// Exact class match, so an ID never equals an instance of any other class, even with the
		// same UUID text.
		if (o == null || getClass() != o.getClass())
			return false;
		
		ID id = (ID)o;
		
		return mUUID.equals( id.mUUID );
		
		}
	
	@Override
	public int hashCode()
		{
		return mUUID.hashCode();
		}
	
	@Override
	public int describeContents()
		{
		return 0;
		}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeLong( mUUID.getMostSignificantBits() );
		dest.writeLong( mUUID.getLeastSignificantBits() );
		}
	
	public static final Creator<ID> CREATOR = new Creator<ID>()
		{
		
		@Override
		public ID createFromParcel(Parcel source)
			{
			return new ID( source );
			}
		
		@Override
		public ID[] newArray(int size)
			{
			return new ID[size];
			}
		
		};
	
	}
