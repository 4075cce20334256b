/*
 * Represents one location sample with vehicle sensor readings, optionally tied to a server push
 * and a status. A Track is created in memory with id -1, written as ContentValues by
 * DB.insertTrack, which then stores the generated id, read back from a tracks row by the cursor
 * constructor, and serialized by toJsonObject with RFC 3339 timestamps. The column names in Cols
 * match the JSON keys written by toJsonObject. Altitude, speed and bearing are optional: when
 * absent they are left out of the row and sent as explicit JSON null.
 */
package com.ELTEVAN.tracking.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.ELTEVAN.common.ConvertTools;
import com.ELTEVAN.tracking.lib.DeviceLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置情報を表すクラス
 *
 */
public class Track {
	
	/** ログタグ */
	private static final String TAG = "Track";
	
	/** テーブル名 */
	public static final String TABLE_NAME = "tracks";
	
	/** テーブルのカラム定義 */
	public interface Cols {
		/** ローカルトラックID */
		String TRACK_ID = "TrackId";
		/** センタープッシュID */
		String CENTERPUSH_ID = "CenterPushId";
		/** 位置情報取得タイミング */
		String OCCURS_DT = "OccursDt";
		/** ステータスID */
		String STATUS_ID = "StatusId";
		/** 位置情報プロバイダ */
		String PROVIDER = "Provider";
		/** 位置情報取得日時 */
		String LOCATION_DT = "LocationDt";
		/** 経度 */
		String LONGITUDE = "Longitude";
		/** 緯度 */
		String LATITUDE = "Latitude";
		/** 高度 */
		String ALTITUDE = "Altitude";
		/** 速度 */
		String SPEED = "Speed";
		/** 方位 */
		String BEARING = "Bearing";
		/** 精度 */
		String ACCURACY = "Accuracy";
		/** 携帯端末ID */
		String MOBILE_ID = "MobileId";
		/** ターミナルフラグ */
		String TERMINAL_FLAG = "TerminalFlag";
		/** 走行距離 */
		String MILEAGE = "Mileage";
		/** エンジン回転数 */
		String ENGINE_SPEED = "EngineSpeed";
		/** 温度センサー１ */
		String TEMPERATURE1 = "TemperatureSensor1";
		/** 温度センサー２ */
		String TEMPERATURE2 = "TemperatureSensor2";
		/** 加速度センサー（X） */
		String ACCELERATION_X = "AccelerationSensorX";
		/** 加速度センサー（Y） */
		String ACCELERATION_Y = "AccelerationSensorY";
		/** 加速度センサー（Z） */
		String ACCELERATION_Z = "AccelerationSensorZ";
		/** 角速度 */
		String ANGULAR_VELOCITY = "AngularVelocity";
		/** ドアセンサー */
		String DOOR = "DoorSensor1";
		/** 簡易作業機材 */
		String SIMPLE_EQUIPMENT = "SimpleOperationEquipment";
		/** ステート記録 */
		String STATE_RECORD = "StateRecord";
		/** ルートモード */
		String ROTE_MODE = "RouteMode";
		/** 有料道路 */
		String TOLL = "Toll";
	}
	
	/** センタープッシュID */
	public final String centerPushId;
	
	/** 位置情報取得タイミング */
	public final long occursDt;
	
	/** ステータスID */
	public final Integer statusId;
	
	/** 位置情報 */
	public final DeviceLocation location;
	
	/** 携帯端末ID */
	public final String mobileId;
	
	/** ローカルトラックID */
	private long mTrackId;
	
	/**
	 * コンストラクタ
	 * @param centerPushId センタープッシュID
	 * @param statusId ステータスID
	 * @param loc 位置情報
	 */
	public Track(String centerPushId, long occursDt, Integer statusId, DeviceLocation loc, String mobileId) {
		// The id starts at -1, marking the object unsaved, so toContentValues leaves TrackId out
		// and SQLite assigns it on insert.
		this.centerPushId = centerPushId;
		this.occursDt = occursDt;
		this.statusId = statusId;
		this.location = loc;
		this.mobileId = mobileId;
		mTrackId = -1L; // 未保存
	}
	
