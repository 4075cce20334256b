/*
 * Records vehicle status reports in the local T_STATUS_HISTORY table and uploads them to the web
 * service. Insert writes each report with SendFlag "0" under the logged-in user's id. SelectUnSent
 * reads that user's "0" rows back in _id order. Execute posts a list as one JSON form part, and
 * UpdateSent sets the posted rows' SendFlag to "1" so that later SelectUnSent calls skip them.
 * COLUMNS and RequestData.values() share one column order, which Insert relies on to bind its
 * values by position.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 現在の稼働ステータスを送信し、Webサーバに格納する.
 */
public class SendStatus extends BaseWebService {

	private static final String TAG = SendStatus.class.getSimpleName();

	/** T_STATUS_HISTORY columns, in the order of the RequestData fields. */
	private static final String[] COLUMNS = {"WorkingDateTime", "CarId", "CarName", "CarNo", "StatusNo",
			"Latitude", "Longitude", "GPSAccuracy", "MovementDirection", "MovementSpeed", "Altitude", "TerminalFlag",
			"Mileage", "EngineSpeed", "TemperatureSensor1", "TemperatureSensor2", "AccelerationSensorX",
			"AccelerationSensorY", "AccelerationSensorZ", "AngularVelocity", "DoorSensor1",
			"SimpleOperationEquipment", "StateRecord", "StatusComment"};

	/**
	 * コンストラクタ.
	 * @param apiUrl WebサービスAPIへのURL
	 * @param plsKey APIパスワード
	 */
	public SendStatus(String apiUrl, String plsKey) {
		// ApiUrl and PlsKey are inherited fields; Execute builds its request URL from both.
		ApiUrl = apiUrl;
		PlsKey = plsKey;
	}

	/**
	 * 送信データ部の定義.
	 */
	public static class RequestData {
		public String WorkingDateTime = null;
		public String CarId = null;
		public String CarName = null;
		public String CarNo = null;
		public String StatusNo = null;
		public String Latitude = null;
		public String Longitude = null;
		public String GPSAccuracy = null;
		public String MovementDirection = null;
		public String MovementSpeed = null;
		public String Altitude = null;
		public String TerminalFlag = null;
		public String Mileage = null;
		public String EngineSpeed = null;
		public String TemperatureSensor1 = null;
		public String TemperatureSensor2 = null;
		public String AccelerationSensorX = null;
		public String AccelerationSensorY = null;
		public String AccelerationSensorZ = null;
		public String AngularVelocity = null;
		public String DoorSensor1 = null;
		public String SimpleOperationEquipment = null;
		public String StateRecord = null;
		public String StatusComment = null;

		/**
		 * Returns the 24 fields in exactly the order of COLUMNS, because Insert binds them to
		 * placeholders by position. A field added to one list and not the other shifts every later
		 * column.
		 */
		private String[] values() {
			return new String[]{WorkingDateTime, CarId, CarName, CarNo, StatusNo, Latitude, Longitude, GPSAccuracy,
					MovementDirection, MovementSpeed, Altitude, TerminalFlag, Mileage, EngineSpeed, TemperatureSensor1,
					TemperatureSensor2, AccelerationSensorX, AccelerationSensorY, AccelerationSensorZ, AngularVelocity,
					DoorSensor1, SimpleOperationEquipment, StateRecord, StatusComment};
		}
	}

	/**
	 * 送信データ部.
	 */
	public static class Request {
		/**
		 * Gson takes the JSON key from this field's name, so the body is {"STATUS":[...]}. Each
		 * element's keys are likewise the RequestData field names.
		 */
		public List<RequestData> STATUS = null;
	}

	/**
	 * 戻り値データ部の定義.
	 */
	public static class Response {
		/**
		 * Filled by Gson from the reply's JSON by field name. A key that is missing from the reply
		 * leaves its field null.
		 */
		public String ResultCode = null;
		public String ResultMessage = null;
	}

	/**
	 * 実行.
	 * @param isStatus 送信データ
	 * @return 送信結果(応答がない場合はnull)
	 * @throws Exception 例外
	 */
	public Response Execute(List<RequestData> isStatus) throws Exception {
		// Writes one process-log line per record, before anything is sent.
		for (RequestData data : isStatus) {
			LOG.ProcessLog(TAG, "WEBサービス ステータス送信", "", "PlsKey=" + PlsKey
					+ ", WorkingDateTime=" + data.WorkingDateTime + ", StatusNo=" + data.StatusNo);
		}
		// Only PlsKey is URL-encoded. ApiUrl is used as given, so it must already end with the
		// path separator that comes before "SendStatus.aspx".
		String apiUrl = ApiUrl + "SendStatus.aspx" + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

		Request request = new Request();
		request.STATUS = isStatus;
		String jsonText = new Gson().toJson(request);

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		// The whole list travels as one text/plain UTF-8 part named iSTATUS, not as separate form
		// fields.
		multipartEntityBuilder.addPart("iSTATUS", new StringBody(jsonText, ContentType.create("text/plain", Consts.UTF_8)));

		String responseString = _HttpPost(apiUrl, multipartEntityBuilder.build());
		// A null reply is passed on as null rather than parsed, so callers must check for null
		// before reading the result code.
		if (responseString == null) {
			return null;
		}
		return new Gson().fromJson(responseString, Response.class);
	}

