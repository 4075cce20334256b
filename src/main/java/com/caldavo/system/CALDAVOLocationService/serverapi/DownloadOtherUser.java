/*
 * Replaces the locally stored list of other users and their group memberships with one downloaded
 * from the web API. Execute requests DownloadUserList.aspx and Gson maps the JSON onto Response;
 * Delete empties T_OTHER_USER and T_OTHER_USER_GROUP; Insert splits the flat records into user
 * rows and membership rows and writes each table in its own transaction. Insert uses plain INSERT,
 * so rows from earlier downloads remain unless Delete has run first.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * ＷＥＢサーバサービス　ダウンロード（他担当者情報）
 * 
 */
public class DownloadOtherUser extends BaseWebService {

	private static final String TAG = DownloadOtherUser.class.getSimpleName();

	public DownloadOtherUser(String iApiUrl, String iPlsKey) {
		ApiUrl = iApiUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * 他担当者情報を取得
	 * @param iDownloadDate		ダウンロード日
	 * @param iBusinessDate	対象日
	 * @throws Exception
	 */
	public Response Execute(String iDownloadDate, String iBusinessDate) throws Exception {

		try {
		
			//ログ出力
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（他担当者情報）", "", "PlsKey=" + PlsKey + ", iDownloadDate=" + iDownloadDate + ", iBusinessDate=" + iBusinessDate);

			//////////////////////////////////////////////////////////////////
			// HTTP通信実行
			//////////////////////////////////////////////////////////////////
			String jsonstr =
				_HttpGet(
					ApiUrl + "DownloadUserList.aspx" +
					"?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") +
					"&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8") +
					"&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8"));

			// A null body from _HttpGet returns a null Response without parsing.
			if (jsonstr == null) {
				return null;
			}

			Gson gson = new Gson();
			Response response = gson.fromJson(jsonstr, Response.class);
			
