/*
 * Models one server push record, built either from a received JSON object or from a row of the
 * CenterPushs table, and turned back into ContentValues when DB inserts it. The JSON path marks
 * the record unsubmitted and stamps it with the current clock, while the cursor path restores both
 * values from stored columns. The strings in Cols serve as both the JSON keys and the table column
 * names, so renaming one changes the expected JSON and the schema together.
 */
package com.ELTEVAN.tracking.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバPush情報を表すクラス
 *
 */
public class CenterPush {
	
	/** ログタグ */
	private static final String TAG = "CenterPush";
	
	/**
	 * Values held in the command field; the JSON constructor copies whatever integer arrives
	 * without checking it against these.
	 */
	public static final int COMMAND_MESSAGE = 1;
	public static final int COMMAND_LOCATION = 2;

	/** Statusフィールドのステータス未処理 */
	public static final int STATUS_UNSUBMIT = 1;
	/** Statusフィールドのステータス提出済 */
	public static final int STATUS_SUBMIT = 2;
	
	/** テーブル名 */
	public static final String TABLE_NAME = "CenterPushs";
	
	/** テーブルのカラム定義 */
	public interface Cols {
		/** センタープッシュID */
		String CENTER_PUSH_ID = "CenterPushId";
		/** センタープッシュコマンド */
		String COMMAND = "Command";
		/** 認証キー */
		String AUTY_KEY = "AuthKey";
		/** コンテンツ */
		String CONTENTS = "Contents";
		/** ステータス */
		String STATUS = "Status";
		/** 受信日時 */
		String RECEIVE_DT = "ReceiveDt";
	}
	
	/** センタープッシュID */
	public String centerPushId;
	
	/** センタープッシュコマンド */
	public int command;
	
	/** 認証キー */
	public String authKey;
	
	/** コンテンツ */
	public String contents;
	
	/** ステータス ※端末独自 */
	public int status;
	
	/** 受信日時 */
	public long receiveDt;
	
	/**
	 * コンストラクタ
	 * @param centerPush JSONオブジェクト
	 */
	public CenterPush(JSONObject centerPush) throws JSONException {
		// getString and getInt throw JSONException when a key is missing, so a push lacking any of
		// these four keys fails construction instead of yielding a partial object.
		centerPushId = centerPush.getString(Cols.CENTER_PUSH_ID);
		command = centerPush.getInt(Cols.COMMAND);
		authKey = centerPush.getString(Cols.AUTY_KEY);
		contents = centerPush.getString(Cols.CONTENTS);
		// Status and receipt time are never read from JSON: every newly received push starts as
		// STATUS_UNSUBMIT with device time in epoch milliseconds.
		status = STATUS_UNSUBMIT;
		receiveDt = System.currentTimeMillis();
	}
	
	/**
	 * コンストラクタ
	 * @param c カーソル
	 */
	public CenterPush(Cursor c) {
		// Columns are looked up by name, so the cursor must carry all six, as the full-row query
		// in DB.getCenterPushByStatus does.
		centerPushId = c.getString(c.getColumnIndex(Cols.CENTER_PUSH_ID));
		command = c.getInt(c.getColumnIndex(Cols.COMMAND));
		authKey = c.getString(c.getColumnIndex(Cols.AUTY_KEY));
		contents = c.getString(c.getColumnIndex(Cols.CONTENTS));
		status = c.getInt(c.getColumnIndex(Cols.STATUS));
		receiveDt = c.getLong(c.getColumnIndex(Cols.RECEIVE_DT));
	}
	
	/**
	 * All six fields are written, including centerPushId, the table's primary key, so inserting
	 * the same id twice makes insertOrThrow throw.
	 */
	public ContentValues toContentValues() {
		ContentValues val = new ContentValues();
		
		val.put(Cols.CENTER_PUSH_ID, centerPushId);
		val.put(Cols.COMMAND, command);
		val.put(Cols.AUTY_KEY, authKey);
		val.put(Cols.CONTENTS, contents);
		val.put(Cols.STATUS, status);
		val.put(Cols.RECEIVE_DT, receiveDt);
		
		return val;
	}
}
