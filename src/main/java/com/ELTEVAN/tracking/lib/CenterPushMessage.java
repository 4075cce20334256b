/*
 * Immutable pair of a push id and its contents that can cross process boundaries as a Parcelable.
 * writeToParcel writes the id then the contents, and the Parcel constructor reads them back in
 * that same order, so the two must change together.
 */
package com.ELTEVAN.tracking.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class CenterPushMessage implements Parcelable
	{
	
	private final String mCenterPushId;
	private final String mContents;
	
	public CenterPushMessage(String centerPushId, String contents)
		{
		mCenterPushId = centerPushId;
		mContents = contents;
		}
	
	/**
	 * Java evaluates the arguments left to right, so the first readString gets the id and the
	 * second gets the contents.
	 */
	public CenterPushMessage(Parcel in)
		{
		this(in.readString(), in.readString());
		}
	
	public String getCenterPushId()
		{
		return mCenterPushId;
		}
	
	public String getContents()
		{
		return mContents;
		}
	
	@Override
	public int describeContents()
		{
		return 0;
		}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeString( mCenterPushId );
		dest.writeString( mContents );
		}
	
	/**
	 * Used by Parcel and by ILbsTrackingListener.Stub to rebuild a message from the bytes that
	 * writeToParcel produced.
	 */
	public static final Creator<CenterPushMessage> CREATOR = new Creator<CenterPushMessage>()
		{
		
		@Override
		public CenterPushMessage createFromParcel(Parcel source)
			{
			return new CenterPushMessage( source );
			}
		
		@Override
		public CenterPushMessage[] newArray(int size)
			{
			return new CenterPushMessage[size];
			}
		
		};
	
	}
