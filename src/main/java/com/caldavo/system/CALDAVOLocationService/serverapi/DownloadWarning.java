/*
 * Downloads warning rules from DownloadWarning.aspx and replaces the whole local M_WARNING table
 * with them. Execute sends the key and download date and maps the JSON onto Response, whose
 * WARNING list feeds Insert. Insert deletes the old rows, resets the table's autoincrement counter
 * and inserts each record, all in one transaction. If any record fails to parse or insert, the
 * table keeps its previous contents.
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

public class DownloadWarning extends BaseWebService
{
	private static final String TAG = DownloadWarning.class.getSimpleName();
	
	public DownloadWarning(String apiUrl, String plsKey){
		this.ApiUrl = apiUrl;
		this.PlsKey = plsKey;
	}
	
	public Response Execute(String downloadDate) throws Exception{
		try{
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（警報設定）", "", 
					"PlsKey=" + this.PlsKey
					+ ", iDownloadDate=" + downloadDate);
			String parameter = "?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8");
			// downloadDate must be non-null, because URLEncoder.encode throws on null.
			parameter += "&iDownloadDate=" + URLEncoder.encode(downloadDate, "UTF-8");
			String jsonText = this._HttpGet(this.ApiUrl + "DownloadWarning.aspx" + parameter);
			// A missing body returns null rather than throwing, so callers must check it.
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
			// The delete, the sequence reset and the inserts share this transaction, so a failure
			// on any record also undoes the delete. An empty list commits an empty table.
			db.beginTransaction();

			// レコード削除
			db.execSQL("DELETE FROM M_WARNING;");
			// Clearing the sequence makes the next AUTOINCREMENT key start again at 1 after the
			// delete.
			db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_WARNING';");
			// データ登録
			String insert_sql = "INSERT INTO\n";
			insert_sql += "    M_WARNING\n";
			insert_sql += "(\n";
			insert_sql += "\tWarningNo\n";
			insert_sql += ",\tWarningBranchNo\n";
			insert_sql += ",\tOrderOfPriority\n";
			insert_sql += ",\tWarningName\n";
			insert_sql += ",\tWarningFlag\n";
			insert_sql += ",\tValidFlag\n";
			insert_sql += ",\tJudgment1Value\n";
			insert_sql += ",\tJudgment1Unit\n";
			insert_sql += ",\tJudgment2Value\n";
			insert_sql += ",\tJudgment2Unit\n";
			insert_sql += ",\tJudgment3Value\n";
			insert_sql += ",\tJudgment3Unit\n";
			insert_sql += ",\tManageTerminalPopupOnOff\n";
			insert_sql += ",\tMobileTerminalPopupOnOff\n";
			insert_sql += ",\tMailContactOnOff\n";
			insert_sql += ")\n";
			insert_sql += "VALUES\n";
			insert_sql += "(\n";
			insert_sql += "    ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ")";
			st = db.compileStatement(insert_sql);
			for(int loop=0; loop<data.size(); loop++){
				ResponseData record = data.get(loop);
				// WarningNo, WarningBranchNo, OrderOfPriority and the three judgment values are
				// parsed as long, for example "300" becomes 300. Null, empty or decimal text such
				// as "1.5" throws NumberFormatException and rolls back the batch.
				st.bindLong(1, Long.parseLong(record.WarningNo));
				st.bindLong(2, Long.parseLong(record.WarningBranchNo));
				st.bindLong(3, Long.parseLong(record.OrderOfPriority));
				// All text columns go through parseNull, so unlike the numeric ones they are not
				// parsed here.
				st.bindString(4, this.parseNull(record.WarningName));
				st.bindString(5, this.parseNull(record.WarningFlag));
				st.bindString(6, this.parseNull(record.ValidFlag));
				st.bindLong(7, Long.parseLong(record.Judgment1Value));
				st.bindString(8, this.parseNull(record.Judgment1Unit));
				st.bindLong(9, Long.parseLong(record.Judgment2Value));
				st.bindString(10, this.parseNull(record.Judgment2Unit));
				st.bindLong(11, Long.parseLong(record.Judgment3Value));
				st.bindString(12, this.parseNull(record.Judgment3Unit));
				st.bindString(13, this.parseNull(record.ManageTerminalPopupOnOff));
				st.bindString(14, this.parseNull(record.MobileTerminalPopupOnOff));
				st.bindString(15, this.parseNull(record.MailContactOnOff));
				st.executeInsert();
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			throw e;
		}finally{
			if (st != null) {
				st.close();
			}
			// The transaction is ended before close, and commits only if setTransactionSuccessful
			// was reached.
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
		public List<ResponseData> WARNING=null;	// 警報
	}
	
	/**
	 * Gson matches these fields by name, not by declaration order, so each name must equal the
	 * server's JSON key exactly.
	 */
	public static class ResponseData{
		public String WarningNo=null;					// 警報ＮＯ
		public String WarningName=null;					// 警報名称
		public String OrderOfPriority=null;				// 優先順位
		public String WarningFlag=null;					// 警報フラグ
		public String ValidFlag=null;					// 有効フラグ
		public String Judgment1Value=null;				// 判定条件値１
		public String Judgment1Unit=null;				// 判定条件単位１
		public String Judgment2Value=null;				// 判定条件値２
		public String Judgment2Unit=null;				// 判定条件単位２
		public String Judgment3Value=null;				// 判定条件値３
		public String Judgment3Unit=null;				// 判定条件単位３
		public String ManageTerminalPopupOnOff=null;	// 管理端末ポップアップ通知有無
		public String MobileTerminalPopupOnOff=null;	// 携帯端末ポップアップ通知有無
		public String MailContactOnOff=null;			// メール連絡有無
		public String WarningBranchNo=null;				// 警報枝ＮＯ
	}

}