	/**
	 * コンストラクタ
	 * @param c カーソル
	 */
	public Track(Cursor c) {
		// Every column is looked up by name, so the cursor must come from a full-row query on the
		// tracks table.
		mTrackId = c.getLong(c.getColumnIndex(Cols.TRACK_ID));
		centerPushId = c.getString(c.getColumnIndex(Cols.CENTERPUSH_ID));
		occursDt = c.getLong(c.getColumnIndex(Cols.OCCURS_DT));
		// A NULL StatusId becomes null here instead of the 0 that getInt would return, keeping it
		// distinct from a real status.
		int index = c.getColumnIndex(Cols.STATUS_ID);
		if (c.isNull(index))
			statusId = null;
		else
			statusId = c.getInt(index);
		
		// The provider string seeds the DeviceLocation; the setters below restore the remaining
		// stored values.
		DeviceLocation loc = new DeviceLocation(c.getString(c.getColumnIndex(Cols.PROVIDER)));
		loc.setTime(c.getLong(c.getColumnIndex(Cols.LOCATION_DT)));
		loc.setLongitude(c.getDouble(c.getColumnIndex(Cols.LONGITUDE)));
		loc.setLatitude(c.getDouble(c.getColumnIndex(Cols.LATITUDE)));
		// Setters are skipped for NULL columns, mirroring toContentValues, which writes altitude,
		// speed and bearing only when the matching has* check reports a value.
		index = c.getColumnIndex(Cols.ALTITUDE);
		if (!c.isNull(index))
			loc.setAltitude(c.getDouble(index));
		index = c.getColumnIndex(Cols.SPEED);
		if (!c.isNull(index))
			loc.setSpeed(c.getFloat(index));
		index = c.getColumnIndex(Cols.BEARING);
		if (!c.isNull(index))
			loc.setBearing(c.getFloat(index));
		index = c.getColumnIndex(Cols.ACCURACY);
		if (!c.isNull(index))
			loc.setAccuracy(c.getString(index));
		loc.setTerminalFlag(c.getString(c.getColumnIndex(Cols.TERMINAL_FLAG)));
		// Mileage and the integer sensors are read as text and parsed; for example, a stored real
		// of 12.5 comes back as "12.5" and parses to 12.5.
		loc.setMileage(Double.parseDouble(c.getString(c.getColumnIndex(Cols.MILEAGE))));
		loc.setEngineSpeed(Integer.parseInt(c.getString(c.getColumnIndex(Cols.ENGINE_SPEED))));
		// Temperatures may be missing: a NULL column gives a null string and sets null, while text
		// such as "-3" parses to -3.
		index = c.getColumnIndex(Cols.TEMPERATURE1);
		if (c.getString(index) != null)
			loc.setTemperature1(Integer.parseInt(c.getString(c.getColumnIndex(Cols.TEMPERATURE1))));
		else
			loc.setTemperature1(null);
		index = c.getColumnIndex(Cols.TEMPERATURE2);
		if (c.getString(index) != null)
			loc.setTemperature2(Integer.parseInt(c.getString(c.getColumnIndex(Cols.TEMPERATURE2))));
		else
			loc.setTemperature2(null);
		loc.setAccelerationX(Integer.parseInt(c.getString(c.getColumnIndex(Cols.ACCELERATION_X))));
		loc.setAccelerationY(Integer.parseInt(c.getString(c.getColumnIndex(Cols.ACCELERATION_Y))));
		loc.setAccelerationZ(Integer.parseInt(c.getString(c.getColumnIndex(Cols.ACCELERATION_Z))));
		loc.setAngularVelocity(Integer.parseInt(c.getString(c.getColumnIndex(Cols.ANGULAR_VELOCITY))));
		loc.setDoor(c.getString(c.getColumnIndex(Cols.DOOR)));
		loc.setSimpleEquipment(Integer.parseInt(c.getString(c.getColumnIndex(Cols.SIMPLE_EQUIPMENT))));
		loc.setStateRecord(c.getString(c.getColumnIndex(Cols.STATE_RECORD)));
		loc.setRouteMode(c.getString(c.getColumnIndex(Cols.ROTE_MODE)));
		loc.setToll(c.getString(c.getColumnIndex(Cols.TOLL)));
		this.location = loc;
		mobileId = c.getString(c.getColumnIndex(Cols.MOBILE_ID));
	}
	
	/**
	 * -1 until the track has been inserted or loaded from a row.
	 */
	public long getTrackId() {
		return mTrackId;
	}
	
	public void setTrackId(long id) {
		mTrackId = id;
	}
	
