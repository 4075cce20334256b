/*
 * Downloads item records from the DownloadItem endpoint and stores them in the local M_ITEM table.
 * Execute sends the key and a download date as a URL-encoded GET and parses the reply with Gson
 * into a Response. Its ITEM list is then handed to Insert, which writes every element through one
 * compiled INSERT OR REPLACE inside a single transaction. Neither method logs its exception before
 * rethrowing it.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

public class DownloadItem extends BaseWebService {
	private final static String TAG = DownloadItem.class.getSimpleName();

	/**
	 * Three text fields named exactly as the JSON keys; none is converted to a number before
	 * storage.
	 */
	public static class ResponseData {
		public String ManagementNo = null ;		//管理番号
		public String ItemName = null ;		//品名
		public String WorkType = null ;		//作業種別
	}
	public static class Response {
		public String ResultCode = null ;	//処理結果コード
		public String ResultMessage = null ;		//処理結果メッセージ
		public String DownloadDate = null ;		//ダウンロード日時
		/**
		 * Null when the reply has no ITEM key, and Insert calls size() on its list, so callers
		 * check it first.
		 */
		public List<ResponseData> ITEM = null ;
	}
	/**
	 * コンストラクター
	 */
	public DownloadItem(String iAppiUrl , String iPlsKey){
		// Kept in the inherited fields Execute reads; ApiUrl must already end with a separator,
		// since the page name is appended directly.
		ApiUrl = iAppiUrl ;
		PlsKey = iPlsKey ;
	}
	/*----------------------------------------------------------*/
	/*  WEBサービス ダウンロード（スケジュール情報（集荷・配送））をコールします
	/*----------------------------------------------------------*/
	public Response Execute(String iDownloadDate)throws Exception {
		Response logic = null ;
		try {
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（集荷・配送））", "", "PlsKey=" + PlsKey + ", iDownloadDate=" + iDownloadDate);

			// GETリクエストを実行します
			String json = _HttpGet(ApiUrl + "DownloadItem.aspx?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8") + "&iDownloadDate=" +  URLEncoder.encode(iDownloadDate, "UTF-8"));
			// A null from the GET is passed to the caller without parsing; a null key or date
			// makes URLEncoder.encode throw before this point.
			if (json == null) {
				return null;
			}

			/*----------------------------*/
			/* JSONからオブジェクトに変換 */
			/*----------------------------*/
			// JsonからResponseクラスのオブジェクトを生成💡
			Gson gson = new Gson();
			// Missing keys stay null and unknown keys are ignored, so the caller checks ResultCode
			// itself.
			logic = gson.fromJson(json, Response.class);
		} catch(Exception ex) {
			throw ex;
		}
		return logic;
	}

	// ★★★ SQLite登録処理
	public void Insert(Context ctx, List<DownloadItem.ResponseData> iResponseData) throws Exception {
		SQLiteDatabase db = null ;
		SQLiteStatement stmt = null ;
		try {
			// SQLiteDatabaseオブジェクトを取得
			ComSQLite comSQLite = new ComSQLite(ctx);
			// A new connection on each call, closed in finally; the transaction begun next makes
			// the whole list commit or roll back together.
			db = comSQLite.getWritableDatabase(); // 書き込み可能

			//データの取り扱いをbeginTransactionに任せることによってインサート時間が改善されます。
			db.beginTransaction();

			// Three placeholders in column order; a row that collides on a unique or primary key
			// is replaced instead of failing the batch.
			String SQL = "INSERT OR REPLACE INTO" 	// →インサートにOR REPLACEを使用して一意な項目以外はREPLACEします。
					+ "\n    M_ITEM" 				// M_ITEM (品目データ）
					+ "\n("
					+ "\n \tManagementNo"                              //管理番号
					+ "\n,\tItemName"                                  //品名
					+ "\n,\tWorkType"                                  //作業種別
					+ "\n)"
					+ "\nVALUES"
					+ "\n("
					+ "\n  ?"                         //①管理番号
					+ "\n, ?"                         //②品名
					+ "\n, ?"                         //③作業種別
					+ "\n)";

			// SQL文をコンパイルします。（コンパイルして使い回すことで性能が向上）
			stmt = db.compileStatement(SQL);

			/*---------------------------------*/
			/* SQLite登録処理					*/
			/*---------------------------------*/
			for (int i=0; i < iResponseData.size(); i++) {
				// One pass per element; an empty list commits an empty transaction.
				DownloadItem.ResponseData data = iResponseData.get(i);

				int Col = 1 ;

				// ManagementNo is bound as received, while ItemName and WorkType pass through
				// parseNull first; all three parameters are rebound on every pass.
				stmt.bindString(Col++, data.ManagementNo);                  //管理番号
				stmt.bindString(Col++, parseNull(data.ItemName));           //品名
				stmt.bindString(Col++, parseNull(data.WorkType));           //作業種別

				// SQL文の実行
				stmt.executeInsert();
			}

			//トランザクションの成功をマークします。
			//これをコールしない場合、トランザクションはロールバックされます。
			db.setTransactionSuccessful();	// ★★★ トランザクション正常終了
		}catch (Exception e) {
			// Rethrown without logging; no success mark was set, so finally rolls back the rows
			// written in this call.
			throw e;
		}finally {
			if (stmt != null) {
				stmt.close();
			}
			// endTransaction commits only when setTransactionSuccessful ran, and only while the
			// connection is still open.
			if (db != null && db.isOpen()) {
				//トランザクションの終了をマークします。
				//マークされたトランザクションを成功した場合はコミットし、失敗した場合はロールバックされます。
				db.endTransaction();
				db.close();
			}
		}
	}
}
