/*
 * Holds one status master entry parsed from JSON, throwing JSONException if StatusId or Name is
 * absent; MAX_COUNT is a fixed 8 that this class never reads.
 */
package com.ELTEVAN.tracking.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ステータスマスタを表すクラス
 *
 */
public class Status {

	public static final int MAX_COUNT = 8;
	
	/** ステータスID */
	public int statusId;
	
	/** ステータス名称 */
	public String name;

	/**
	 * コンストラクタ
	 * @param status JSONオブジェクト
	 */
	public Status(JSONObject status) throws JSONException {
		statusId = status.getInt("StatusId");
		name = status.getString("Name");
	}
}
