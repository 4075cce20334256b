/*
 * Uploads pickup and delivery items in T_SCHEDULE_ITEM and tracks each row with two columns.
 * RegistState is "0" when a row has no local change and another value when it has one, and rows
 * marked "3" are deleted once they are sent. SendFlag is "0" for unsent and "1" for sent.
 * UpdateEdit and UpdateComplete record local changes with SendFlag "0", SelectUnSent picks those
 * rows up, and Execute posts them as one JSON part. UpdateSent then deletes the "3" rows and
 * resets the rest to "0"/"1", while Insert stores the rows returned by the server the same way.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * スケジュール情報（集荷・配送）アップロードサービス（アップロード）
 *
 */
public class UploadScheduleItem extends BaseWebService {
	private static final String TAG = UploadScheduleItem.class.getSimpleName();

	////////////////////////////////////////////////////////////////////////////////////
	// 引数
	////////////////////////////////////////////////////////////////////////////////////
	public static class Request {
		/**
		 * Gson writes this as {"SCHEDULE_ITEM":[...]}, using the field name as the JSON key.
		 */
		public List<RequestData> SCHEDULE_ITEM = null;
	}

	/**
	 * Every value is a String, ScheduleNo included, so the JSON carries each value in quotes.
	 */
	public static class RequestData {
		public String BusinessDate = null;
		public String ScheduleNo = null;
		public String ManagementNo = null;
		public String WorkType = null;
		public String ItemName = null;
		public String Mount = null;
		public String CompletionFlag = null;
		public String RegistState = null;

	}

	////////////////////////////////////////////////////////////////////////////////////
	// 戻り値
	////////////////////////////////////////////////////////////////////////////////////
	public static class Response {
		public String ResultCode = null;
		public String ResultMessage = null;
		public List<ResponseData> ITEM = null;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Webサービスの戻り値のITEMの値
	////////////////////////////////////////////////////////////////////////////////////
	public static class ResponseData {
		public String BusinessDate = null;
		public String ScheduleNo = null;
		public String ManagementNo = null;
		public String WorkType = null;
		public String ItemName = null;
		public String Mount = null;
		public String CompletionFlag = null;
		public String RegistState = null;

	}

