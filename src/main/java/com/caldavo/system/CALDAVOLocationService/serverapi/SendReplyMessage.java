/*
 * Keeps replies to messages in the local T_MESSAGE table and posts the pending ones to the web
 * server. Update queues a reply by writing RegistState "2" and SendFlag "0". SelectUnSent reads
 * exactly those rows (with SendReceiveFlag "2") in SendDatetime order, and Execute posts such a
 * list as one JSON document. UpdateSent then writes RegistState "0" and SendFlag "1", so the rows
 * drop out of the next SelectUnSent. Every database method opens its own handle through ComSQLite
 * and closes it before returning, and a row is identified by SendUserId, SendDatetime and
 * ReplyUserId together.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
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
 * 連絡事項の返信を送信し、Webサーバに格納する.
 */
public class SendReplyMessage extends BaseWebService {

	/**
	 * デバッグ用のログ用(ログレベル＝ERROR)に使うタグ.
	 */
	private static final String TAG = SendReplyMessage.class.getSimpleName();

	/**
	 * コンストラクタ.
	 * @param apiUrl WebサービスAPIへのURL
	 * @param plsKey APIパスワード
	 */
	public SendReplyMessage( String apiUrl, String plsKey ) {

		// Both values go into fields declared in BaseWebService, and Execute reads them on every
		// call, so one instance always targets one endpoint with one key.
		ApiUrl = apiUrl;
		PlsKey = plsKey;

	}

	/**
	 * 送信データ部の定義.
	 */
	public static class RequestData {
		/**
		 * Public fields named as Gson's JSON keys; a field left null is omitted from the JSON,
		 * since Gson skips nulls by default. SelectUnSent fills every field from the T_MESSAGE
		 * column of the same name.
		 */
		public String   SendUserId          = null;
		public String   SendUserName        = null;
		public String   SendDatetime        = null;
		public String   SendTelNo           = null;
		public String   Subject             = null;
		public String   Body                = null;
		public String   AttachOnOff         = null;
		public String   AttachFilename      = null;
		public String   ReplyType           = null;
		public String   SendOpenFlag        = null;
		public String   ReplyUserId         = null;
		public String   ReplyUserName       = null;
		public String   ReplyDatetime       = null;
		public String   ReplyTelNo          = null;
		public String   ReplyComment        = null;
		public String   ReplyOpenFlag       = null;
		public String   ReplyOnOff          = null;
		public String   ReplyFlag           = null;
		public String   SendReceiveFlag     = null;
		public String   RegistState         = null;
	}

	/**
	 * 送信データ部.
	 */
	public static class Request {
		/**
		 * Gson writes this as the top-level key MESSAGE; a null list makes Gson drop the key and
		 * send "{}", an empty list sends {"MESSAGE":[]}.
		 */
		public List<RequestData> MESSAGE = null;
	}

	/**
	 * 戻り値データ部の定義.
	 */
	public static class Response {
		/**
		 * Filled by Gson from the server's JSON reply; a key absent from that reply leaves its
		 * field null.
		 */
		public String ResultCode    = null;
		public String ResultMessage = null;
	}

	/**
	 * 実行.
	 * @param messages 送信データ
	 * @return 送信結果
	 * @throws Exception 例外
	 */
	public Response Execute(List<RequestData> messages) throws Exception {
		try {

			// The key is URL-encoded as UTF-8 before going into the query string, so characters
			// such as & or = cannot split the parameter; ApiUrl is joined with no separator added,
			// so it must already end with one. A null PlsKey makes the encode call throw, which
			// the catch block logs and rethrows.
			LOG.ProcessLog(TAG, "WEBサービス メッセージ返信", "", "PlsKey=" + PlsKey );

			// サブパス
			String path = "SendReplyMessage.aspx"
					+ "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

			// フルパス
			String apiUrl = ApiUrl + path;

			// MESSAGE送信データ
			Request request = new Request();
			request.MESSAGE = messages;

			// Example: one reply with only ReplyUserId and ReplyComment set becomes
			// {"MESSAGE":[{"ReplyUserId":...,"ReplyComment":...}]}, every null field being left
			// out.
			String jsonText = new Gson().toJson( request );

			ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			// The JSON travels as a single multipart form part named MESSAGE, typed text/plain
			// with UTF-8 so non-ASCII text keeps its encoding.
			multipartEntityBuilder.addPart("MESSAGE", new StringBody(jsonText, contentType));

			// サーバにPOST
			String  responseString = _HttpPost( apiUrl, multipartEntityBuilder.build() );
			// A null from _HttpPost is passed on as a null Response, so callers must handle "no
			// response" separately from a decoded result before calling UpdateSent.
			if( responseString == null ) {
				return null;
			}

			// 送信結果をGsonのデコードクラスでデコード
			return new Gson().fromJson( responseString, Response.class );

		} catch( Exception e ) {

			// コンソールにエラーログを出力
			Log.e( TAG, "message", e );

			// 例外を上位に返す
			throw e;

		}
	}

