/*
 * Downloads schedule templates for one company, user and group from DownloadScheduleTemplate.aspx
 * and stores them in the local M_SCHEDULE_TEMPLATE table. Execute builds the query string, fetches
 * the JSON through the inherited _HttpGet and maps it onto Response; the TEMPLATE list is what
 * Insert takes. Insert adds or overwrites rows in one transaction. Delete empties the table on its
 * own, so a caller wanting a full reload calls Delete before Insert.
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

public class DownloadScheduleTemplate extends BaseWebService
{
	private static final String TAG = DownloadScheduleTemplate.class.getSimpleName();
	
	public DownloadScheduleTemplate(String apiUrl, String plsKey){
		this.ApiUrl = apiUrl;
		this.PlsKey = plsKey;
	}
	
	public Response Execute(String companyId, String userId, String groupId) throws Exception{
		try{
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（テンプレート））", "", 
					"PlsKey=" + this.PlsKey
					+ ", iCompanyId=" + companyId
					+ ", iUserId=" + userId
					+ ", iGroupId=" + groupId);
			// Each value is UTF-8 URL-encoded so characters such as & or spaces cannot break the
			// query string; URLEncoder.encode throws on null, so the key and all three IDs must be
			// set.
			String parameter = "?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8");
			parameter += "&iCompanyId=" + URLEncoder.encode(companyId, "UTF-8");
			parameter += "&iUserId=" + URLEncoder.encode(userId, "UTF-8");
			parameter += "&iGroupId=" + URLEncoder.encode(groupId, "UTF-8");
			String jsonText = this._HttpGet(this.ApiUrl + "DownloadScheduleTemplate.aspx" + parameter);
			// A missing body yields null rather than an exception, so callers must check for null
			// before reading ResultCode.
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
			// If any bind or insert throws, setTransactionSuccessful is skipped and endTransaction
			// in the finally block rolls back every row of the batch.
			db.beginTransaction();
			// INSERT OR REPLACE overwrites a row whose key already exists instead of failing, so
			// loading the same templates twice raises no constraint error.
			String insert_sql = "INSERT OR REPLACE INTO\n";
			insert_sql += "    M_SCHEDULE_TEMPLATE\n";
			insert_sql += "(\n";
			insert_sql += "\tTemplateNo\n";
			insert_sql += ",\tTemplateName\n";
			insert_sql += ",\tGroupId\n";
			insert_sql += ")\n";
			insert_sql += "VALUES\n";
			insert_sql += "(\n";
			insert_sql += "    ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ",   ?\n";
			insert_sql += ")";
			st = db.compileStatement(insert_sql);
			for(int loop=0; loop<data.size(); loop++){
				ResponseData record = data.get(loop);
				// bindString rejects null, so TemplateNo and TemplateName must be present in every
				// record; only GroupId goes through parseNull.
				st.bindString(1, record.TemplateNo);
				st.bindString(2, record.TemplateName);
				st.bindString(3, this.parseNull(record.GroupId));
				st.executeInsert();
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			throw e;
		}finally{
			if (st != null) {
				st.close();
			}
			// The transaction is ended before the database is closed, and only while it is still
			// open.
			if ((db != null) && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}

	}
	
	public void Delete(Context context) throws Exception{
		SQLiteDatabase db = null;
		try{
			// データベース接続
			ComSQLite sql = new ComSQLite(context);
			db = sql.getWritableDatabase();
			// The two statements run outside a transaction and each commits alone; clearing the
			// SQLITE_SEQUENCE row restarts AUTOINCREMENT numbering at 1.
			db.execSQL("DELETE FROM M_SCHEDULE_TEMPLATE;");
			db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_SCHEDULE_TEMPLATE';");
		}catch(Exception e){
			throw e;
		}finally{
			if ((db != null) && db.isOpen()) db.close();
		}

	}
	
	public static class Response{
		public String ResultCode=null;			// 結果コード
		public String ResultMessage=null;		// 結果メッセージ
		public String DownloadDate=null;		// ダウンロード日付
		public List<ResponseData> TEMPLATE=null;	// スケジュールテンプレート
	}
	
	public static class ResponseData{
		public String TemplateNo=null;		// テンプレートＮｏ
		public String TemplateName=null;		// テンプレート名
		public String GroupId=null;		// グループＩＤ
	}

}
