/*
 * Downloads the system-wide settings from DownloadSystem.aspx and stores them as the single row of
 * M_SYSTEM. Execute sends the key and the given download date, then maps the JSON onto Response,
 * whose SYSTEM list feeds Insert. Insert writes every record with _id 1 inside one transaction. It
 * fills in defaults for the two logging fields and converts the numeric fields from text before
 * binding. A failure on any record rolls back the whole update.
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

/**
 * システム情報更新処理 
 */
public class DownloadSystem extends BaseWebService{
	private static final String TAG = DownloadSystem.class.getSimpleName();

	/**
	 * コンストラクタ
	 * @param apiUrl API URL
	 * @param plsKey API KEY
	 */
	public DownloadSystem(String apiUrl, String plsKey){
		this.ApiUrl = apiUrl;
		this.PlsKey = plsKey;
	}
	
	/**
	 * システム情報ダウンロード実行
	 * @param downloadDate ダウンロード日付
	 * @return 結果
	 * @throws Exception 
	 */
	public Response Execute(String downloadDate) throws Exception{
		try{
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（システム情報）", "", 
					"PlsKey=" + this.PlsKey
					+ ", DownloadDate=" + downloadDate);
			String parameter = "?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8");
			// downloadDate must be non-null, because URLEncoder.encode throws on null.
			parameter += "&iDownloadDate=" + URLEncoder.encode(downloadDate, "UTF-8");
			String jsonText = this._HttpGet(this.ApiUrl + "DownloadSystem.aspx" + parameter);
			// A missing body returns null instead of throwing, so the caller must check before
			// reading ResultCode or SYSTEM.
			if (jsonText == null) return null;
			Gson gson = new Gson();
			return gson.fromJson(jsonText, Response.class);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * システム情報更新 
	 * @param context コンテキスト
	 * @param data システム情報
	 */
	public void Insert(Context context, List<ResponseData> data) throws Exception{
		SQLiteDatabase db = null;
		SQLiteStatement st = null;
		try{
			// データベース接続
			ComSQLite sql = new ComSQLite(context);
			db = sql.getWritableDatabase();
			// One transaction covers all records, so a parse or bind failure leaves the previous
			// M_SYSTEM row untouched.
			db.beginTransaction();
			// システム情報作成（実質１件のみ）
			String insert_sql = "INSERT OR REPLACE INTO\n";
			insert_sql += "    M_SYSTEM\n";
			insert_sql += "(\n";
			insert_sql += "     _id\n";
			insert_sql += ",    MailAddress\n";
			insert_sql += ",    WebIconFolder\n";
			insert_sql += ",    WebIconUrl\n";
			insert_sql += ",    WebTempFolder\n";
			insert_sql += ",    GisPhotoFolder\n";
			insert_sql += ",    GisPhotoUrl\n";
			insert_sql += ",    AndroidHelpUrl\n";
			insert_sql += ",    PhotoMaxSize\n";
			insert_sql += ",    AccountLogValidOnOff\n";
			insert_sql += ",    ProcessLogValidOnOff\n";
			insert_sql += ",    ErrorLogValidOnOff\n";
			insert_sql += ",    WarningJudgeInterval\n";
			insert_sql += ",    JudgmentSpeed\n";
			insert_sql += ",    LogValid\n";
			insert_sql += ",    LogLevel\n";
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
			insert_sql += ",   ?\n";
			insert_sql += ")";
			st = db.compileStatement(insert_sql);
			for(int loop=0; loop<data.size(); loop++){
				ResponseData record = data.get(loop);
				// The server may omit LogValid and LogLevel, and bindString rejects null, so they
				// default to "1" and "I". The defaults are written into the record object itself,
				// so the caller's list also carries them afterwards.
				if (record.LogValid == null) record.LogValid = "1";
				if (record.LogLevel == null) record.LogLevel = "I";
				// _id is always bound as 1, whatever the record holds.
				st.bindLong(1, 1);
				st.bindString(2, record.MailAddress);
				st.bindString(3, record.WebIconFolder);
				st.bindString(4, record.WebIconUrl);
				st.bindString(5, record.WebTempFolder);
				st.bindString(6, record.GisPhotoFolder);
				st.bindString(7, record.GisPhotoUrl);
				st.bindString(8, record.AndroidHelpUrl);
				// PhotoMaxSize and WarningJudgeInterval are parsed as long, and JudgmentSpeed as
				// double, for example "2.5" becomes 2.5. Null or unparsable text throws
				// NumberFormatException and aborts the batch.
				st.bindLong(9, Long.parseLong(record.PhotoMaxSize));
				// The three ON/OFF flags, like the folder and URL fields above, are bound without
				// parseNull, so each must be non-null in the response.
				st.bindString(10, record.AccountLogValidOnOff);
				st.bindString(11, record.ProcessLogValidOnOff);
				st.bindString(12, record.ErrorLogValidOnOff);
				st.bindLong(13, Long.parseLong(record.WarningJudgeInterval));
				st.bindDouble(14, Double.parseDouble(record.JudgmentSpeed));
				st.bindString(15, record.LogValid);
				st.bindString(16, record.LogLevel);
				st.executeInsert();
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			throw e;
		}finally{
			if (st != null) {
				st.close();
			}
			// endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
			// back. It must come before close.
			if ((db != null) && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}

	}
	
	/**
	 * Gson fills these fields by matching JSON property names exactly, so SYSTEM and the other
	 * field names must match the server's keys, case included.
	 */
	public static class Response{
		public String ResultCode=null;			// 結果コード
		public String ResultMessage=null;		// 結果メッセージ
		public String DownloadDate=null;		// ダウンロード日付
		public List<ResponseData> SYSTEM=null;	// システム情報
	}

	public static class ResponseData{
		public String MailAddress=null;			// メールアドレス
		public String WebIconFolder=null;		// Webアイコンフォルダ
		public String WebIconUrl=null;			// WebアイコンURL
		
		public String WebTempFolder=null;		// WEBテンポラリフォルダ
		public String WebTempUrl=null;			// WEBテンポラリURL
		
		public String GisPhotoFolder=null;		// ＧＩＳ参照画像アップロード先フォルダ
		public String GisPhotoUrl=null;			// ＧＩＳ参照画像アップロード先URL
		
		public String AndroidHelpUrl=null;		// Android用ヘルプURL
		public String PhotoMaxSize=null;		// 写真サイズ（最大）
		
		public String AccountLogValidOnOff=null;// 出退勤ログ有効かどうかON/OFF
		public String ProcessLogValidOnOff=null;// 処理ログ有効かどうかON/OFF
		public String ErrorLogValidOnOff=null;	// エラーログ有効かどうかON/OFF
		public String WarningJudgeInterval=null;// 警報判定間隔
		public String JudgmentSpeed=null;		// 速度判定
		public String LogValid=null;			// ログ有効フラグ
		public String LogLevel=null;			// ログ出力レベル
	}


}
