/*
 * Downloads a minimal set of location records from the web API as JSON and stores them in the
 * local M_LOCATION table. Execute builds a GET URL from ApiUrl and PlsKey, which the constructor
 * sets on inherited fields, and Gson maps the reply onto Response. Insert takes a list of
 * ResponseData and upserts each record inside one SQLite transaction. The two methods share no
 * state, so Insert works on any list of this shape.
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
 * ＷＥＢサーバサービス　ダウンロード（地点情報）※最少データ
 * 
 */
public class DownloadLocationLeast extends BaseWebService {

	private static final String TAG = DownloadLocationLeast.class.getSimpleName();

	public DownloadLocationLeast(String iApiUrl, String iPlsKey) {
		ApiUrl = iApiUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * 地点情報を取得
	 * @param iDownloadDate		ダウンロード日
	 * @param iOffsetRecordCount	絞込み開始位置
	 * @throws Exception
	 */
	public Response Execute(String iDownloadDate, int iOffsetRecordCount) throws Exception {

		try {
		
			//ログ出力
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（地点情報）※最少データ", "", "PlsKey=" + PlsKey + ", iOffsetRecordCount=" + iOffsetRecordCount);

			//////////////////////////////////////////////////////////////////
			// HTTP通信実行
			//////////////////////////////////////////////////////////////////
			String jsonstr =
				_HttpGet(
					ApiUrl + "DownloadLocationLeast.aspx" +
					"?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") +
					"&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8") +
					"&iOffsetRecordCount=" + URLEncoder.encode(String.valueOf(iOffsetRecordCount), "UTF-8"));

			// A null body from _HttpGet comes back as a null Response without parsing, so callers
			// must check for null before reading ResultCode.
			if (jsonstr == null) {
				return null;
			}

			Gson gson = new Gson();
			// Gson fills the public fields by matching JSON keys to field names exactly; a key
			// missing from the reply leaves the field at its declared default, such as null for
			// LOCATION.
			Response response = gson.fromJson(jsonstr, Response.class);
			
			return response;
		} 
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 受信データを元にＤＢを更新する
	 * @param iContext	コンテキスト
	 * @param iList	受信したレスポンス内のデータリスト
	 * @throws Exception
	 */
	public void Insert(Context iContext, List<ResponseData> iList) throws Exception {

		SQLiteDatabase db = null;
		SQLiteStatement inerSmt = null;

		try {

			//データベースオブジェクト作成
			ComSQLite listOpenHelper = new ComSQLite(iContext);
			db = listOpenHelper.getWritableDatabase();
			// All rows share this transaction: if any bind or insert throws,
			// setTransactionSuccessful is never reached, so endTransaction in finally rolls back
			// every row of this call.
			db.beginTransaction();

			// SQL文のコンパイル
			inerSmt = db.compileStatement(
					"INSERT OR REPLACE INTO\n" +
					"    M_LOCATION\n" +
					"(\n" +
					"     LocationIdType\n" +
					",    LocationId\n" +
					",    LocationType\n" +
					",    LocationName\n" +
					",    MatchingLevel\n" +
					",    Latitude\n" +
					",    Longitude\n" +
					",    ParkLatitude\n" +
					",    ParkLongitude\n" +
					",    RegistState\n" +
					",    SendFlag\n" +
					")\n" +
					"VALUES\n" +
					"(\n" +
					"    ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					")");

			for (int i = 0; i < iList.size(); i++) {

				ResponseData rec = iList.get(i);

				int c = 1;

				inerSmt.bindString(c++, rec.LocationIdType);
				// Only LocationId is trimmed; the other strings are bound as received, and
				// bindString throws on a null value.
				inerSmt.bindString(c++, rec.LocationId.trim());
				inerSmt.bindString(c++, rec.LocationType);
				inerSmt.bindString(c++, rec.LocationName);
				
				inerSmt.bindLong(c++, rec.MatchingLevel);
				// Coordinates arrive as text; a null or non-numeric value makes parseDouble throw
				// and aborts the whole batch.
				inerSmt.bindDouble(c++, Double.parseDouble(rec.Latitude));
				inerSmt.bindDouble(c++, Double.parseDouble(rec.Longitude));
				inerSmt.bindDouble(c++, Double.parseDouble(rec.ParkLatitude));
				inerSmt.bindDouble(c++, Double.parseDouble(rec.ParkLongitude));

				// Every downloaded row is stored with RegistState "0" and SendFlag "1" as
				// constants.
				int iRegistState = 0;
				inerSmt.bindString(c++, String.valueOf(iRegistState));

				int iSendFlag = 1;
				inerSmt.bindString(c++, String.valueOf(iSendFlag));

				// INSERT OR REPLACE lets a record whose key clashes with an existing row replace
				// that row instead of failing.
				inerSmt.executeInsert();

			}

			db.setTransactionSuccessful();
		} 
		catch (Exception ex) {
			throw ex;
		}
		finally {

			// The statement is closed first; endTransaction commits only if
			// setTransactionSuccessful was reached and otherwise rolls back.
			if (inerSmt != null) {
				inerSmt.close();
			}

			if ((db != null) && (db.isOpen())) {
				db.endTransaction();
				db.close();
			}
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
		public List<ResponseData> LOCATION = null;
	}

	/**
	 * 
	 * レスポンス内のデータ
	 *
	 */
	public static class ResponseData {
		public String LocationIdType = null;
		public String LocationId = null;
		public String LocationType = null;
		public String LocationName = null;
		public int MatchingLevel = 0;
		public String Latitude = null;
		public String Longitude = null;
		public String ParkLatitude = null;
		public String ParkLongitude = null;
		public String RegistState = null;
	}
}
