/*
 * Downloads group master data from the DownloadGroup endpoint and keeps it in the local M_GROUP
 * table. Execute builds a GET from the constructor's URL and key plus a download date, and Gson
 * turns the reply into a Response whose GROUP list feeds Insert. Insert writes all rows in one
 * transaction through a reused INSERT OR REPLACE. Delete empties the table and resets its sequence
 * counter, so calling Delete before Insert replaces the whole set. Each database method opens and
 * closes its own connection.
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
import java.util.List;

public class DownloadGroup extends BaseWebService {
	private final static String TAG = DownloadGroup.class.getSimpleName();

	/**
	 * Field names must match the JSON keys exactly for Gson to fill them.
	 */
	public static class ResponseData {
		public String GroupId = null ;		//グループID
		public String GroupName = null ;		//グループ名
		/**
		 * Order is an int, so it defaults to 0 when the key is missing, whereas Order2 stays null.
		 */
		public int Order = 0 ;		//並び順
		public String Order2 = null ;		//並び順
	}
	/**
	 * GROUP is null when the reply lacks that key, and Insert calls size() on its list.
	 */
	public static class Response {
		public String ResultCode = null ;	//処理結果コード
		public String ResultMessage = null ;		//処理結果メッセージ
		public String DownloadDate = null ;		//ダウンロード日時
		public List<ResponseData> GROUP = null ;
	}
	/**
	 * コンストラクター
	 */
	public DownloadGroup(String iAppiUrl , String iPlsKey){
		ApiUrl = iAppiUrl ;
		PlsKey = iPlsKey ;
	}
	/*----------------------------------------------------------*/
	/*  WEBサービス ダウンロード（グループ情報）をコールします
	/*----------------------------------------------------------*/
	public Response Execute(String iDownloadDate)throws Exception {
		Response logic = null ;
		try {
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（グループ情報）", "", "PlsKey=" + PlsKey + ", iDownloadDate=" + iDownloadDate);

			// GETリクエストを実行します
			String json = _HttpGet(ApiUrl + "DownloadGroup.aspx?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8") + "&iDownloadDate=" +  URLEncoder.encode(iDownloadDate, "UTF-8"));
			// A null from the GET is returned as null without parsing; a null key or date makes
			// URLEncoder.encode throw first.
			if (json == null) {
				return null;
			}

			/*----------------------------*/
			/* JSONからオブジェクトに変換 */
			/*----------------------------*/
			// JsonからResponseクラスのオブジェクトを生成💡
			Gson gson = new Gson();
			logic = gson.fromJson(json, Response.class);
		} catch(Exception ex) {
			Log.e(TAG, "message", ex);
			throw ex;
		}
		return logic;
	}

	// ★★★ SQLite登録処理
	public void Insert(Context ctx, List<DownloadGroup.ResponseData> iResponseData) throws Exception {
		SQLiteDatabase db = null ;
		SQLiteStatement stmt = null ;
		try {
			// SQLiteDatabaseオブジェクトを取得
			ComSQLite comSQLite = new ComSQLite(ctx);
			// A new connection on each call, closed in finally; the transaction begun next makes
			// all rows commit or roll back together.
			db = comSQLite.getWritableDatabase(); // 書き込み可能

			//データの取り扱いをbeginTransactionに任せることによってインサート時間が改善されます。
			db.beginTransaction();

			// Order is wrapped in brackets because ORDER is an SQL keyword; Order2 needs no
			// quoting. A row colliding on a unique or primary key is replaced instead of failing
			// the batch.
			String SQL = "INSERT OR REPLACE INTO" 	// →インサートにOR REPLACEを使用して一意な項目以外はREPLACEします。
					+ "\n    M_GROUP" 				// M_GROUP (グループ情報）
					+ "\n("
					+ "\n     GroupId"                     //グループID
					+ "\n,    GroupName"                   //グループ名
					+ "\n,    [Order]"                       //並び順
					+ "\n,    Order2"                      //並び順
					+ "\n)"
					+ "\nVALUES"
					+ "\n("
					+ "\n    ?"                         //①グループID
					+ "\n,   ?"                         //②グループ名
					+ "\n,   ?"                         //③並び順
					+ "\n,   ?"                         //④並び順
					+ "\n)";

			// SQL文をコンパイルします。（コンパイルして使い回すことで性能が向上）
			stmt = db.compileStatement(SQL);

			/*---------------------------------*/
			/* SQLite登録処理					*/
			/*---------------------------------*/
			for (int i=0; i < iResponseData.size(); i++) {
				DownloadGroup.ResponseData data = iResponseData.get(i);

				int Col = 1 ;

				// Bind indexes start at 1 and follow the circled numbers, and every parameter is
				// rebound on each pass, so no value leaks from the previous element.
				stmt.bindString(Col++, data.GroupId);                       //①グループID
				stmt.bindString(Col++, data.GroupName);                     //②グループ名
				// Order is bound directly as an integer with no parsing, so it cannot fail here.
				stmt.bindLong(Col++, data.Order);                           //③並び順
				// bindString rejects null, so a missing Order2 is bound as NULL.
				if (data.Order2 == null) {
					stmt.bindNull(Col++);                                   //④並び順
				} else {
					stmt.bindString(Col++, data.Order2);                    //④並び順
				}

				// SQL文の実行
				stmt.executeInsert();
			}

			//トランザクションの成功をマークします。
			//これをコールしない場合、トランザクションはロールバックされます。
			db.setTransactionSuccessful();	// ★★★ トランザクション正常終了
		}catch (Exception e) {
			// Rethrown after logging; the transaction was never marked successful, so it is rolled
			// back in finally.
			Log.e(TAG, "message", e);
			throw e;
		}finally {
			if (stmt != null) {
				stmt.close();
			}
			if (db != null && db.isOpen()) {
				//トランザクションの終了をマークします。
				//マークされたトランザクションを成功した場合はコミットし、失敗した場合はロールバックされます。
				db.endTransaction();
				db.close();
			}
		}
	}

	// ★★★ SQLite全削除処理
	public void Delete(Context ctx) throws Exception {
		SQLiteDatabase db = null ;
		try {
			// SQLiteDatabaseオブジェクトを取得
			ComSQLite comSQLite = new ComSQLite(ctx);
			// No transaction here: the DELETE and the sequence reset run as two separate
			// statements, each committed on its own.
			db = comSQLite.getWritableDatabase(); // 書き込み可能

			String SQL = "DELETE FROM M_GROUP;" ;

			db.execSQL(SQL);

			// 連番をリセットします
			SQL = "UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_GROUP';";

			// SQLITE_SEQUENCE holds SQLite's AUTOINCREMENT counters; setting SEQ to 0 makes the
			// next generated key for M_GROUP start again at 1, and if M_GROUP has no entry there
			// the update changes nothing.
			db.execSQL(SQL);

		}catch (Exception e) {
			// Rethrown as is, without logging.
			throw e;
		}finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
