/*
 * Holds device settings parsed from JSON; getBoolean and getInt throw JSONException if Enable or
 * TrackIntervalSec is missing or cannot be converted.
 */
package com.ELTEVAN.tracking.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 端末情報を表すクラス
 *
 */
public class Device {
	
	/** 端末の有効・無効 */
	public boolean enable;
	
	/** 位置情報トラック間隔[秒] */
	public int trackIntervalSec;
	
	/**
	 * コンストラクタ
	 * @param device JSONオブジェクト
	 */
	public Device(JSONObject device) throws JSONException {
		enable = device.getBoolean("Enable");
		trackIntervalSec = device.getInt("TrackIntervalSec");
	}
}
