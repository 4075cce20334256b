/*
 * Downloads status definitions from DownloadStatus.aspx and replaces the whole local M_STATUS
 * table with them. Execute returns the parsed Response, or null when no body arrives. Its STATUS
 * list is passed to Insert, which deletes the old rows and inserts the new ones in a single
 * transaction. Any reader therefore sees either the complete old set or the complete new set.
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

public class DownloadStatus extends BaseWebService
{
	private static final String TAG = DownloadStatus.class.getSimpleName();
	
	public DownloadStatus(String apiUrl, String plsKey){
		this.ApiUrl = apiUrl;
		this.PlsKey = plsKey;
	}
	
	public Response Execute(String downloadDate) throws Exception{
		try{
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（ステータス情報）", "", 
					"PlsKey=" + this.PlsKey
					+ ", iDownloadDate=" + downloadDate);
			String parameter = "?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8");
			parameter += "&iDownloadDate=";
			String jsonText = this._HttpGet(this.ApiUrl + "DownloadStatus.aspx" + parameter);
			// Null means no body was received; callers must test for it before using the result.
			if (jsonText == null) return null;
			Gson gson = new Gson();
			return gson.fromJson(jsonText, Response.class);
		}catch(Exception e){
			throw e;
		}
	}
	
	public void Insert(Context context, List<ResponseData> data) throws Exception{
		SQLiteDatabase db = null;
		SQLiteStatement st = null;
		try{
			// データベース接続
			ComSQLite sql = new ComSQLite(context);
			db = sql.getWritableDatabase();
			// The delete and the inserts share this transaction, so a failing record also undoes
			// the delete and the previous statuses remain. An empty list commits an empty table.
			db.beginTransaction();
			// レコード削除
			db.execSQL("DELETE FROM M_STATUS;");
			// Setting seq to 0 makes the next AUTOINCREMENT key start again at 1 after the table
			// is cleared.
			db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_STATUS';");
			String insert_sql = "INSERT INTO\n";
			insert_sql += "    M_STATUS\n";
			insert_sql += "(\n";
			insert_sql += "     StatusNo\n";
			insert_sql += ",    StatusName\n";
			insert_sql += ",    PointSendInterval\n";
			insert_sql += ",    ResultStatusNo\n";
			insert_sql += ",    EmergencyFlag\n";
			insert_sql += ",    CommentInputFlag\n";
			insert_sql += ")\n";
			insert_sql += "VALUES\n";
			insert_sql += "(\n";
			insert_sql += "    ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ")";
			st = db.compileStatement(insert_sql);
			for(int loop=0; loop<data.size(); loop++){
				ResponseData record = data.get(loop);
				// StatusNo and StatusName are bound directly, and bindString rejects null; the
				// three optional columns go through parseNull.
				st.bindString(1, record.StatusNo);
				st.bindString(2, record.StatusName);
				// PointSendInterval arrives as text and is stored as an integer, for example "60"
				// becomes 60. Null or non-numeric text throws NumberFormatException and rolls back
				// the whole batch.
				st.bindLong(3, Long.parseLong(record.PointSendInterval));
				st.bindString(4, this.parseNull(record.ResultStatusNo));
				st.bindString(5, this.parseNull(record.EmergencyFlag));
				st.bindString(6, this.parseNull(record.CommentInputFlag));
				st.executeInsert();
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			throw e;
		}finally{
			if (st != null) {
				st.close();
			}
			// The transaction must end before close. endTransaction commits only if
			// setTransactionSuccessful was reached.
			if ((db != null) && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}

	}
		
	public static class Response{
		public String ResultCode=null;			// 結果コード
		public String ResultMessage=null;		// 結果メッセージ
		public String DownloadDate=null;		// ダウンロード日付
		public List<ResponseData> STATUS=null;	// ステータス
	}
	
	public static class ResponseData{
		public String StatusNo=null;			// ステータスＮｏ
		public String StatusName=null;			// ステータス名
		public String PointSendInterval=null;	// 定期送信間隔
		public String ResultStatusNo=null;		// 実績ステータスＮｏ
		public String EmergencyFlag=null;		// 緊急ステータスフラグ
		public String CommentInputFlag=null;		// コメント入力フラグ
	}
	
}
