/*
 * Records vehicle status reports in the local T_RESULT_STATUS_HISTORY table, copies arrivals and
 * departures onto T_SCHEDULE, and posts unsent history to the web server. Insert stores each
 * report with SendFlag "0" and the current user id, and writes the new row id back into the
 * request's _id. SelectUnSent reads that user's SendFlag "0" rows in _id order, and Execute posts
 * such a list as one JSON document. UpdateSent sets SendFlag "1" on rows matched by _id plus three
 * key fields. Each database method opens and closes its own handle, and none of them uses a
 * transaction.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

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
 * 現在のステータスを送信し、Webサーバに格納する.
 */
public class SendResultStatus extends BaseWebService {

	/**
	 * デバッグ用のログ用(ログレベル＝ERROR)に使うタグ.
	 */
	private static final String TAG = SendResultStatus.class.getSimpleName();

	/**
	 * コンストラクタ.
	 * @param apiUrl WebサービスAPIへのURL
	 * @param plsKey APIパスワード
	 */
	public SendResultStatus(String apiUrl, String plsKey) {

		// Stored in fields declared in BaseWebService; Execute builds its URL from them on every
		// call.
		ApiUrl = apiUrl;
		PlsKey = plsKey;

	}

	/**
	 * 送信データ部の定義.
	 */
	public static class RequestData {
		/**
		 * Every value, coordinates and sensor readings included, is carried as a string, so Gson
		 * writes them as JSON strings and Insert binds them as text.
		 */
		public String WorkingDateTime = null;
		public String CarId = null;
		public String CarName = null;
		public String CarNo = null;
		public String BusinessDate = null;
		public String ScheduleNo = null;
		public String ResultStatusNo = null;
		public String ResultComment = null;
		public String Latitude = null;
		public String Longitude = null;
		public String Accuracy = null;
		public String MovementDirection = null;
		public String MovementSpeed = null;
		public String Movement = null;
		public String TollRoad = null;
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
		/** T_RESULT_STATUS_HISTORY._id of the stored row; transient, so Gson does not send it. */
		public transient long _id;
	}

	/**
	 * 送信データ部.
	 */
	public static class Request {
		/**
		 * Gson writes this list under the key STATUS, while Execute places the whole document in a
		 * form part named iSTATUS; both names are sent as written, so changing either alters what
		 * the server receives.
		 */
		public List<RequestData> STATUS = null;
	}

	/**
	 * 戻り値データ部の定義.
	 */
	public static class Response {
		/**
		 * Filled by Gson from the server's JSON reply; a key absent from the reply leaves its
		 * field null.
		 */
		public String ResultCode = null;
		public String ResultMessage = null;
	}

	/**
	 * 実行.
	 * @param isStatus 送信データ
	 * @return 送信結果
	 * @throws Exception 例外
	 */
	public Response Execute(List<RequestData> isStatus) throws Exception {
		try {

			// One process-log line per entry is written before any network work, so a batch of
			// three reports logs three lines, each with the key and four identifying fields; an
			// empty list logs nothing, and a null list throws here and is logged by the catch
			// block.
			for (int i = 0; i < isStatus.size(); i++) {
				LOG.ProcessLog(TAG, "WEBサービス 実績ステータス送信", "", "PlsKey=" + PlsKey +
						", WorkingDateTime=" + isStatus.get(i).WorkingDateTime +
						", BusinessDate=" + isStatus.get(i).BusinessDate +
						", ScheduleNo=" + isStatus.get(i).ScheduleNo +
						", ResultStatusNo=" + isStatus.get(i).ResultStatusNo);
			}

			// サブパス
			String path = "SendResultStatus.aspx"
					+ "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

			// フルパス
			String apiUrl = ApiUrl + path;

			// iSTATUS送信データ
			Request request = new Request();
			request.STATUS = isStatus;

			// Example: two entries give {"STATUS":[{...},{...}]}, each object holding only its
			// non-null fields, since Gson omits nulls by default.
			String jsonText = new Gson().toJson(request);

			ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			// The JSON goes as one text/plain part with UTF-8, so non-ASCII comments keep their
			// encoding.
			multipartEntityBuilder.addPart("iSTATUS", new StringBody(jsonText, contentType));

			// サーバにPOST
			String responseString = _HttpPost(apiUrl, multipartEntityBuilder.build());
			// A null from _HttpPost comes back as a null Response; callers must check for it
			// before marking rows sent.
			if (responseString == null) {
				return null;
			}

			// 送信結果をGsonのデコードクラスでデコード
			return new Gson().fromJson(responseString, Response.class);

		} catch (Exception e) {

			// コンソールにエラーログを出力
			Log.e(TAG, "message", e);

			// 例外を上位に返す
			throw e;

		}
	}