	/**
	 * SQLITE 連絡事項の返信内容を更新する（未送信状態にする）.
	 * @param context コンテキスト
	 * @param data 送信リクエストデータ
	 * @throws Exception 例外
	 */
	public void Update(Context context, RequestData data) throws Exception {

		SQLiteDatabase db = null;
		// ReplyComment, SendUserId, SendDatetime and ReplyUserId must be non-null because trim()
		// is called on each; the three keys are trimmed before binding, so surrounding spaces in
		// the request take no part in the match.
		try {

			// データベースオープン
			ComSQLite comSqlite = new ComSQLite(context);
			db = comSqlite.getWritableDatabase();

			// UPDATE文のSQLを生成する
			StringBuilder sql = new StringBuilder();

			// If the key triple matches no row, SQLite updates nothing and raises no error, so the
			// reply is silently not queued.
			sql.append( "UPDATE" );
			sql.append( "\n    T_MESSAGE" );
			sql.append( "\nSET" );
			sql.append( "\n    ReplyDatetime = ?"    );
			sql.append( "\n,   ReplyComment = ?"      );
			sql.append( "\n,   ReplyOpenFlag = ?"     );
			sql.append( "\n,   ReplyOnOff = ?"        );
			sql.append( "\n,   ReplyFlag = ?"         );
			// RegistState "2" with SendFlag "0" is the pair SelectUnSent filters on, which is what
			// queues this reply; columns not listed here, such as ReplyUserName, keep their stored
			// values.
			sql.append( "\n,   RegistState = ?"       );
			sql.append( "\n,   SendFlag = ?"          );
			sql.append( "\nWHERE"                     );
			sql.append( "\n    SendUserId = ?"        );
			sql.append( "\nAND SendDatetime = ?"     );
			sql.append( "\nAND ReplyUserId = ?"      );
			sql.append( ";"                           );

			// ステートメント共通変数
			String replyComment = ComOther.convRepstringToNewLine(data.ReplyComment.trim());

			// SQLの実行
			db.execSQL(
					sql.toString(),
					new String[]{
							data.ReplyDatetime,   // ReplyDatetime
							replyComment,         // ReplyComment
							data.ReplyOpenFlag,   // ReplyOpenFlag
							data.ReplyOnOff,      // ReplyOnOff
							data.ReplyFlag,       // ReplyFlag

							"2",                  // RegistState
							"0",                  // SendFlag : 未送信

							data.SendUserId.trim(),
							data.SendDatetime.trim(),
							data.ReplyUserId.trim()
					}
			);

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
	 * SQLITE 連絡事項未送信データを検索する.
	 * @param context コンテキスト
	 * @return リクエストデータ
	 * @throws Exception 例外
	 */
	public List<RequestData> SelectUnSent (Context context) throws Exception {

		// list is assigned only after the query has run and any exception is rethrown, so the
		// method returns a list, empty when nothing is pending, or throws, and never returns null.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		List<RequestData> list = null;

		try {

			// データベースオープン
			ComSQLite comSqlite = new ComSQLite(context);
			db = comSqlite.getReadableDatabase();

			// SELECT文のSQLを生成する
			StringBuilder sql = new StringBuilder();

			sql.append(" SELECT *"                    );
			sql.append("\nFROM"                        );
			sql.append("\n    T_MESSAGE"               );
			sql.append("\nWHERE"                       );
			// All three filter values are bound as strings; ordering by SendDatetime sends queued
			// replies in that column's sort order.
			sql.append("\n    SendReceiveFlag = ?"     );
			sql.append("\nAND RegistState = ?"         );
			sql.append("\nAND SendFlag = ?"            );
			sql.append("\nORDER BY"                    );
			sql.append("\n    SendDatetime"            );
			sql.append(";");

			cursor = db.rawQuery(
					sql.toString(),
					new String[]{"2","2","0"}
			);

			// 検索内容からレスポンスデータに設定する
			list = new ArrayList<>();
			while (cursor.moveToNext()) {
				// データ取得
				RequestData data = new RequestData();
				// getColumnIndex looks each column up by name, so the order of SELECT * does not
				// matter, but every name must exist in T_MESSAGE or the lookup yields -1 and the
				// read fails.
				data.SendUserId = cursor.getString(cursor.getColumnIndex("SendUserId"));
				data.SendUserName = cursor.getString(cursor.getColumnIndex("SendUserName"));
				data.SendDatetime = cursor.getString(cursor.getColumnIndex("SendDatetime"));
				data.SendTelNo = cursor.getString(cursor.getColumnIndex("SendTelNo"));
				data.Subject = cursor.getString(cursor.getColumnIndex("Subject"));
				data.Body = cursor.getString(cursor.getColumnIndex("Body"));
				data.AttachOnOff = cursor.getString(cursor.getColumnIndex("AttachOnOff"));
				data.AttachFilename = cursor.getString(cursor.getColumnIndex("AttachFilename"));
				data.ReplyType = cursor.getString(cursor.getColumnIndex("ReplyType"));
				data.SendOpenFlag = cursor.getString(cursor.getColumnIndex("SendOpenFlag"));
				data.ReplyUserId = cursor.getString(cursor.getColumnIndex("ReplyUserId"));
				data.ReplyUserName = cursor.getString(cursor.getColumnIndex("ReplyUserName"));
				data.ReplyDatetime = cursor.getString(cursor.getColumnIndex("ReplyDatetime"));
				data.ReplyTelNo = cursor.getString(cursor.getColumnIndex("ReplyTelNo"));
				data.ReplyComment = cursor.getString(cursor.getColumnIndex("ReplyComment"));
				data.ReplyOpenFlag = cursor.getString(cursor.getColumnIndex("ReplyOpenFlag"));
				data.ReplyOnOff = cursor.getString(cursor.getColumnIndex("ReplyOnOff"));
				data.ReplyFlag = cursor.getString(cursor.getColumnIndex("ReplyFlag"));
				data.SendReceiveFlag = cursor.getString(cursor.getColumnIndex("SendReceiveFlag"));
				data.RegistState = cursor.getString(cursor.getColumnIndex("RegistState"));

				// 改行コードを置換文字列に変換する
				data.Body = ComOther.convNewLineToRepstring(data.Body);
				// Update stores ReplyComment through convRepstringToNewLine, and here Body and
				// ReplyComment pass through the opposite helper, convNewLineToRepstring, before
				// going into the JSON.
				data.ReplyComment = ComOther.convNewLineToRepstring(data.ReplyComment);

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
	 * SQLITE 連絡事項送信済みデータを更新する（配信ステータスを送信済みにする）.
	 * @param context コンテキスト
	 * @param datas リクエストデータ
	 * @throws Exception 例外
	 */
	public void UpdateSent( Context context, List<RequestData> datas ) throws Exception {

		// データベースオープン
		SQLiteDatabase db = null;
		// The statement is compiled once and reused for every entry; each bindString replaces the
		// earlier value at that index, so no clearing is needed between rows.
		SQLiteStatement statement = null;
		try {

			// データベースオープン
			ComSQLite comSqlite = new ComSQLite(context);
			// All updates share one transaction: if any entry throws, finally reaches
			// endTransaction without setTransactionSuccessful and the whole batch rolls back,
			// leaving every reply still queued.
			db = comSqlite.getWritableDatabase();

			// トランザクション開始
			db.beginTransaction();

			// UPDATE文のSQLを生成する
			StringBuilder sql = new StringBuilder();

			sql.append( "UPDATE" );
			sql.append( "\n    T_MESSAGE" );
			sql.append( "\nSET" );
			sql.append( "\n    RegistState = ?"      );
			sql.append( "\n,   SendFlag = ?"         );
			sql.append( "\nWHERE"                    );
			sql.append( "\n    SendUserId = ?"        );
			sql.append( "\nAND SendDatetime = ?"     );
			sql.append( "\nAND ReplyUserId = ?"      );
			sql.append( ";"                          );

			// プリペアードステートメントの取得
			statement = db.compileStatement( sql.toString() );

			// データ分、ループで更新する
			for( int i=0; i<datas.size(); i++ ) {

				// A null datas throws before any update; an empty list commits an empty
				// transaction; a key triple matching no row is skipped without error, while a null
				// key field throws at trim() and rolls the batch back.
				RequestData data = datas.get(i);

				// 値を設定
				statement.bindString(1, "0" );  // RegistState
				// RegistState "0" with SendFlag "1" no longer meets SelectUnSent's filter, so a
				// reply marked here is not posted again.
				statement.bindString(2, "1" );  // SendFlag : 送信済み
				statement.bindString(3, data.SendUserId.trim() );
				statement.bindString(4, data.SendDatetime.trim() );
				statement.bindString(5, data.ReplyUserId.trim() );

				/** SQL文を実行 */
				statement.execute();

			}

			// トランザクションの登録
			db.setTransactionSuccessful();

		} catch( Exception e ) {

			// 例外を上位に返す
			throw e;

		} finally {

			if( statement != null ) {
				// The compiled statement is closed before the database it was compiled on.
				statement.close();
			}
			// データベースのクローズ
			if( db != null ) {
				if( db.isOpen() ) {
					// endTransaction must come before close; it commits when
					// setTransactionSuccessful was reached and rolls back otherwise.
					db.endTransaction();
					db.close();
				}
			}

		}
	}
}