	////////////////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	////////////////////////////////////////////////////////////////////////////////////
	public UploadScheduleItem(
		String				url1
	,	String				key
	)
	{
		// ApiUrl is a prefix that Execute appends the page name and query string to.
		ApiUrl = url1;
		PlsKey = key;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// WEBサービス実行
	////////////////////////////////////////////////////////////////////////////////////
	public Response Execute(List<RequestData> item) throws Exception {


		// Posts every item in one request, with PlsKey in the URL query and the items in the body.
		// Returns null when _HttpPost yields null, otherwise the parsed reply.
		try
		{
			LOG.ProcessLog(TAG, "WEBサービス アップロード（スケジュール情報（集荷・配送）", "", "PlsKey=" + PlsKey);
			// URLEncoder escapes characters such as & or spaces in the key, so they do not split
			// the query string.
			String strUrl = ApiUrl + "UploadScheduleItem.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

			Request request = new Request();
			request.SCHEDULE_ITEM = item;
			String iSCHEDULE = new Gson().toJson(request);

            // テキストパラメタをセット
            MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder.create();
            // The whole JSON document is one text/plain UTF-8 part named iSCHEDULE.
            mpEntityBuilder.addPart("iSCHEDULE", new StringBody(iSCHEDULE, ContentType.create("text/plain", Consts.UTF_8)));
            HttpEntity mpEntity = mpEntityBuilder.build();

            String result = _HttpPost(strUrl, mpEntity);
            if (result == null) {
            	return null;
            }
			return new Gson().fromJson(result, Response.class);
	    }
		catch (Exception ex)
		{
		    throw ex;
		}

	}

	////////////////////////////////////////////////////////////
	// T_SCHEDULE_ITEM送信データ抽出
	////////////////////////////////////////////////////////////
	public List<RequestData> SelectUnSent(
		Context	context
	)
		throws Exception
	{
		// Returns every changed, unsent row across all schedules, ordered by date and schedule, as
		// RequestData ready for Execute; it returns an empty list when no rows match. SendFlag is
		// not copied, because Execute sends only the fields that RequestData holds.
		List<RequestData> resultArr = new ArrayList<RequestData>();

		SQLiteDatabase	db1 = null;
		Cursor			cur = null;

		try
		{
			//送信可能なデータ検索 登録状態 <> 0 かつ 送信フラグ = 0

			db1 = new ComSQLite(context).getReadableDatabase();
			String sql =

			" SELECT *" + "\r\n" +
			"FROM" + "\r\n" +
			"    T_SCHEDULE_ITEM" + "\r\n" +
			"WHERE" + "\r\n" +
			"    RegistState <> ?" + "\r\n" +
			"AND SendFlag = ?" + "\r\n" +
			"ORDER BY" + "\r\n" +
			"    BusinessDate" + "\r\n" +
			",   ScheduleNo"
			;

			String[] args = {
					  "0"
					, "0"
			};

			cur = db1.rawQuery(sql, args);

			// １レコードずつ値を読み込む
			while(cur.moveToNext() != false)
			{
				RequestData item = new RequestData();

				item.BusinessDate		= cur.getString(cur.getColumnIndex("BusinessDate"));
				item.ScheduleNo			= cur.getString(cur.getColumnIndex("ScheduleNo"));
				item.ManagementNo		= cur.getString(cur.getColumnIndex("ManagementNo"));
				item.WorkType			= cur.getString(cur.getColumnIndex("WorkType"));
				item.ItemName			= cur.getString(cur.getColumnIndex("ItemName"));
				item.Mount				= cur.getString(cur.getColumnIndex("Mount"));
				item.CompletionFlag		= cur.getString(cur.getColumnIndex("CompletionFlag"));
				// RegistState is kept because UpdateSent later uses it to choose between deleting
				// and updating the row.
				item.RegistState		= cur.getString(cur.getColumnIndex("RegistState"));

				resultArr.add(item);
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			if(( cur != null ) && ( cur.isClosed() == false ))
			{
				cur.close();
				cur = null;
			}

			if(( db1 != null ) && ( db1.isOpen() ))
			{
				db1.close();
				db1 = null;
			}
		}

		return resultArr;
	}

	////////////////////////////////////////////////////////////
	// T_SCHEDULE_ITEM登録処理
	////////////////////////////////////////////////////////////
	public void Insert(
		Context					context
	,	List<ResponseData>				response
	)
		throws Exception
	{
		// Stores the server's rows as sent, all in one transaction, so a failure on any row rolls
		// back the whole list.
		SQLiteDatabase	db1 = null;
		SQLiteStatement	stmt = null;

		try
		{
			db1 = new ComSQLite(context).getWritableDatabase();
			db1.beginTransaction();

			String sql =
			" INSERT OR REPLACE INTO" + "\r\n" +
			"    T_SCHEDULE_ITEM" + "\r\n" +
			"(" + "\r\n" +
			"	BusinessDate" + "\r\n" +
			",	ScheduleNo" + "\r\n" +
			",	ManagementNo" + "\r\n" +
			",	WorkType" + "\r\n" +
			",	ItemName" + "\r\n" +
			",	Mount" + "\r\n" +
			",	CompletionFlag" + "\r\n" +
			",	RegistState" + "\r\n" +
			",	SendFlag" + "\r\n" +
			")" + "\r\n" +
			"VALUES" + "\r\n" +
			"(" + "\r\n" +
			"	?" + "\r\n" +
			",	?" + "\r\n" +
			",	?" + "\r\n" +
			",	?" + "\r\n" +
			",	?" + "\r\n" +
			",	?" + "\r\n" +
			",	?" + "\r\n" +
			",	?" + "\r\n" +
			",	?" + "\r\n" +
			")"
			;

			stmt = db1.compileStatement(sql);

			// WEBサービスの戻り値
			for (int i = 0; i < response.size(); i++) {
				ResponseData data = response.get(i);

				stmt.bindString(1, data.BusinessDate);
				// ScheduleNo is bound as an integer. A null or non-numeric value throws
				// NumberFormatException, which rolls back every row of this call.
				stmt.bindLong(2, Long.parseLong(data.ScheduleNo));
				stmt.bindString(3, parseNull(data.ManagementNo));
				stmt.bindString(4, parseNull(data.WorkType));
				stmt.bindString(5, parseNull(data.ItemName));
				stmt.bindString(6, parseNull(data.Mount));
				stmt.bindString(7, parseNull(data.CompletionFlag));
				stmt.bindString(8, "0"); 								// DB登録状態＝未登録
				stmt.bindString(9, "1"); 								// 送信フラグ＝送信済
				// Because of OR REPLACE, a row that clashes on a unique key is overwritten rather
				// than rejected.
				stmt.executeInsert();
			}

			// コミット
			db1.setTransactionSuccessful();

		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// The statement is closed before endTransaction decides between commit and rollback.
			if( stmt != null )
			{
				stmt.close();
				stmt = null;
			}

			if(( db1 != null ) && ( db1.isOpen() ))
			{
				// トランザクション終了（コミットされていなければロールバック）
				db1.endTransaction();
				db1.close();
				db1 = null;
			}
		}
	}

	////////////////////////////////////////////////////////////
	// T_SCHEDULE_ITEM完了処理＆更新
	// 入力パラメタのデータでT_SCHEDULE_ITEMのデータを完了にする
	////////////////////////////////////////////////////////////
	public void UpdateComplete(
			Context				context
		,	List<RequestData>			iScheduleItem			// スケジュール情報（集荷・配送）のArrayList
		)
			throws Exception
		{
			// Runs without a transaction, so each UPDATE commits on its own; if one fails, items
			// earlier in the list stay updated.
			SQLiteDatabase	db1 = null;

			try
			{
				db1 = new ComSQLite(context).getWritableDatabase();

				for (RequestData data : iScheduleItem) {

					String sql =

					"UPDATE" + "\r\n" +
					"    T_SCHEDULE_ITEM" + "\r\n" +
					"SET" + "\r\n" +
					"	  CompletionFlag = ?" + "\r\n" +
					",   RegistState = ?" + "\r\n" +
					",   SendFlag = ?" + "\r\n" +
					"WHERE" + "\r\n" +
					"    BusinessDate = ?" + "\r\n" +
					"AND ScheduleNo = ?" + "\r\n" +
					"AND ManagementNo = ?";
					// RegistState "4" with SendFlag "0" matches SelectUnSent's filter, so the row
					// is queued for the next upload. An item whose key matches no row is skipped
					// without error.
					String[] args = {
					data.CompletionFlag
					, "4"
					, "0"
					, data.BusinessDate
					, data.ScheduleNo
					, data.ManagementNo
					};

					db1.execSQL(sql, args);

				}
			}
			catch(Exception ex)
			{
				throw ex;
			}
			finally
			{
				if(( db1 != null ) && ( db1.isOpen() ))
				{
					db1.close();
					db1 = null;
				}
			}
		}

	////////////////////////////////////////////////////////////
	// T_SCHEDULE_ITEM編集処理＆更新
	////////////////////////////////////////////////////////////
	public void UpdateEdit(
		Context			context
	,	List<RequestData>		iScheduleItem
	)
		throws Exception
	{
		// Writes each item whole, replacing any row with the same key, and marks it unsent. As in
		// UpdateComplete, there is no transaction around the loop.
		SQLiteDatabase	db1 = null;

		try
		{
			db1 = new ComSQLite(context).getWritableDatabase();

			for (RequestData data : iScheduleItem) {
				String sql =
				" INSERT OR REPLACE INTO" + "\r\n" +
				"    T_SCHEDULE_ITEM" + "\r\n" +
				"(" + "\r\n" +
				"	BusinessDate" + "\r\n" +
				",	ScheduleNo" + "\r\n" +
				",	ManagementNo" + "\r\n" +
				",	WorkType" + "\r\n" +
				",	ItemName" + "\r\n" +
				",	Mount" + "\r\n" +
				",	CompletionFlag" + "\r\n" +
				",	RegistState" + "\r\n" +
				",	SendFlag" + "\r\n" +
				")" + "\r\n" +
				"VALUES" + "\r\n" +
				"(" + "\r\n" +
				"	?" + "\r\n" +
				",	?" + "\r\n" +
				",	?" + "\r\n" +
				",	?" + "\r\n" +
				",	?" + "\r\n" +
				",	?" + "\r\n" +
				",	?" + "\r\n" +
				",	?" + "\r\n" +
				",	?" + "\r\n" +
				")"
				;

				// RegistState comes from the caller. A value of "0" keeps the row out of
				// SelectUnSent even though SendFlag is "0", while any other value queues it for
				// upload.
				String[] args = {
						data.BusinessDate					// BusinessDate
						, data.ScheduleNo					// ScheduleNo
						, data.ManagementNo					// ManagementNo
						, data.WorkType						// WorkType
						, data.ItemName						// ItemName
						, data.Mount						// Mount 個数
						, data.CompletionFlag				// CompletionFlag
						, data.RegistState					// RegistState
						, "0" 								// SendFlag 未送信

				};


				db1.execSQL(sql, args);
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			if(( db1 != null ) && ( db1.isOpen() ))
			{
				db1.close();
				db1 = null;
			}
		}
	}

	////////////////////////////////////////////////////////////
	// T_SCHEDULE_ITEM 送信済フラグ更新
	////////////////////////////////////////////////////////////
	public void UpdateSent(
		Context					context
	,	List<RequestData>				iScheduleItem				// 送信データ
	)
		throws Exception
	{
		SQLiteDatabase	db = null;

		try
		{
			// No transaction is opened, so each DELETE or UPDATE commits as soon as it runs.
			db = new ComSQLite(context).getWritableDatabase();

			for( int i = 0; i <= iScheduleItem.size() - 1; i++)
			{
				String sql;
				String[] args;
				// A null RegistState throws NullPointerException here, after earlier items are
				// already applied. For example, an item queued as "3" is deleted, while one queued
				// as "4" by UpdateComplete ends as RegistState "0", SendFlag "1".
				if(iScheduleItem.get(i).RegistState.equals("3")) {
					sql = "DELETE FROM T_SCHEDULE_ITEM" + "\r\n" +
							" WHERE BusinessDate = ?" + "\r\n" +
							" AND   ScheduleNo = ?" + "\r\n" +
							" AND   ManagementNo = ?";
					String[] arg = {
							iScheduleItem.get(i).BusinessDate 		// BusinessDate
							, iScheduleItem.get(i).ScheduleNo 		// ScheduleNo
							, iScheduleItem.get(i).ManagementNo		// ManagementNo
					};
					args = arg ;
				}
				else {
					sql =
							"UPDATE T_SCHEDULE_ITEM" + "\r\n" +
									" SET RegistState = ?" + "\r\n" +
									" ,   SendFlag = ?" + "\r\n" +
									" WHERE BusinessDate = ?" + "\r\n" +
									" AND   ScheduleNo = ?" + "\r\n" +
									" AND   ManagementNo = ?";
					String[] arg = {
							"0"								// RegistState 未登録
							, "1" 							// SendFlag 送信済
							, iScheduleItem.get(i).BusinessDate 		// BusinessDate
							, iScheduleItem.get(i).ScheduleNo 		// ScheduleNo
							, iScheduleItem.get(i).ManagementNo		// ManagementNo
					};
					args = arg ;
				}
				db.execSQL(sql, args);
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			if(( db != null ) && ( db.isOpen() ))
			{
				db.close();
				db = null;
			}
		}
	}
}