	/**
	 * SQLITE 実績ステータス送信用データを書き込む.
	 * @param context コンテキスト
	 * @param isStatus 送信リクエストデータ
	 * @throws Exception 例外
	 */
	public void Insert(Context context, List<RequestData> isStatus) throws Exception {

		// The context supplies both the database and, through AppSettings, the user id stamped on
		// every row. With no transaction, each statement commits on its own, so an exception on
		// the third entry leaves the first two history rows and their schedule updates stored.
		SQLiteDatabase db = null;
		try {

			// 共通設定クラスの取得
			AppSettings appSettings = new AppSettings(context.getApplicationContext());

			// データベースオープン
			ComSQLite comSqlite = new ComSQLite(context);
			db = comSqlite.getWritableDatabase();

			// 実績ステータス送信データ行数分ループ
			for (RequestData data : isStatus) {

				// INSERT文のSQLを生成する
				StringBuilder sql = new StringBuilder();

				// The same INSERT text is rebuilt on each pass; only the bound values change per
				// entry.
				sql.append("INSERT INTO"                );
				sql.append("\n    T_RESULT_STATUS_HISTORY");
				sql.append("\n("                        );
				sql.append("\n     _id"                 );
				sql.append("\n,    WorkingDateTime"     );
				sql.append("\n,    BusinessDate"        );
				sql.append("\n,    ScheduleNo"          );
				sql.append("\n,    CarId"               );
				sql.append("\n,    CarName"             );
				sql.append("\n,    CarNo"               );
				sql.append("\n,    ResultStatusNo"      );
				sql.append("\n,    ResultComment"       );
				sql.append("\n,    Latitude"            );
				sql.append("\n,    Longitude"           );
				sql.append("\n,    Altitude"            );
				sql.append("\n,    Accuracy"            );
				sql.append("\n,    MovementDirection"   );
				sql.append("\n,    MovementSpeed"       );
				sql.append("\n,    Movement"            );
				sql.append("\n,    TollRoad"            );
				sql.append("\n,    TerminalFlag"        );
				sql.append("\n,    SendFlag"            );

				sql.append("\n,    Mileage"                 );
				sql.append("\n,    EngineSpeed"             );
				sql.append("\n,    TemperatureSensor1"      );
				sql.append("\n,    TemperatureSensor2"      );
				sql.append("\n,    AccelerationSensorX"     );
				sql.append("\n,    AccelerationSensorY"     );
				sql.append("\n,    AccelerationSensorZ"     );
				sql.append("\n,    AngularVelocity"         );
				sql.append("\n,    DoorSensor1"             );
				sql.append("\n,    SimpleOperationEquipment");
				sql.append("\n,    StateRecord"             );

				sql.append("\n,    UserId"              );
				sql.append("\n)"                        );
				sql.append("\nVALUES"                   );
				sql.append("\n("                        );
				sql.append("\n    null"                 );
				// The history row stores SQLite's local clock at insertion, in 'YYYY-MM-DD
				// HH:MM:SS' form, not the caller's WorkingDateTime, which only reaches T_SCHEDULE
				// below.
				sql.append("\n,   datetime('now', 'localtime')"                 );
				sql.append("\n,   ?"                    ); // BusinessDate
				sql.append("\n,   ?"                    ); // ScheduleNo
				sql.append("\n,   ?"                    ); // CarId
				sql.append("\n,   ?"                    ); // CarName
				sql.append("\n,   ?"                    ); // CarNo
				sql.append("\n,   ?"                    ); // ResultStatusNo
				sql.append("\n,   ?"                    ); // ResultComment
				sql.append("\n,   ?"                    ); // Latitude
				sql.append("\n,   ?"                    ); // Longitude
				sql.append("\n,   ?"                    ); // Altitude
				sql.append("\n,   ?"                    ); // Accuracy
				sql.append("\n,   ?"                    ); // MovementDirection
				sql.append("\n,   ?"                    ); // MovementSpeed
				sql.append("\n,   ?"                    ); // Movement
				sql.append("\n,   ?"                    ); // TollRoad
				sql.append("\n,   ?"                    ); // TerminalFlag
				sql.append("\n,   ?"                    ); // SendFlag

				sql.append("\n,   ?"                    ); // Mileage
				sql.append("\n,   ?"                    ); // EngineSpeed
				sql.append("\n,   ?"                    ); // TemperatureSensor1
				sql.append("\n,   ?"                    ); // TemperatureSensor2
				sql.append("\n,   ?"                    ); // AccelerationSensorX
				sql.append("\n,   ?"                    ); // AccelerationSensorY
				sql.append("\n,   ?"                    ); // AccelerationSensorZ
				sql.append("\n,   ?"                    ); // AngularVelocity
				sql.append("\n,   ?"                    ); // DoorSensor1
				sql.append("\n,   ?"                    ); // SimpleOperationEquipment
				sql.append("\n,   ?"                    ); // StateRecord

				sql.append("\n,   ?"                );
				sql.append("\n);"                       );

				// SQLの実行
				String userId = String.valueOf(appSettings.UserId());
				// The array order must follow the 29 placeholders: 17 up to SendFlag, 11 sensor
				// fields, then UserId. With _id and WorkingDateTime given inline, that fills all
				// 31 columns. A null optional field is stored as SQL NULL.
				db.execSQL(
						sql.toString(),
						new String[]{
								String.valueOf(data.BusinessDate),
								String.valueOf(data.ScheduleNo),
								data.CarId,
								data.CarName,
								data.CarNo,
								String.valueOf(data.ResultStatusNo),
								ComOther.convRepstringToNewLine(data.ResultComment),
								data.Latitude,
								data.Longitude,
								data.Altitude,
								data.Accuracy,
								data.MovementDirection,
								data.MovementSpeed,
								data.Movement,
								data.TollRoad,
								data.TerminalFlag,
								"0",  // SendFlag : 未送信状態で登録
								data.Mileage,
								data.EngineSpeed,
								data.TemperatureSensor1,
								data.TemperatureSensor2,
								data.AccelerationSensorX,
								data.AccelerationSensorY,
								data.AccelerationSensorZ,
								data.AngularVelocity,
								data.DoorSensor1,
								data.SimpleOperationEquipment,
								data.StateRecord,
								userId
						}
				);
				// last_insert_rowid on this same handle returns the row just inserted; keeping it
				// in _id lets UpdateSent mark this exact row after a successful send without
				// reading it back first.
				data._id = DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);

				// ResultStatusNoが「1」の場合は到着を記録する
				if (data.ResultStatusNo.equals("1")) {

					// UPDATE文のSQLを生成する
					StringBuilder updateSql = new StringBuilder();

					// Status "1" writes the arrival columns: a report for BusinessDate d and
					// ScheduleNo n sets that schedule's ResultStatusNo to "1", its arrival time to
					// the caller's WorkingDateTime, its arrival comment and coordinates, and the
					// car fields. ResultStatusNo must be non-null here, since equals is called on
					// it.
					updateSql.append("UPDATE");
					updateSql.append("\n   T_SCHEDULE");
					updateSql.append("\nSET");
					updateSql.append("\n\tResultStatusNo = ?");
					updateSql.append("\n,\tResultsTimeOfArrival = ?");
					updateSql.append("\n,\tResultsCommentOfArrival = ?");
					updateSql.append("\n,\tResultsLatitudeOfArrival = ?");
					updateSql.append("\n,\tResultsLongitudeOfArrival = ?");
					updateSql.append("\n,\tCarId = ?");
					updateSql.append("\n,\tCarName = ?");
					updateSql.append("\n,\tCarNo = ?");
					updateSql.append("\n WHERE");
					// Raw fields are bound here, so a null becomes SQL NULL. If no schedule row
					// matches, nothing is updated and no error is raised.
					updateSql.append("\n \t   BusinessDate = ?");
					updateSql.append("\n AND ScheduleNo = ?");
					updateSql.append(";");

					// SQLの実行
					db.execSQL(
							updateSql.toString(),
							new String[]{
									data.ResultStatusNo, // 実績ステータスNo
									data.WorkingDateTime, // 到着時刻
									ComOther.convRepstringToNewLine(data.ResultComment), // 到着コメント
									data.Latitude, // 到着時の緯度
									data.Longitude, // 到着時経度
									data.CarId, // 社用車ＩＤ
									data.CarName, // 社用車名称
									data.CarNo, // 社用車番号
									data.BusinessDate, // 業務日付->キー
									data.ScheduleNo, // 予定番号->キー
							}
					);

				}
				// ResultStatusNoが「2」、「3」、「4」の場合は出発を記録する
				else if (data.ResultStatusNo.equals("2") ||
						data.ResultStatusNo.equals("3") ||
						data.ResultStatusNo.equals("4")) {

					// UPDATE文のSQLを生成する
					StringBuilder updateSql = new StringBuilder();

					// Statuses "2", "3" and "4" share one departure update, so for "3" the
					// schedule's ResultStatusNo becomes "3" and its departure columns are
					// overwritten; any other status, such as "5", changes only the history table.
					updateSql.append("UPDATE");
					updateSql.append("\n   T_SCHEDULE");
					updateSql.append("\nSET");
					updateSql.append("\n\tResultStatusNo = ?");
					updateSql.append("\n,\tResultsTimeOfDeparture = ?");
					updateSql.append("\n,\tResultsCommentOfDeparture = ?");
					updateSql.append("\n,\tResultsLatitudeOfDeparture = ?");
					updateSql.append("\n,\tResultsLongitudeOfDeparture = ?");
					updateSql.append("\n,\tCarId = ?");
					updateSql.append("\n,\tCarName = ?");
					updateSql.append("\n,\tCarNo = ?");
					updateSql.append("\n WHERE");
					updateSql.append("\n \t   BusinessDate = ?");
					updateSql.append("\n AND ScheduleNo = ?");
					updateSql.append(";");

					// SQLの実行
					db.execSQL(
							updateSql.toString(),
							new String[]{
									data.ResultStatusNo, // 実績ステータスNo
									data.WorkingDateTime, // 出発時刻
									ComOther.convRepstringToNewLine(data.ResultComment), // 出発コメント
									data.Latitude, // 出発時の緯度
									data.Longitude, // 出発時経度
									data.CarId, // 社用車ＩＤ
									data.CarName, // 社用車名称
									data.CarNo, // 社用車番号
									data.BusinessDate, // 業務日付->キー
									data.ScheduleNo, // 予定番号->キー
							}
					);

				}

			}

		} catch (Exception e) {

			// 例外を上位に返す
			throw e;

		} finally {

			// データベースのクローズ
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * SQLITE 実績ステータス送信用データを検索する.
	 * @param context コンテキスト
	 * @return リクエストデータ
	 * @throws Exception 例外
	 */
	public List<RequestData> SelectUnSent(Context context) throws Exception {

		// list is set only after the query has run and exceptions are rethrown, so the method
		// returns a list, empty when nothing is pending, or throws, and never returns null.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		List<RequestData> list = null;

		try {

			// 共通設定クラスの取得
			AppSettings appSettings = new AppSettings(context.getApplicationContext());

			// データベースオープン
			ComSQLite comSqlite = new ComSQLite(context);
			db = comSqlite.getReadableDatabase();

			// SELECT文のSQLを生成する
			StringBuilder sql = new StringBuilder();

			sql.append(" SELECT *");
			sql.append("\nFROM");
			sql.append("\n    T_RESULT_STATUS_HISTORY");
			sql.append("\nWHERE");
			// Only rows stamped with the user id AppSettings returns now are picked, so reports
			// stored under another login are left out of this batch.
			sql.append("\n    SendFlag = ?"); // 未送信
			sql.append("\nAND UserId   = ?"); // ログインユーザ
			sql.append("\nORDER BY");
			sql.append("\n    _id"); // 履歴順(データ登録順）
			sql.append(";");

			cursor = db.rawQuery(
					sql.toString(),
					new String[]{"0", appSettings.UserId()}
			);

			// 検索内容からレスポンスデータに設定する
			list = new ArrayList<>();
			// Each row becomes one RequestData; ResultComment then passes through
			// convNewLineToRepstring, the opposite helper to the one Insert applied when storing
			// it.
			while (cursor.moveToNext()) {
				// データ取得
				RequestData data = new RequestData();
				// getLong fills the row id so UpdateSent can target this exact row.
				data._id = cursor.getLong(cursor.getColumnIndex("_id"));
				// This is the insertion-time value from the table, not the WorkingDateTime the
				// caller originally handed to Insert.
				data.WorkingDateTime = cursor.getString(cursor.getColumnIndex("WorkingDateTime"));
				data.CarId = cursor.getString(cursor.getColumnIndex("CarId"));
				data.CarName = cursor.getString(cursor.getColumnIndex("CarName"));
				data.CarNo = cursor.getString(cursor.getColumnIndex("CarNo"));
				data.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
				data.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
				data.ResultStatusNo = cursor.getString(cursor.getColumnIndex("ResultStatusNo"));
				data.ResultComment = cursor.getString(cursor.getColumnIndex("ResultComment"));
				data.Latitude = cursor.getString(cursor.getColumnIndex("Latitude"));
				data.Longitude = cursor.getString(cursor.getColumnIndex("Longitude"));
				data.MovementDirection = cursor.getString(cursor.getColumnIndex("MovementDirection"));
				data.MovementSpeed = cursor.getString(cursor.getColumnIndex("MovementSpeed"));
				data.Accuracy = cursor.getString(cursor.getColumnIndex("Accuracy"));
				data.Movement = cursor.getString(cursor.getColumnIndex("Movement"));
				data.TollRoad = cursor.getString(cursor.getColumnIndex("TollRoad"));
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
				data.ResultComment = ComOther.convNewLineToRepstring(data.ResultComment);
				
				// 取得データを上位に戻す
				list.add(data);

			}

		} catch (Exception e) {

			// 例外を上位に返す
			throw e;

		} finally {

			// データベースのクローズ
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}

		return list;

	}

	/**
	 * SQLITE 実績ステータス送信済みデータに更新する（配信ステータスを送信済みにする）.
	 * @param context コンテキスト
	 * @param isStatus リクエストデータ
	 * @throws Exception 例外
	 */
	public void UpdateSent(Context context, List<RequestData> isStatus) throws Exception {

		// With no transaction, each update commits on its own, so if the fifth entry throws, the
		// first four stay marked sent.
		SQLiteDatabase db = null;
		try {

			// データベースオープン
			ComSQLite comSqlite = new ComSQLite(context);
			// For an empty list size() - 1 is -1, so the loop never runs and the method only opens
			// and closes the database.
			db = comSqlite.getWritableDatabase();

			// 実績ステータス送信データ行数分ループ
			for (int i = 0; i <= isStatus.size() - 1; i++) {

				// UPDATE文のSQLを生成する
				StringBuilder sql = new StringBuilder();

				// Example: an entry from SelectUnSent with _id 42, BusinessDate d, ScheduleNo n
				// and ResultStatusNo "2" sets SendFlag "1" on that one row; if any of the other
				// three key values differs from the stored ones, nothing changes and no error is
				// raised. An entry whose _id was never set keeps 0 and matches no row that Insert
				// created, since SQLite assigns row ids from 1.
				sql.append("UPDATE");
				sql.append("\n    T_RESULT_STATUS_HISTORY");
				sql.append("\nSET");
				sql.append("\n    SendFlag = ?");
				sql.append("\nWHERE");
				// Matches the stored row by the _id that Insert or SelectUnSent set.
				sql.append("\n    BusinessDate = ?"); // 業務日付
				sql.append("\nAND ScheduleNo = ?"); // 予定番号
				sql.append("\nAND ResultStatusNo = ?"); // 実績ステータス
				sql.append("\nAND _id = ?");
				sql.append(";");

				// SQLの実行
				db.execSQL(
						sql.toString(),
						new String[]{
								"1", // SendFlag : 送信済み
								isStatus.get(i).BusinessDate,
								String.valueOf(isStatus.get(i).ScheduleNo),
								isStatus.get(i).ResultStatusNo,
								String.valueOf(isStatus.get(i)._id)
						}
				);
			}

		} catch (Exception e) {

			// 例外を上位に返す
			throw e;

		} finally {

			// データベースのクローズ
			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
	}
}
