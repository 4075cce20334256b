/*
 * Mutable record of one position fix plus vehicle readings such as mileage, engine speed,
 * temperatures, acceleration, door and toll state, filled through setters or the constructors.
 * Only the first nine fields (provider, time, latitude, longitude, altitude, speed, bearing,
 * accuracy, terminal flag) are written to and read from a Parcel. Every other field comes back at
 * its declared default after a Parcel round trip. The has* methods treat NaN as "no value" for
 * altitude, speed and bearing.
 */
package com.ELTEVAN.tracking.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceLocation implements Parcelable
	{
	
	/**
	 * Strings default to "" rather than null, so getters on a new instance never return null
	 * unless a setter stored null.
	 */
	private String mProvider = "";
	private long mTime = 0;
	private double mLatitude = 0;
	private double mLongitude = 0;
	private double mAltitude = 0;
	private float mSpeed = 0;
	private float mBearing = 0;

    /**
     * Held as text, not a number; the full constructor fills it from its gpsSnr argument.
     */
    private String mAccuracy = "";
	private String mTerminalFlag = "";
	

	/**
	 * From here down, no field is part of the Parcel format, so a copy made through CREATOR has 0,
	 * null or "" here.
	 */
	private double mMileage = 0;

    private int mEngineSpeed = 0;

    /**
     * Boxed so that null can mean no reading, unlike the int fields, where 0 is both the default
     * and a valid value.
     */
    private Integer mTemperature1 = null;
    private Integer mTemperature2 = null;

    private int mAccelerationX = 0;
    private int mAccelerationY = 0;
    private int mAccelerationZ = 0;
    private int mAngularVelocity = 0;

    private String mDoor = "";

    private int mSimpleEquipment = 0;

    private String mStateRecord = "";

	private String mRouteMode = "";
	
	private String mToll = "";
	
	public DeviceLocation()
		{
		}
	
	public DeviceLocation(String provider)
		{
		mProvider = provider;
		}
	
	/**
	 * The parameter order matches the Parcel write order, which lets the Parcel constructor
	 * delegate here directly.
	 */
	public DeviceLocation(String provider, long time, double latitude, double longitude, double altitude, float speed,
                          float bearing, String gpsSnr, String terminalFlag)
		{
		mProvider = provider;
		mTime = time;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mSpeed = speed;
		mBearing = bearing;
        mAccuracy = gpsSnr;
		mTerminalFlag = terminalFlag;
		}
	
	/**
	 * The reads run left to right in the same order as writeToParcel: string, long, three doubles,
	 * two floats, two strings; any change to one side must be mirrored on the other.
	 */
	public DeviceLocation(Parcel in)
		{
		this(in.readString(), in.readLong(), in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in
			.readFloat(), in.readString(), in.readString());
		}
	
	public long getTime()
		{
		return mTime;
		}
	
	public void setTime(long time)
		{
		mTime = time;
		}
	
	public double getLatitude()
		{
		return mLatitude;
		}
	
	public void setLatitude(double latitude)
		{
		mLatitude = latitude;
		}
	
	public double getLongitude()
		{
		return mLongitude;
		}
	
	public void setLongitude(double longitude)
		{
		mLongitude = longitude;
		}
	
	public double getAltitude()
		{
		return mAltitude;
		}
	
	public void setAltitude(double altitude)
		{
		mAltitude = altitude;
		}
	
	public float getSpeed()
		{
		return mSpeed;
		}
	
	public void setSpeed(float speed)
		{
		mSpeed = speed;
		}
	
	public float getBearing()
		{
		return mBearing;
		}
	
	public void setBearing(float bearing)
		{
		mBearing = bearing;
		}
	
	public String getAccuracy()
		{
		return mAccuracy;
		}
	
	public void setAccuracy(String accuracy)
		{
        this.mAccuracy = accuracy;
		}
	
	public String getProvider()
		{
		return mProvider;
		}
	
	public void setProvider(String provider)
		{
		mProvider = provider;
		}

	public String getTerminalFlag()
		{
		return mTerminalFlag;
		}

	public void setTerminalFlag(String Flag)
		{
		this.mTerminalFlag = Flag;
		}

	public double getMileage()
		{
		return mMileage;
		}

	public void setMileage(double mMileage)
		{
		this.mMileage = mMileage;
		}

    public int getEngineSpeed()
        {
        return mEngineSpeed;
        }

    public void setEngineSpeed(int engineSpeed)
        {
        this.mEngineSpeed = engineSpeed;
        }

    public Integer getTemperature1()
        {
        return mTemperature1;
        }

    public void setTemperature1(Integer temperature1)
        {
        this.mTemperature1 = temperature1;
        }

    public Integer getTemperature2()
        {
        return mTemperature2;
        }

    public void setTemperature2(Integer temperature2)
        {
        this.mTemperature2 = temperature2;
        }

    public int getAccelerationX()
        {
        return mAccelerationX;
        }

    public void setAccelerationX(int acceleration)
        {
        this.mAccelerationX = acceleration;
        }

    public int getAccelerationY()
        {
        return mAccelerationY;
        }

    public void setAccelerationY(int acceleration)
        {
        this.mAccelerationY = acceleration;
        }

    public int getAccelerationZ()
        {
        return mAccelerationZ;
        }

    public void setAccelerationZ(int acceleration)
        {
        this.mAccelerationZ = acceleration;
        }

    public int getAngularVelocity()
        {
        return mAngularVelocity;
        }

    public void setAngularVelocity(int angularVelocity)
        {
        this.mAngularVelocity = angularVelocity;
        }

    public String getDoor()
        {
        return mDoor;
        }

    public void setDoor(String door)
        {
        this.mDoor = door;
        }

    public int getSimpleEquipment()
        {
        return mSimpleEquipment;
        }

    public void setSimpleEquipment(int simpleEquipment)
        {
        this.mSimpleEquipment = simpleEquipment;
        }

    public String getStateRecord()
        {
        return mStateRecord;
        }

    public void setStateRecord(String stateRecord)
        {
        this.mStateRecord = stateRecord;
        }

	public String getRouteMode()
		{ return mRouteMode; }

	public void setRouteMode(String routeMode)
		{ this.mRouteMode = routeMode; }
	
	public String getToll()
		{
		return mToll;
		}
	
	public void setToll(String toll)
		{
		this.mToll = toll;
		}
	
	/**
	 * Because fields start at 0 and not NaN, a fresh instance reports true here; false only after
	 * NaN has been stored.
	 */
	public boolean hasAltitude()
		{
		return !Double.isNaN( mAltitude );
		}
	
	public boolean hasSpeed()
		{
		return !Float.isNaN( mSpeed );
		}
	
	public boolean hasBearing()
		{
		return !Float.isNaN( mBearing );
		}
	
	@Override
	public int describeContents()
		{
		return 0;
		}
	
	/**
	 * Writes nine values only; mileage and all fields declared after it are dropped, so a reader
	 * gets defaults for them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeString( mProvider );
		dest.writeLong( mTime );
		dest.writeDouble( mLatitude );
		dest.writeDouble( mLongitude );
		dest.writeDouble( mAltitude );
		dest.writeFloat( mSpeed );
		dest.writeFloat( mBearing );
        dest.writeString( mAccuracy );
		dest.writeString( mTerminalFlag );
		}
	
	/**
	 * Rebuilds an instance through the Parcel constructor, so its output has only the nine
	 * parceled fields set.
	 */
	public static final Creator<DeviceLocation> CREATOR = new Creator<DeviceLocation>()
		{
		
		@Override
		public DeviceLocation createFromParcel(Parcel source)
			{
			return new DeviceLocation( source );
			}
		
		@Override
		public DeviceLocation[] newArray(int size)
			{
			return new DeviceLocation[size];
			}
		
		};
	
	}