			return response;
		} 
		catch (Exception ex) {
			//ログ等を出力
			Log.e(TAG, "message", ex);
			// The exception is logged with its stack trace, then rethrown unchanged.
			throw ex;
		}
	}

	/**
	 * 既存のデータを削除する
	 * @param iContext	コンテキスト
	 * @throws Exception
	 */
	public void Delete(Context iContext) throws Exception {

		SQLiteDatabase db = null;

		try {

			ComSQLite openHelper = new ComSQLite(iContext);
			// No transaction is opened, so each statement commits on its own; if a later one
			// throws, the tables already emptied stay empty.
			db = openHelper.getWritableDatabase();

			// トランザクションなし
			db.execSQL("DELETE FROM T_OTHER_USER;");					//前のデータをすべて削除
			// SQLite keeps AUTOINCREMENT counters in SQLITE_SEQUENCE; setting SEQ to 0 after
			// emptying the table makes the next generated key start again at 1, and the UPDATE
			// does nothing when the table has no entry there.
			db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_OTHER_USER';");

			db.execSQL("DELETE FROM T_OTHER_USER_GROUP;");				//前のデータをすべて削除
			db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_OTHER_USER_GROUP';");
			
		} 
		catch (Exception ex) {
			throw ex;
		}
		finally {

			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
	}

	/**
	 * 受信データを元にＤＢを更新する
	 * 
	 * @param iContext	コンテキスト
	 * @param iList	受信したレスポンス内のデータリスト
	 * @throws Exception
	 */
	public void Insert(Context iContext, List<ResponseData> iList) throws Exception {

		/////////////////////////////////////
		// 下記のテーブルに登録する
		// ・他担当
		// ・他担当（所属グループ）
		/////////////////////////////////////

		try {
			
			List<UserData> UserList = new ArrayList<UserData>();
			List<UserGroupeData> UserGroupList = new ArrayList<UserGroupeData>();
			// lastUid holds the UserId of the previous record, so a user row is added only when
			// the ID changes; records A/g1, A/g2, B/g1 yield two user rows and three group rows,
			// and A reappearing after B would add a second A row.
			String lastUid = "";

			try{
			// An exception during conversion is logged and swallowed, so whatever the lists hold
			// at that point is still written below; a null iList ends here with both lists empty
			// and both inserts write nothing.
			for (ResponseData item: iList) {
				//テーブルデータに変換
				//ユーザは（ユーザーＩＤが）ブレイクして一件登録
					if (lastUid.equals(item.UserId) != true) {
					//ユーザーデータに変換
					UserData userData = new UserData();
					userData.UserId = item.UserId;
					userData.UserName = item.UserName;
					userData.UserKana = item.UserKana;
					userData.ScheduleTotalCount = item.TotalNumberOfSchedule;
					userData.ScheduleResultCount = item.CompleteNumberOfSchedule;
					UserList.add(userData);
					lastUid = item.UserId;
				}
				//所属グループは毎回登録
				UserGroupeData userGroupData = new UserGroupeData();
				// A membership row is added for every record, whether or not the user ID changed.
				userGroupData.UserId = item.UserId;
				userGroupData.GroupId = item.GroupId;
				userGroupData.GroupName = item.GroupName;
				userGroupData.Order = item.Order;
				UserGroupList.add(userGroupData);
			}
			} catch (Exception ex) {
				//ログ等を出力
				Log.e(TAG, "message", ex);
			}

			// The two tables are written through separate connections and transactions, so a
			// failure while writing users is logged, rolls back only T_OTHER_USER, and the group
			// insert still runs.
			SQLiteDatabase db = null;
			SQLiteStatement inerSmt = null;

			//他担当（登録エラーはログ出力のみで処理を継続する）
			try {
				//データベースオブジェクト作成
				ComSQLite listOpenHelper = new ComSQLite(iContext);
				db = listOpenHelper.getWritableDatabase();
				db.beginTransaction();

				// The bracketed names use SQLite's square-bracket identifier quoting; [Order]
				// below needs it because ORDER is an SQL keyword.
				inerSmt = db.compileStatement(
						"INSERT INTO" + "\n" + "    T_OTHER_USER" + "\n" + "(" + "\n"
								+ "     UserId" + "\n" + ",    UserName" + "\n"
								+ ",    UserKana" + "\n" + ",    [ScheduleTotalCount]" + "\n"
								+ ",    [ScheduleResultCount]" + "\n" + ")" + "\n" + "VALUES"
								+ "\n" + "(" + "\n" + "    ?" + "\n" + ",   ?" + "\n"
								+ ",   ?" + "\n" + ",   ?" + "\n" + ",   ?" + "\n" + ")");

				UserData userData;
				for (int i = 0; i < UserList.size(); i++) {
					userData = UserList.get(i);
					int c = 1;
					// bindString throws on a null value, so a user without UserId, UserName or
					// UserKana aborts this table's batch.
					inerSmt.bindString(c++, userData.UserId);
					inerSmt.bindString(c++, userData.UserName);
					inerSmt.bindString(c++, userData.UserKana);
					inerSmt.bindLong(c++, userData.ScheduleTotalCount);
					inerSmt.bindLong(c++, userData.ScheduleResultCount);
					inerSmt.executeInsert();
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				//ログ等を出力
				Log.e(TAG, "message", ex);
			}
			finally {

				if (inerSmt != null) {
					inerSmt.close();
				}
				if ((db != null) && (db.isOpen())) {
					db.endTransaction();
					db.close();
				}
			}

			// Resetting both lets the finally below skip them when the second block fails before
			// opening its own connection or compiling its statement.
			db = null;
			inerSmt = null;

			//他担当（所属グループ）（登録エラーはログ出力のみで処理を継続する）
			try {
				//データベースオブジェクト作成
				ComSQLite listOpenHelper = new ComSQLite(iContext);
				db = listOpenHelper.getWritableDatabase();
				db.beginTransaction();

				inerSmt = db.compileStatement(
						"INSERT INTO" + "\n" + "    T_OTHER_USER_GROUP" + "\n" + "(" + "\n"
								+ "     UserId" + "\n" + ",    GroupId" + "\n" + ",    GroupName"
								+ "\n" + ",    [Order]" + "\n" + ")" + "\n" + "VALUES" + "\n"
								+ "(" + "\n" + "    ?" + "\n" + ",   ?" + "\n" + ",   ?" + "\n"
								+ ",   ?" + "\n" + ")");

				UserGroupeData userGroupData;
				for (int i = 0; i < UserGroupList.size(); i++) {
					userGroupData = UserGroupList.get(i);
					int c = 1;
					inerSmt.bindString(c++, userGroupData.UserId);
					inerSmt.bindString(c++, userGroupData.GroupId);
					inerSmt.bindString(c++, userGroupData.GroupName);
					inerSmt.bindLong(c++, userGroupData.Order);
					inerSmt.executeInsert();
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				//ログ等を出力
				Log.e(TAG, "message", ex);
			}
			finally {

				if (inerSmt != null) {
					inerSmt.close();
				}
				if ((db != null) && (db.isOpen())) {
					db.endTransaction();
					db.close();
				}
			}
			
		} catch (Exception ex) {
			//ログ等を出力
			Log.e(TAG, "message", ex);
			// Exceptions from the inner blocks are caught there, so this rethrow is reached only
			// by errors outside them, such as one thrown by close or endTransaction in a finally
			// block.
			throw ex;
		}

	}
	

	//------------------------------------------------------------------
	//
	// 以下サーバから受信するJSONのフォーマット
	//
	//------------------------------------------------------------------

	/**
	 * レスポンス
	 * 
	 */
	public static class Response {
		public String ResultCode = null;
		public String ResultMessage = null;
		public String DownloadDate = null;
		public List<ResponseData> UserInfo = null;
	}

	/**
	 * 
	 * レスポンス内のデータ
	 *
	 */
	public static class ResponseData {
		public String UserId = null; // ユーザＩＤ
		public String UserName = null; // ユーザ名
		/**
		 * Defaults to an empty string, so a reply without this key still binds a value instead of
		 * null.
		 */
		public String UserKana = ""; // ユーザカナ
		public String GroupId = null; // 所属グループＩＤ
		public String GroupName = null; // 所属グループ名
		public int Order = 0; // 所属グループの表示順
		public int TotalNumberOfSchedule = 0; // スケジュール総数
		public int CompleteNumberOfSchedule = 0; // スケジュール完了数
	}
	
	/**
	 * One T_OTHER_USER row, built once per run of consecutive records sharing a UserId.
	 */
	public static class UserData {
		public String UserId = null; // ユーザＩＤ
		public String UserName = null; // ユーザ名
		public String UserKana = ""; // ユーザカナ
		public int ScheduleTotalCount = 0; // スケジュール総数
		public int ScheduleResultCount = 0; // スケジュール完了数
	}
	
	/**
	 * One T_OTHER_USER_GROUP row, built for every received record.
	 */
	public static class UserGroupeData {
		public String UserId = null; // ユーザＩＤ
		public String GroupId = null; // 所属グループＩＤ
		public String GroupName = null; // 所属グループ名
		public int Order = 0; // 所属グループの表示順
	}


}