	/**
	 * JSONオブジェクト化
	 * @return JSONオブジェクト
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json;
		json = new JSONObject();
		
		// org.json's put removes the key when the value is null, so a null centerPushId, statusId
		// or other null getter value leaves that key out of the JSON.
		json.put("CenterPushId", centerPushId);
		// Both timestamps are epoch milliseconds formatted by ConvertTools.toRFC3339.
		json.put("OccursDt", ConvertTools.toRFC3339(occursDt));
		json.put("StatusId", statusId);
		json.put("Provider", location.getProvider());
		json.put("LocationDt", ConvertTools.toRFC3339(location.getTime()));
		json.put("Longitude", location.getLongitude());
		json.put("Latitude", location.getLatitude());
		// JSONObject.NULL keeps the key present with an explicit null, unlike a plain null, which
		// would drop it.
		json.put("Altitude", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
		json.put("Speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
		json.put("Bearing", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
		json.put("Accuracy", location.getAccuracy());
		json.put("MobileId", mobileId);
		json.put("TerminalFlag", location.getTerminalFlag());
		json.put("Mileage", location.getMileage());
		json.put("EngineSpeed", location.getEngineSpeed());
		json.put("TemperatureSensor1", location.getTemperature1());
		json.put("TemperatureSensor2", location.getTemperature2());
		json.put("AccelerationSensorX", location.getAccelerationX());
		json.put("AccelerationSensorY", location.getAccelerationY());
		json.put("AccelerationSensorZ", location.getAccelerationZ());
		json.put("AngularVelocity", location.getAngularVelocity());
		json.put("DoorSensor1", location.getDoor());
		json.put("SimpleOperationEquipment", location.getSimpleEquipment());
		json.put("StateRecord", location.getStateRecord());
		json.put("RouteMode", location.getRouteMode());
		json.put("Toll", location.getToll());
		
		return json;
	}
	
	/**
	 * コンテンツ値化.
	 * @return 値
	 */
	public ContentValues toContentValues() {
		ContentValues val = new ContentValues();
		
		// The id is added only after it has been assigned, so a new track's row gets its id from
		// AUTOINCREMENT.
		if (mTrackId >= 0L)
			val.put(Cols.TRACK_ID, mTrackId);
		// Null or empty strings are left out, so the column stays NULL and reads back as null;
		// mobileId below follows the same rule.
		if (!TextUtils.isEmpty(centerPushId))
			val.put(Cols.CENTERPUSH_ID, centerPushId);
		val.put(Cols.OCCURS_DT, occursDt);
		// Putting a null Integer stores SQL NULL, which the cursor constructor turns back into a
		// null statusId.
		val.put(Cols.STATUS_ID, statusId);
		val.put(Cols.PROVIDER, location.getProvider());
		val.put(Cols.LOCATION_DT, location.getTime());
		val.put(Cols.LONGITUDE, location.getLongitude());
		val.put(Cols.LATITUDE, location.getLatitude());
		// Omitted optional values stay NULL in the row, so the cursor constructor skips their
		// setters when reading it back.
		if (location.hasAltitude())
			val.put(Cols.ALTITUDE, location.getAltitude());
		if (location.hasSpeed())
			val.put(Cols.SPEED, location.getSpeed());
		if (location.hasBearing())
			val.put(Cols.BEARING, location.getBearing());
		val.put(Cols.ACCURACY, location.getAccuracy());
		if (!TextUtils.isEmpty(mobileId))
			val.put(Cols.MOBILE_ID, mobileId);
		val.put(Cols.TERMINAL_FLAG, location.getTerminalFlag());
		val.put(Cols.MILEAGE, location.getMileage());
		val.put(Cols.ENGINE_SPEED, location.getEngineSpeed());
		val.put(Cols.TEMPERATURE1, location.getTemperature1());
		val.put(Cols.TEMPERATURE2, location.getTemperature2());
		val.put(Cols.ACCELERATION_X, location.getAccelerationX());
		val.put(Cols.ACCELERATION_Y, location.getAccelerationY());
		val.put(Cols.ACCELERATION_Z, location.getAccelerationZ());
		val.put(Cols.ANGULAR_VELOCITY, location.getAngularVelocity());
		val.put(Cols.DOOR, location.getDoor());
		val.put(Cols.SIMPLE_EQUIPMENT, location.getSimpleEquipment());
		val.put(Cols.STATE_RECORD, location.getStateRecord());
		val.put(Cols.ROTE_MODE, location.getRouteMode());
		val.put(Cols.TOLL, location.getToll());
		
		return val;
	}
}