	/**
	 * SQLITE ステータス送信用データを未送信として書き込む.
	 * @param context コンテキスト
	 * @param data 送信リクエストデータ
	 * @throws Exception 例外
	 */
	public void Insert(Context context, RequestData data) throws Exception {
		AppSettings appSettings = new AppSettings(context.getApplicationContext());
		SQLiteDatabase db = new ComSQLite(context).getWritableDatabase();
		try {
			// The statement is assembled from COLUMNS: 24 "?" placeholders, then two more for
			// SendFlag and UserId, 26 in all.
			StringBuilder sql = new StringBuilder("INSERT INTO T_STATUS_HISTORY (");
			StringBuilder values = new StringBuilder();
			for (String column : COLUMNS) {
				sql.append(column).append(", ");
				values.append("?, ");
			}
			sql.append("SendFlag, UserId) VALUES (").append(values).append("?, ?);");

			List<String> args = new ArrayList<>();
			for (String v : data.values()) {
				args.add(v);
			}
			// The last slot, index 23, is StatusComment. It is replaced by its
			// convRepstringToNewLine form, so the stored text has real line breaks. SelectUnSent
			// reverses the conversion.
			args.set(COLUMNS.length - 1, ComOther.convRepstringToNewLine(data.StatusComment));
			args.add("0"); // SendFlag : 未送信
			args.add(appSettings.UserId());
			// execSQL binds the arguments positionally, so args must have 26 entries in the same
			// order as the column list built above.
			db.execSQL(sql.toString(), args.toArray());
		} finally {
			db.close();
		}
	}

	/**
	 * SQLITE ログインユーザの未送信ステータスを登録順に検索する.
	 * @param context コンテキスト
	 * @return リクエストデータ(0件の場合は空のリスト)
	 * @throws Exception 例外
	 */
	public List<RequestData> SelectUnSent(Context context) throws Exception {
		AppSettings appSettings = new AppSettings(context.getApplicationContext());
		SQLiteDatabase db = new ComSQLite(context).getReadableDatabase();
		List<RequestData> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			// The "0" flag and the current user's id restrict the result to that user's unsent
			// rows. ORDER BY _id returns them in the order they were stored.
			cursor = db.rawQuery("SELECT * FROM T_STATUS_HISTORY WHERE SendFlag = ? AND UserId = ? ORDER BY _id;",
					new String[]{"0", appSettings.UserId()});
			while (cursor.moveToNext()) {
				RequestData data = new RequestData();
				data.WorkingDateTime = cursor.getString(cursor.getColumnIndex("WorkingDateTime"));
				data.CarId = cursor.getString(cursor.getColumnIndex("CarId"));
				data.CarName = cursor.getString(cursor.getColumnIndex("CarName"));
				data.CarNo = cursor.getString(cursor.getColumnIndex("CarNo"));
				data.StatusNo = cursor.getString(cursor.getColumnIndex("StatusNo"));
				data.Latitude = cursor.getString(cursor.getColumnIndex("Latitude"));
				data.Longitude = cursor.getString(cursor.getColumnIndex("Longitude"));
				data.GPSAccuracy = cursor.getString(cursor.getColumnIndex("GPSAccuracy"));
				data.MovementDirection = cursor.getString(cursor.getColumnIndex("MovementDirection"));
				data.MovementSpeed = cursor.getString(cursor.getColumnIndex("MovementSpeed"));
				data.Altitude = cursor.getString(cursor.getColumnIndex("Altitude"));
				data.TerminalFlag = cursor.getString(cursor.getColumnIndex("TerminalFlag"));
				data.Mileage = cursor.getString(cursor.getColumnIndex("Mileage"));
				data.EngineSpeed = cursor.getString(cursor.getColumnIndex("EngineSpeed"));
				data.TemperatureSensor1 = cursor.getString(cursor.getColumnIndex("TemperatureSensor1"));
				data.TemperatureSensor2 = cursor.getString(cursor.getColumnIndex("TemperatureSensor2"));
				data.AccelerationSensorX = cursor.getString(cursor.getColumnIndex("AccelerationSensorX"));
				data.AccelerationSensorY = cursor.getString(cursor.getColumnIndex("AccelerationSensorY"));
				data.AccelerationSensorZ = cursor.getString(cursor.getColumnIndex("AccelerationSensorZ"));
				data.AngularVelocity = cursor.getString(cursor.getColumnIndex("AngularVelocity"));
				data.DoorSensor1 = cursor.getString(cursor.getColumnIndex("DoorSensor1"));
				data.SimpleOperationEquipment = cursor.getString(cursor.getColumnIndex("SimpleOperationEquipment"));
				data.StateRecord = cursor.getString(cursor.getColumnIndex("StateRecord"));
				// 改行コードを置換文字列に変換する
				data.StatusComment = ComOther.convNewLineToRepstring(cursor.getString(cursor.getColumnIndex("StatusComment")));
				list.add(data);
			}
		} finally {
			// The cursor is closed before the database, and each is closed even if reading a row
			// throws.
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * SQLITE ステータス送信済みに更新する.
	 * @param context コンテキスト
	 * @param isStatus 送信したリクエストデータ
	 * @throws Exception 例外
	 */
	public void UpdateSent(Context context, List<RequestData> isStatus) throws Exception {
		SQLiteDatabase db = new ComSQLite(context).getWritableDatabase();
		try {
			// Rows are matched only on the WorkingDateTime and StatusNo pair, so every stored row
			// with the same pair is marked "1" together.
			for (RequestData data : isStatus) {
				db.execSQL("UPDATE T_STATUS_HISTORY SET SendFlag = ? WHERE WorkingDateTime = ? AND StatusNo = ?;",
						new String[]{"1", String.valueOf(data.WorkingDateTime), String.valueOf(data.StatusNo)});
			}
		} finally {
			db.close();
		}
	}
}
