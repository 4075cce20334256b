/*
 * Fetches account settings for one key from the server's DownloadAccount endpoint and stores them
 * in the local M_ACCOUNT table. Execute sends a GET built from the URL and key given to the
 * constructor, and Gson turns the JSON reply into a Response whose ACCOUNT list holds ResponseData
 * rows. A caller then passes that list to Insert or to Update. Insert writes every row in one
 * transaction with INSERT OR REPLACE. Update keeps a single row with _id 1, either updating it or
 * creating it. Both database methods open their own connection and close it before returning, so
 * they need nothing from Execute but its list.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

public class DownloadAccount extends BaseWebService {
	/**
	 * Tag taken from the class name, passed to both Log and LOG.
	 */
	private final static String TAG = DownloadAccount.class.getSimpleName();

	/**
	 * Mirrors one element of the ACCOUNT array; Gson fills fields by exact name, so a renamed
	 * field is left null. Every value, numbers included, arrives as a String and is converted only
	 * when it is written to the database.
	 */
	public static class ResponseData {
		public String CompanyId = null ;		//企業ID
		public String ManageTerminalAmount = null ;		//端末管理本数
		public String MobileTerminalAmount = null ;		//モバイル端末管理本数
		public String OptionValidOnOff01 = null ;		//オプション有効可否_01
		public String OptionValidOnOff02 = null ;		//オプション有効可否_02
		public String OptionValidOnOff03 = null ;		//オプション有効可否_03
		public String OptionValidOnOff04 = null ;		//オプション有効可否_04
		public String OptionValidOnOff05 = null ;		//オプション有効可否_05
		public String OptionValidOnOff06 = null ;		//オプション有効可否_06
		public String OptionValidOnOff07 = null ;		//オプション有効可否_07
		public String OptionValidOnOff08 = null ;		//オプション有効可否_08
		public String ImageEntryAmount = null ;		//イメージデータ登録件数


	}
	/**
	 * ACCOUNT is null when the reply has no such key, and both Insert and Update call size() on
	 * the list they receive, so callers check it first.
	 */
	public static class Response {
		public String ResultCode = null ;	//処理結果コード
		public String ResultMessage = null ;		//処理結果メッセージ
		public String DownloadDate = null ;		//ダウンロード日時
		public List<ResponseData> ACCOUNT = null ;
	}
	/**
	 * コンストラクター
	 */
	public DownloadAccount(String iAppiUrl , String iPlsKey){
		// Stored in the inherited fields that Execute reads on every call. ApiUrl is joined to the
		// page name with no separator, so it must already end with one: a base ending in /api/
		// gives .../api/DownloadAccount.aspx?iPlsKey=...
		ApiUrl = iAppiUrl ;
		PlsKey = iPlsKey ;
	}
	/*----------------------------------------------------------*/
	/*  WEBサービス ダウンロード（アカウント情報）をコールします
	/*----------------------------------------------------------*/
	public Response Execute(String iDownloadDate)throws Exception {
		Response logic = null ;
		try {
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（アカウント情報）", "", "PlsKey=" + PlsKey + ", iDownloadDate=" + iDownloadDate);

			// GETリクエストを実行します
			String json = _HttpGet(ApiUrl + "DownloadAccount.aspx?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8") + "&iDownloadDate=" +  URLEncoder.encode(iDownloadDate, "UTF-8"));
			// Both query values are URL-encoded as UTF-8, so a null key or date throws before any
			// request is sent. When the GET yields null, Execute returns null without parsing.
			if (json == null) {
				return null;
			}

			/*----------------------------*/
			/* JSONからオブジェクトに変換 */
			/*----------------------------*/
			// JsonからResponseクラスのオブジェクトを生成💡
			Gson gson = new Gson();
			// Gson ignores unknown keys and leaves missing ones null, so a reply whose ResultCode
			// reports a failure still produces a Response that the caller must inspect.
			logic = gson.fromJson(json, Response.class);
		} catch(Exception ex) {
			// Logged and rethrown unchanged, so the caller still sees the original exception type.
			Log.e(TAG, "message", ex);
			throw ex;
		}
		return logic;
	}

	// ★★★ SQLite登録処理
	public void Insert(Context ctx, List<DownloadAccount.ResponseData> iResponseData) throws Exception {
		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;
		try {
			// SQLiteDatabaseオブジェクトを取得
			ComSQLite comSQLite = new ComSQLite(ctx);
			// A new helper and connection on each call; the finally block closes the connection,
			// so the database object must not be kept past this method.
			db = comSQLite.getWritableDatabase(); // 書き込み可能

			//データの取り扱いをbeginTransactionに任せることによってインサート時間が改善されます。
			db.beginTransaction();

			// Every element goes through this one statement inside the transaction begun above.
			// Because of OR REPLACE, a row that collides with an existing row on a unique or
			// primary key is deleted and re-inserted instead of failing the batch.
			String SQL = "INSERT OR REPLACE INTO" 	// →インサートにOR REPLACEを使用して一意な項目以外はREPLACEします。
					+ "\n    M_ACCOUNT" 				// M_ACCOUNT (アカウント情報）
					+ "\n("
					+ "\n     CompanyId"                     //企業ID
					+ "\n,    ManageTerminalAmount"          //端末管理本数
					+ "\n,    MobileTerminalAmount"          //モバイル端末管理本数
					+ "\n,    OptionValidOnOff01"            //オプション有効可否_01
					+ "\n,    OptionValidOnOff02"            //オプション有効可否_02
					+ "\n,    OptionValidOnOff03"            //オプション有効可否_03
					+ "\n,    OptionValidOnOff04"            //オプション有効可否_04
					+ "\n,    OptionValidOnOff05"            //オプション有効可否_05
					+ "\n,    OptionValidOnOff06"            //オプション有効可否_06
					+ "\n,    OptionValidOnOff07"            //オプション有効可否_07
					+ "\n,    OptionValidOnOff08"            //オプション有効可否_08
					+ "\n,    ImageEntryAmount"              //イメージデータ登録件数
					+ "\n)"
					+ "\nVALUES"
					+ "\n("
					+ "\n    ?"                         //企業ID
					+ "\n,   ?"                         //端末管理本数
					+ "\n,   ?"                         //モバイル端末管理本数
					+ "\n,   ?"                         //オプション有効可否_01
					+ "\n,   ?"                         //オプション有効可否_02
					+ "\n,   ?"                         //オプション有効可否_03
					+ "\n,   ?"                         //オプション有効可否_04
					+ "\n,   ?"                         //オプション有効可否_05
					+ "\n,   ?"                         //オプション有効可否_06
					+ "\n,   ?"                         //オプション有効可否_07
					+ "\n,   ?"                         //オプション有効可否_08
					+ "\n,   ?"                         //イメージデータ登録件数
					+ "\n)";

			// SQL文をコンパイルします。（コンパイルして使い回すことで性能が向上）
			stmt = db.compileStatement(SQL);

			/*---------------------------------*/
			/* SQLite登録処理					*/
			/*---------------------------------*/
			for (int i=0; i < iResponseData.size(); i++) {
				// One pass per element; an empty list commits an empty transaction and leaves the
				// table as it was.
				DownloadAccount.ResponseData data = iResponseData.get(i);

				// Bind indexes are 1-based and advance in the same order as the column list, so
				// adding a column means adding its placeholder and its bind at the same position.
				int Col = 1 ;

				// Every parameter is rebound on each pass, so no value from the previous element
				// carries over into the reused statement.
				stmt.bindString(Col++, data.CompanyId);                     //企業ID
				// The three counts are stored as integers. A null or non-numeric string throws
				// NumberFormatException, which reaches the catch block with the transaction
				// unmarked, so nothing from this batch is kept.
				stmt.bindLong(Col++, Long.parseLong(data.ManageTerminalAmount));           //端末管理本数
				stmt.bindLong(Col++, Long.parseLong(data.MobileTerminalAmount));           //モバイル端末管理本数
				// The eight option flags are stored as text exactly as the server sent them.
				stmt.bindString(Col++, data.OptionValidOnOff01);            //オプション有効可否_01
				stmt.bindString(Col++, data.OptionValidOnOff02);            //オプション有効可否_02
				stmt.bindString(Col++, data.OptionValidOnOff03);            //オプション有効可否_03
				stmt.bindString(Col++, data.OptionValidOnOff04);            //オプション有効可否_04
				stmt.bindString(Col++, data.OptionValidOnOff05);            //オプション有効可否_05
				stmt.bindString(Col++, data.OptionValidOnOff06);            //オプション有効可否_06
				stmt.bindString(Col++, data.OptionValidOnOff07);            //オプション有効可否_07
				stmt.bindString(Col++, data.OptionValidOnOff08);            //オプション有効可否_08
				stmt.bindLong(Col++, Long.parseLong(data.ImageEntryAmount));           //イメージデータ登録件数

				// SQL文の実行
				stmt.executeInsert();
			}

			//トランザクションの成功をマークします。
			//これをコールしない場合、トランザクションはロールバックされます。
			db.setTransactionSuccessful();	// ★★★ トランザクション正常終了
		}catch (Exception e) {
			// Rethrown after logging; setTransactionSuccessful was never reached, so the
			// endTransaction in finally rolls back every row inserted so far.
			Log.e(TAG, "message", e);
			throw e;
		} finally {
			// The statement is closed before the connection it was compiled on.
			if (stmt != null) {
				stmt.close();
			}
			// The transaction is ended only while the connection is still open, and endTransaction
			// commits only if setTransactionSuccessful ran.
			if (db != null && db.isOpen()) {
				//トランザクションの終了をマークします。
				//マークされたトランザクションを成功した場合はコミットし、失敗した場合はロールバックされます。
				db.endTransaction();
				db.close();
			}
		}
	}
	
	//*****************************************************************************
	//	◎名称		:	Update
	//	機能説明	:	一件もデータがない場合はINSERT
	//	補足説明	:	なし
	//	注意点　	:	なし
	//*****************************************************************************
	public void Update(Context ctx, List<DownloadAccount.ResponseData> iResponseData)throws Exception{
		Cursor cursor = null ;
		SQLiteDatabase db = null ;
		
		try {
			// SQLiteDatabaseオブジェクトを取得
			ComSQLite comSQLite = new ComSQLite(ctx);
			// Unlike Insert, no transaction is opened here, so each execSQL commits on its own,
			// and a failure partway through keeps the rows already written.
			db = comSQLite.getWritableDatabase(); // 書き込み可能
			cursor = null ;

			/*---------------------------------*/
			/* SQLite登録処理					*/
			/*---------------------------------*/
			for (int i = 0; i < iResponseData.size(); i++) {
				// The cursor from the previous pass is closed before the query runs again, so at
				// most one cursor is open at a time.
				if (cursor != null && !cursor.isClosed()) cursor.close();
				// Queried again on every pass so that a row inserted by an earlier pass is seen;
				// only the row with _id 1 is looked at.
				cursor = db.rawQuery("SELECT *\n FROM M_ACCOUNT\n WHERE _id = 1;" , new String[]{});
				DownloadAccount.ResponseData data = iResponseData.get(i);

				String tmpSql ;
				String[] bindArgs ;
				// moveToFirst is true when the _id 1 row exists, which selects UPDATE; otherwise
				// INSERT is used. Trace of a two-element list on an empty table: pass 0 finds
				// nothing and inserts _id 1 from element 0, then pass 1 finds that row and
				// overwrites it with element 1, so the last element's values remain.
				if(cursor.moveToFirst()){//一件以上の場合
					// Neither this statement nor the INSERT below writes CompanyId, and the row is
					// always addressed by _id 1.
					tmpSql = "UPDATE"
							+ "\n   M_ACCOUNT" 				// M_ACCOUNT (アカウント情報）
							+ "\nSET"
							+ "\n   ManageTerminalAmount = ?"          //端末管理本数
							+ "\n , MobileTerminalAmount = ?"          //モバイル端末管理本数
							+ "\n , OptionValidOnOff01 = ?"            //オプション有効可否_01
							+ "\n , OptionValidOnOff02 = ?"            //オプション有効可否_02
							+ "\n , OptionValidOnOff03 = ?"            //オプション有効可否_03
							+ "\n , OptionValidOnOff04 = ?"            //オプション有効可否_04
							+ "\n , OptionValidOnOff05 = ?"            //オプション有効可否_05
							+ "\n , OptionValidOnOff06 = ?"            //オプション有効可否_06
							+ "\n , OptionValidOnOff07 = ?"            //オプション有効可否_07
							+ "\n , OptionValidOnOff08 = ?"            //オプション有効可否_08
							+ "\n , ImageEntryAmount = ?"              //イメージデータ登録件数
							+ "\n WHERE _id = 1";
					// Values must match the placeholders above in order. They are passed as
					// strings and left to the column types, with none of the Long.parseLong
					// conversion that Insert does.
					bindArgs = new String[]{
							data.ManageTerminalAmount        //端末管理本数
							, data.MobileTerminalAmount      //モバイル端末管理本数
							, data.OptionValidOnOff01        //オプション有効可否_01
							, data.OptionValidOnOff02        //オプション有効可否_02
							, data.OptionValidOnOff03        //オプション有効可否_03
							, data.OptionValidOnOff04        //オプション有効可否_04
							, data.OptionValidOnOff05        //オプション有効可否_05
							, data.OptionValidOnOff06        //オプション有効可否_06
							, data.OptionValidOnOff07        //オプション有効可否_07
							, data.OptionValidOnOff08        //オプション有効可否_08
							, data.ImageEntryAmount        //イメージデータ登録件数
					};
				}else{//一件もデータがない場合。
					tmpSql = "INSERT INTO"
							+ "\n    M_ACCOUNT"
							+ "\n("
							+ "\n    _id"
							+ "\n,    ManageTerminalAmount"          //端末管理本数
							+ "\n,    MobileTerminalAmount"          //モバイル端末管理本数
							+ "\n,    OptionValidOnOff01"            //オプション有効可否_01
							+ "\n,    OptionValidOnOff02"            //オプション有効可否_02
							+ "\n,    OptionValidOnOff03"            //オプション有効可否_03
							+ "\n,    OptionValidOnOff04"            //オプション有効可否_04
							+ "\n,    OptionValidOnOff05"            //オプション有効可否_05
							+ "\n,    OptionValidOnOff06"            //オプション有効可否_06
							+ "\n,    OptionValidOnOff07"            //オプション有効可否_07
							+ "\n,    OptionValidOnOff08"            //オプション有効可否_08
							+ "\n,    ImageEntryAmount"              //イメージデータ登録件数
							+ "\n)"
							+ "\nVALUES"
							+ "\n("
							+ "\n    ?"                         // _id
							+ "\n,   ?"                         //端末管理本数
							+ "\n,   ?"                         //モバイル端末管理本数
							+ "\n,   ?"                         //オプション有効可否_01
							+ "\n,   ?"                         //オプション有効可否_02
							+ "\n,   ?"                         //オプション有効可否_03
							+ "\n,   ?"                         //オプション有効可否_04
							+ "\n,   ?"                         //オプション有効可否_05
							+ "\n,   ?"                         //オプション有効可否_06
							+ "\n,   ?"                         //オプション有効可否_07
							+ "\n,   ?"                         //オプション有効可否_08
							+ "\n,   ?"                         //イメージデータ登録件数
							+ "\n)";
					// Within one call only pass 0 can reach this branch, because that pass either
					// finds or creates the _id 1 row; so i + 1 binds the string "1".
					bindArgs = new String[]{
							String.valueOf(i + 1)
							, data.ManageTerminalAmount        //端末管理本数
							,data.MobileTerminalAmount        //モバイル端末管理本数
							,data.OptionValidOnOff01          //オプション有効可否_01
							,data.OptionValidOnOff02          //オプション有効可否_02
							,data.OptionValidOnOff03        //オプション有効可否_03
							,data.OptionValidOnOff04        //オプション有効可否_04
							,data.OptionValidOnOff05        //オプション有効可否_05
							,data.OptionValidOnOff06        //オプション有効可否_06
							,data.OptionValidOnOff07        //オプション有効可否_07
							,data.OptionValidOnOff08        //オプション有効可否_08
							,data.ImageEntryAmount};
				}
				// Runs the chosen statement with its arguments. A SQL error throws, is logged
				// below and rethrown, and any earlier passes stay committed.
				db.execSQL(tmpSql,bindArgs);
			}
			
		}catch (Exception e) {
			Log.e(TAG, "message", e);
			throw e;
		}finally 
		{
			// Closes the cursor left open by the last pass; on an empty list none was opened.
			if(cursor != null && !cursor.isClosed())
			{
				// カーソルのクローズ
				cursor.close();
			}
			if(db != null && db.isOpen())
			{
				// DBのクローズ
				db.close();
			}
		}
	}
}
