/*
 * Downloads terminal records from DownloadTerminal.aspx and inserts them into the local M_TERMINAL
 * table. Execute sends the key and download date and maps the JSON onto Response, whose TERMINAL
 * list feeds Insert. Insert uses a plain INSERT and neither deletes nor replaces existing rows. A
 * constraint violation on any row therefore fails executeInsert and rolls back the whole batch.
 * Both methods also write any exception to the Android log before rethrowing it.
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

public class DownloadTerminal extends BaseWebService
{
	private static final String TAG = DownloadTerminal.class.getSimpleName();
	
	public DownloadTerminal(String apiUrl, String plsKey){
		this.ApiUrl = apiUrl;
		this.PlsKey = plsKey;
	}
	
	public Response Execute(String downloadDate) throws Exception{
		try{
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（端末情報）", "", 
					"PlsKey=" + this.PlsKey
					+ ", iDownloadDate=" + downloadDate);
			String parameter = "?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8");
			// downloadDate must be non-null, because URLEncoder.encode throws on null.
			parameter += "&iDownloadDate=" + URLEncoder.encode(downloadDate, "UTF-8");
			String jsonText = this._HttpGet(this.ApiUrl + "DownloadTerminal.aspx" + parameter);
			// A missing body yields null, not an exception, so callers must check for it.
			if (jsonText == null) return null;
			Gson gson = new Gson();
			return gson.fromJson(jsonText, Response.class);
		}catch(Exception e){
			// The stack trace is logged under this class's tag, then the same exception propagates
			// unchanged.
			Log.e(TAG, "message", e);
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
			// All inserts share this transaction: the first failing record undoes every row
			// already inserted in this call.
			db.beginTransaction();
			String insert_sql = "INSERT INTO\n";
			insert_sql += "    M_TERMINAL\n";
			insert_sql += "(\n";
			insert_sql += "     TerminalId\n";
			insert_sql += ",    TerminalName\n";
			insert_sql += ",    TelNo\n";
			insert_sql += ",    SerialNo\n";
			insert_sql += ",    MailAddress\n";
			insert_sql += ",    PointSendInterval\n";
			insert_sql += ",    UseFlag\n";
			insert_sql += ",    LBSAuthKey\n";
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
			insert_sql += ")";
			st = db.compileStatement(insert_sql);
			for(int loop=0; loop<data.size(); loop++){
				ResponseData record = data.get(loop);
				// TerminalId, TerminalName, TelNo, UseFlag and LbsAuthKey are bound directly and
				// must be non-null, because bindString rejects null. Only SerialNo and MailAddress
				// go through parseNull.
				st.bindString(1, record.TerminalId);
				st.bindString(2, record.TerminalName);
				st.bindString(3, record.TelNo);
				st.bindString(4, this.parseNull(record.SerialNo));
				st.bindString(5, this.parseNull(record.MailAddress));
				// PointSendInterval text is stored as an integer, for example "300" becomes 300.
				// Null or non-numeric text throws NumberFormatException.
				st.bindLong(6, Long.parseLong(record.PointSendInterval));
				st.bindString(7, record.UseFlag);
				// The JSON field LbsAuthKey feeds the column LBSAuthKey; SQLite column names are
				// case-insensitive, so the spelling difference does not matter.
				st.bindString(8, record.LbsAuthKey);
				st.executeInsert();
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			Log.e(TAG, "message", e);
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
		public List<ResponseData> TERMINAL=null;	// 端末情報
	}
	
	public static class ResponseData{
		public String TerminalId=null;			// 端末ID
		public String TerminalName=null;		// 端末名
		public String TerminalType=null;		// 端末種別
		public String TelNo=null;				// 電話番号
		public String SerialNo=null;			// シリアルNｏ
		public String MailAddress=null;			// メールアドレス
		public String PointSendInterval=null;	// 定期送信間隔
		public String UseFlag=null;				// 利用フラグ
		public String LbsAuthKey=null;			// LBS認証キー
	}
	
}
