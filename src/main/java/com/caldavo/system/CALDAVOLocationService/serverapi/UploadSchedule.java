/*
 * Keeps a local SQLite table of vehicle schedule rows, T_SCHEDULE, in step with a server web
 * service, and marks which rows still need uploading. Insert stores rows received from the server
 * as already sent (RegistState "0", SendFlag "1"). UpdateOrder and UpdateEdit record local changes
 * by setting RegistState to "1" and SendFlag to "0". SelectUnSent then gathers exactly those
 * pending rows. Execute posts them as JSON, and UpdateSent marks them sent, so a maintainer should
 * keep the flag values in these methods consistent with each other.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * スケジュール情報アップロードのWebService処理クラス
 */
public class UploadSchedule extends BaseWebService
{
    //================================================================================================================
    //メンバ変数
    //================================================================================================================
    /** クラス名 */
    private static final String TAG = "UploadSchedule";
	
    //================================================================================================================
    //クラス
    //================================================================================================================
    /** リクエスト用データ */
    public static class RequestData
    {
    	/** 業務日付 */
    	public String BusinessDate = null;
    	/** スケジュールNo */
    	public String ScheduleNo = null;
    	/** 番号 */
    	public String Order = null;
    	/** 車両ID */
    	public String CarId = null;
    	/** 車両名 */
    	public String CarName = null;
    	/** 車両番号 */
    	public String CarNo = null;
    	/** 現場ID */
    	public String LocationId = null;
    	/** 現場名 */
    	public String LocationName = null;
    	/** 結果ステータスNo */
    	public String ResultStatusNo = null;
    	/** 指定時間開始時間 */
    	public String DesignateTimeOfStart = null;
    	/** 指定時間終了時間 */
    	public String DesignateTimeOfEnd = null;
    	/** 推定到着時間 */
    	public String EstimatedTimeOfArrival = null;
    	/** 推定出発時間 */
    	public String EstimatedTimeOfDeparture = null;
    	/** 結果(到着)時間 */
    	public String ResultsTimeOfArrival = null;
    	/** 結果(到着)状態 */
    	public String ResultsCommentOfArrival = null;
    	/** 結果(到着)緯度 */
    	public String ResultsLatitudeOfArrival = null;
    	/** 結果(到着)経度 */
    	public String ResultsLongitudeOfArrival = null;
    	/** 結果(出発)時間 */
    	public String ResultsTimeOfDeparture = null;
    	/** 結果(出発)状態 */
    	public String ResultsCommentOfDeparture = null;
    	/** 結果(出発)緯度 */
    	public String ResultsLatitudeOfDeparture = null;
    	/** 結果(出発)経度 */
    	public String ResultsLongitudeOfDeparture = null;
    	/** 備考 */
    	public String Note = null;
    	/** 支払い方法 */
    	public String PaymentMethod = null;
    	/** 精算金額 */
    	public long SettlementAmount = 0;
    	/** 搬出タイプ */
    	public String RecoveryType = null;
    	/** 登録状況 */
    	public String RegistState = null;
    	/** 異動変更番号 */
    	public String ChangeOrderFlag = null;
    	/** 異動入力 */
    	public String ChangeInputFlag = null;
    	/** 異動位置 */
    	public String ChangePositionFlag = null;
    }
    
    /**
     * Mirrors RequestData and adds Distance, TimeRequired and WorkingHours, which Gson fills by
     * field name from the response JSON. Insert stores none of those three fields. It also ignores
     * this class's RegistState and change flags and writes fixed values in their place.
     */
    public static class ResponseData
    {
    	/** 業務日付 */
    	public String BusinessDate = null;
    	/** スケジュールNo */
    	public String ScheduleNo = null;
    	/** 番号 */
    	public String Order = null;
    	/** 車両ID */
    	public String CarId = null;
    	/** 車両名 */
    	public String CarName = null;
    	/** 車両番号 */
    	public String CarNo = null;
    	/** 現場ID */
    	public String LocationId = null;
    	/** 現場名 */
    	public String LocationName = null;
    	/** 結果ステータスNo */
    	public String ResultStatusNo = null;
    	/** 指定時間開始時間 */
    	public String DesignateTimeOfStart = null;
    	/** 指定時間終了時間 */
    	public String DesignateTimeOfEnd = null;
    	/** 推定到着時間 */
    	public String EstimatedTimeOfArrival = null;
    	/** 推定出発時間 */
    	public String EstimatedTimeOfDeparture = null;
    	/** 結果(到着)時間 */
    	public String ResultsTimeOfArrival = null;
    	/** 結果(到着)状態 */
    	public String ResultsCommentOfArrival = null;
    	/** 結果(到着)緯度 */
    	public String ResultsLatitudeOfArrival = null;
    	/** 結果(到着)経度 */
    	public String ResultsLongitudeOfArrival = null;
    	/** 結果(出発)時間 */
    	public String ResultsTimeOfDeparture = null;
    	/** 結果(出発)状態 */
    	public String ResultsCommentOfDeparture = null;
    	/** 結果(出発)緯度 */
    	public String ResultsLatitudeOfDeparture = null;
    	/** 結果(出発)経度 */
    	public String ResultsLongitudeOfDeparture = null;
    	/** 実績距離 */
    	public String Distance = null;
    	/** 実績所要時間 */
    	public String TimeRequired = null;
    	/** 実績稼働時間 */
    	public String WorkingHours = null;
    	/** 備考 */
    	public String Note = null;
    	/** 支払い方法 */
    	public String PaymentMethod = null;
    	/** 精算金額 */
    	public long SettlementAmount = 0;
    	/** 搬出タイプ */
    	public String RecoveryType = null;
    	/** 登録状況 */
    	public String RegistState = null;
    	/** 異動変更番号 */
    	public String ChangeOrderFlag = null;
    	/** 異動入力 */
    	public String ChangeInputFlag = null;
    	/** 異動位置 */
    	public String ChangePositionFlag = null;
    }

    
    /** 送信データクラス */
    public static class Request
    {
        /**
         * Under Gson's default naming the field name becomes the JSON key, so the body has the
         * form {"SCHEDULE":[...]}.
         */
        public List<RequestData> SCHEDULE = null;
    }

    /** 受信データクラス */
    public static class Response
    {
        /**
         * Filled from the server's JSON. Execute hands it back without inspecting it, so callers
         * must check it.
         */
        public String ResultCode = null;
        /**
         * Stays null when the response JSON has no ResultMessage key.
         */
        public String ResultMessage = null;
		/**
		 * UpdateSent pairs these entries with the sent list by index, so for RegistState "2" or
		 * "3" the server must return them in the same order.
		 */
		public List<ResponseData> SCHEDULE = null;
    }

    
    //================================================================================================================
    //コンストラクタ
    //================================================================================================================
    /**
     * コンストラクタ
     */
    public UploadSchedule(String apiUrl, String plsKey)
    {
        // Execute joins ApiUrl directly with "UploadSchedule.aspx", so the value must already end
        // with the path separator.
        super.ApiUrl = apiUrl;
        // Execute URL-encodes this key as the iPlsKey query parameter.
        super.PlsKey = plsKey;
    }
    
    //================================================================================================================
    //メソッド(パブリック)
    //================================================================================================================
    /**
     * 実行
     */
	public Response Execute(List<RequestData> arySchedule) throws Exception
    {
		// Any exception from encoding, serialization or the POST reaches the caller unchanged.
		try
	    {
			//ログ
			LOG.ProcessLog(TAG, "WEBサービス アップロード（スケジュール情報）", "", "PlsKey="+ PlsKey);
			//URLパラメータを生成
			String url = this.ApiUrl + "UploadSchedule.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
			//データ生成
			Request	request = new Request();
			// The caller's list object is serialized as given, and an empty list is still posted.
			request.SCHEDULE = arySchedule;
			//データをJsonに変換
			Gson gson = new Gson();
			// With Gson's default settings, fields that are null are left out of the JSON.
			// SettlementAmount is a long, so it is always written, as 0 when unset.
			String jsonData = gson.toJson(request);
			//------------------------------------------------------------------------------------------
			//HTTPの送信処理
			//------------------------------------------------------------------------------------------
			//コンテンツタイプを生成
			ContentType contnetType	= ContentType.create("text/plain", Consts.UTF_8);
			//マルチパート生成
	        MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
	        // The whole JSON document travels as one multipart text field named iSCHEDULE,
	        // declared as text/plain in UTF-8.
	        mpEntity.addPart("iSCHEDULE", new StringBody(jsonData, contnetType));
	    	//送信実行
			String jsonText = _HttpPost(url, mpEntity.build());
			//結果null？
			if (jsonText == null)
			{
				// A null from _HttpPost is passed on as a null Response, so callers must test for
				// null before reading ResultCode.
				return null;
			}
			//結果をJsonから変換
			Gson gsonResponse = new Gson();
			// Gson ignores JSON keys that have no matching field. Fields missing from the JSON
			// keep their initial values, null or 0.
			return gsonResponse.fromJson(jsonText, Response.class);
	    }
		catch(Exception e)
		{
			// Rethrown unchanged, so the caller sees the original exception type.
			throw e;
		}
	}

	/**
	 * 挿入更新
	 * @param context
	 * @param aryScheduleData
	 * @throws Exception
	 */
	public void Insert(Context context, List<ResponseData> aryScheduleData) throws Exception
	{
		// Starts as null so the finally block can tell whether the database was ever opened.
		SQLiteDatabase db = null;
		// Also starts as null, so the finally block closes the statement only if it was compiled.
		SQLiteStatement insert = null;
	    try
	    {
	        //トランザクション開始
	    	db = new ComSQLite(context).getWritableDatabase();
	    	// All rows go in inside one transaction. If any row throws, setTransactionSuccessful
	    	// is never reached and endTransaction rolls back every row of the batch.
	    	db.beginTransaction();
			//--------------------------------------------------------------------------------------
			//データベース更新（T_SCHEDULE）
			//--------------------------------------------------------------------------------------
			//ステートメント
			String sql = "INSERT OR REPLACE INTO" + "\n" +
		    "    T_SCHEDULE" + "\n" +
		    "(" + "\n" +
		    "	BusinessDate"	              + "\n" +
		    ",	ScheduleNo"		              + "\n" +
			",	[Order]"		              + "\n" +
			",	CarId"   			          + "\n" +
			",	CarName"				      + "\n" +
			",	CarNo"        				  + "\n" +
			",	LocationId"         		  + "\n" +
			",	LocationName"              	  + "\n" +
			",	ResultStatusNo"               + "\n" +
			",	DesignateTimeOfStart"            + "\n" +
			",	DesignateTimeOfEnd"              + "\n" +
			",	EstimatedTimeOfArrival"          + "\n" +
			",	EstimatedTimeOfDeparture"        + "\n" +
			",	ResultsTimeOfArrival"            + "\n" +
			",	ResultsCommentOfArrival"         + "\n" +
			",	ResultsLatitudeOfArrival"        + "\n" +
			",	ResultsLongitudeOfArrival"       + "\n" +
			",	ResultsTimeOfDeparture"          + "\n" +
			",	ResultsCommentOfDeparture"       + "\n" +
			",	ResultsLatitudeOfDeparture"      + "\n" +
			",	ResultsLongitudeOfDeparture"     + "\n" +
			",	Note"                         + "\n" +
			",	ManageTerminalUpdateState"    + "\n" +
			",	PaymentMethod"                + "\n" +
			",	SettlementAmount"             + "\n" +
			",	RecoveryType"                 + "\n" +
			",	RegistState"                  + "\n" +
			",	ChangeOrderFlag"              + "\n" +
			",	ChangeInputFlag"              + "\n" +
			",	ChangePositionFlag"           + "\n" +
			",	SendFlag"                     + "\n" +
	        ")"                     + "\n" +
		    "VALUES" + "\n" +
	        "(" + "\n" +
	        "    ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",   ?"         + "\n" +
	        ",	  ?"          + "\n" +
	        ",	  ?"          + "\n" +
	        ",	  ?"          + "\n" +
	        ",	  ?"          + "\n" +
	        ",   ?"         + "\n" +
			",   ?"         + "\n" +
			",   ?"         + "\n" +
			",   ?"         + "\n" +
			",   ?"         + "\n" +
			",   ?"         + "\n" +
	        ")";
			//バインド
			insert = db.compileStatement(sql);
			//データの数分ループ
			for (int ii = 0; ii < aryScheduleData.size(); ii++)
			{
				//データ取得
				ResponseData scheduleData = aryScheduleData.get(ii);
				//挿入値設定
				insert.bindString(1,  scheduleData.BusinessDate);			//  1	BusinessDate
				// ScheduleNo and Order must be decimal integer strings: "12" binds as 12. A null,
				// empty or non-numeric value throws NumberFormatException and rolls back the whole
				// batch.
				insert.bindLong(  2,  Long.parseLong(scheduleData.ScheduleNo));			//  2	ScheduleNo
				// Order is bound as an integer, and SelectUnSent later reads it back as text.
				insert.bindLong(  3,  Long.parseLong(scheduleData.Order));			//  3	Order
                // These four fields are trimmed before parseNull is applied, so the server
                // response must supply each of them.
                insert.bindString(  4,  parseNull(scheduleData.CarId.trim()));			//  4	CarId
                // CarName is trimmed like CarId before binding.
                insert.bindString(  5,  parseNull(scheduleData.CarName.trim()));			//  5	CarName
                // CarNo is trimmed like CarId before binding.
                insert.bindString(  6,  parseNull(scheduleData.CarNo.trim()));			//  6	CarNo
                // LocationId is trimmed before binding. From LocationName onward, values are not
                // trimmed.
                insert.bindString(  7,  parseNull(scheduleData.LocationId.trim()));			//  7	LocationId
                // Bound without trimming, so leading or trailing spaces sent by the server are
                // kept.
                insert.bindString(  8,  parseNull(scheduleData.LocationName));			//  8	LocationName
                // Stored as text, though UpdateEdit and SelectUnSent also handle it as a string.
                insert.bindString(  9,  parseNull(scheduleData.ResultStatusNo));			//  9	ResultStatusNo
                // The designated start and end times are set only here. UpdateEdit leaves them
                // unchanged.
                insert.bindString(  10, parseNull(scheduleData.DesignateTimeOfStart));			//  10	DesignateTimeOfStart
                insert.bindString(	11, parseNull(scheduleData.DesignateTimeOfEnd));			//  11	DesignateTimeOfEnd
                insert.bindString(	12, parseNull(scheduleData.EstimatedTimeOfArrival));			//  12	EstimatedTimeOfArrival
                insert.bindString(	13, parseNull(scheduleData.EstimatedTimeOfDeparture));			//  13	EstimatedTimeOfDeparture
                insert.bindString(	14, parseNull(scheduleData.ResultsTimeOfArrival));			//  14	ResultsTimeOfArrival
                // Comment text goes through ComOther.convRepstringToNewLine before it is stored.
                // SelectUnSent applies convNewLineToRepstring before the text is uploaded again.
                insert.bindString(	15, ComOther.convRepstringToNewLine((parseNull(scheduleData.ResultsCommentOfArrival)))); //  15	ResultsCommentOfArrival
                // Coordinates must parse as doubles: "35.5" binds as 35.5. Text that is not
                // numeric throws and rolls back the whole insert batch.
                insert.bindDouble(	16, (Double.parseDouble(scheduleData.ResultsLatitudeOfArrival)));			//  16	ResultsLatitudeOfArrival
                insert.bindDouble(	17, (Double.parseDouble(scheduleData.ResultsLongitudeOfArrival)));			//  17	ResultsLongitudeOfArrival
                insert.bindString(	18, parseNull(scheduleData.ResultsTimeOfDeparture));			//  18	ResultsTimeOfDeparture
                // Converted the same way as the arrival comment at bind 15.
                insert.bindString(	19, ComOther.convRepstringToNewLine((parseNull(scheduleData.ResultsCommentOfDeparture)))); //  19	ResultsCommentOfDeparture
                insert.bindDouble(	20, (Double.parseDouble(scheduleData.ResultsLatitudeOfDeparture)));			//  20	ResultsLatitudeOfDeparture
                insert.bindDouble(	21, (Double.parseDouble(scheduleData.ResultsLongitudeOfDeparture)));			//  21	ResultsLongitudeOfDeparture
				// Note receives the same stored-form conversion as the two comment fields.
				insert.bindString(	22, ComOther.convRepstringToNewLine((scheduleData.Note)));			//  22	Note
                // ManageTerminalUpdateState has no field in ResponseData and is always stored as
                // "0" on insert.
                insert.bindString(	23, "0");			//  23	ManageTerminalUpdateState
                insert.bindString(	24, parseNull(scheduleData.PaymentMethod));			//  24	PaymentMethod
                // Bound as an integer directly from the long field, with no parsing step.
                insert.bindLong(	25, (scheduleData.SettlementAmount));			//  25	SettlementAmount
                insert.bindString(	26, parseNull(scheduleData.RecoveryType));			//  26	RecoveryType
                // Rows stored from the server start with RegistState "0". SelectUnSent skips such
                // rows until UpdateOrder or UpdateEdit sets the state to "1".
                insert.bindString( 27,  "0");		//  27	RegistState				//登録状況
		        // All three change flags start at "0" whatever the server sent. Only UpdateOrder
		        // and UpdateEdit raise them locally.
		        insert.bindString( 28,  "0");		//  28	ChangeOrderFlag			//異動変更番号
				insert.bindString( 29,  "0");		//  29	ChangeInputFlag			//異動入力
				insert.bindString( 30,  "0");		//  30	ChangePositionFlag		//異動位置
				// SendFlag "1" marks the row as already in step with the server. Together with
				// RegistState "0", this keeps it out of SelectUnSent.
				insert.bindString( 31,  "1");		//  31	SendFlag				//送信フラグ
				//インサート実行
				insert.executeInsert();
			}
			//コミット
			db.setTransactionSuccessful();
	    }
	    catch(Exception e)
	    {
	    	// Rethrown after the finally block has closed the statement and rolled back the
	    	// transaction.
	    	throw e;
	    }
	    finally
	    {
	    	// The statement is closed before the transaction ends and before the database is
	    	// closed.
	    	if (insert != null)
	    	{
	    		// Releases the compiled statement that every loop iteration reused.
	    		insert.close();
	    	}
	    	// Runs on success and on failure alike. The check skips cleanup when the database
	    	// never opened.
	    	if (db != null && db.isOpen())
	        {
	    		// This commits only if setTransactionSuccessful was reached. Otherwise every row
	    		// from this call is rolled back.
	    		db.endTransaction();
				// The database is closed only after the transaction has ended.
				db.close();
	        }
	    }
	}

    /**
     * 更新(順番)
     * @param context
     * @param aryScheduleData
     */
    public void UpdateOrder(Context context, List<RequestData> aryScheduleData) throws Exception
    {
    	// Starts as null so the finally block can tell whether the database was opened.
    	SQLiteDatabase db = null;
        try
        {
            //トランザクション開始
        	db = new ComSQLite(context).getWritableDatabase();
            // One transaction covers all rows. Each row sets Order, RegistState "1",
            // ChangeOrderFlag "1" and SendFlag "0", which makes SelectUnSent pick it up. Example:
            // a row with RegistState "0" and SendFlag "1" becomes "1" and "0" and is listed for
            // upload. A WHERE clause that matches no row changes nothing and raises no error.
            db.beginTransaction();
    
        	//スケジュールデータループ
            for (RequestData scheduleData : aryScheduleData)
            {
                //----------------------------------------------------------------------------------
                //更新（T_SCHEDULE）
                //----------------------------------------------------------------------------------
                //ステートメント
                String sql = "UPDATE" + "\n" +
			    "   T_SCHEDULE" + "\n" +
			    "SET" + "\n" +
		    	"    [Order] = ?" + "\n" +							// 1	[Order]
		    	",   RegistState = ?" + "\n" +
		    	",   ChangeOrderFlag = ?" + "\n" +
			    ",   SendFlag = ?" + "\n" +
			    "WHERE" + "\n" +
                "    BusinessDate = ?"  + "\n" +
                "AND ScheduleNo = ?;";
                //バインド
                String[] args = {scheduleData.Order						// 1	[Order]
			    				,"1"    					            // 2	RegistState
						        ,"1"           						// 3	ChangeOrderFlag
							    ,"0"            					// 4	SendFlag
            					,scheduleData.BusinessDate				// 5	BusinessDate
            					,scheduleData.ScheduleNo};				// 6	ScheduleNo
                //ＳＱＬ実行
                db.execSQL(sql, args);
            }
            //コミット
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	 // Rethrown after the finally block has rolled the transaction back.
        	 throw e;
        }
        finally
        {
            // Runs whether or not the loop finished, so the transaction always ends when the
            // database is open.
            if (db != null && db.isOpen())
            {
            	// This commits only if setTransactionSuccessful ran. Otherwise all order changes
            	// are rolled back.
            	db.endTransaction();
				// The database is closed after the transaction has ended.
				db.close();
            }
        }
    }

    /**
     * 更新(編集)
     * @param context
     * @param aryScheduleData
     */
    public void UpdateEdit(Context context, List<RequestData> aryScheduleData) throws Exception
    {
    	// Starts as null so the finally block can tell whether the database was opened.
    	SQLiteDatabase db = null;
        try
        {
            //トランザクション開始
        	db = new ComSQLite(context).getWritableDatabase();
            // Every value is bound as a string through execSQL. Numbers are sent as text, for
            // example SettlementAmount 1500 as "1500". This update sets ChangeInputFlag, not
            // ChangeOrderFlag, and leaves the designated times and ChangePositionFlag as they are.
            // RegistState "1" and SendFlag "0" queue the row for SelectUnSent.
            db.beginTransaction();
    
        	//スケジュールデータループ
            for (RequestData scheduleData : aryScheduleData)
            {
                //----------------------------------------------------------------------------------
                //更新（T_SCHEDULE）
                //----------------------------------------------------------------------------------
                //ステートメント
                String sql = "UPDATE" + "\n" +
			    "   T_SCHEDULE" + "\n" +
			    "SET" + "\n" +
		    	"	CarId = ?" + "\n" +						   // 1	CarId
		    	",	CarName = ?" + "\n" +					   // 2	CarName
		    	",	CarNo = ?" + "\n" +						   // 3	CarNo
		    	",	LocationId = ?" + "\n" +				   // 4	LocationId
		    	",	LocationName = ?" + "\n" +				   // 5	LocationName
		    	",	ResultStatusNo = ?" + "\n" +			   // 6	ResultStatusNo
		    	",	EstimatedTimeOfArrival = ?" + "\n" +	   // 7	EstimatedTimeOfArrival
		    	",	EstimatedTimeOfDeparture = ?" + "\n" +	   // 8	EstimatedTimeOfDeparture
		    	",	ResultsTimeOfArrival = ?" + "\n" +		   // 9	ResultsTimeOfArrival
		    	",	ResultsCommentOfArrival = ?" + "\n" +	   // 10	ResultsCommentOfArrival
		    	",	ResultsLatitudeOfArrival = ?" + "\n" +	   // 11	ResultsLatitudeOfArrival
		    	",	ResultsLongitudeOfArrival = ?" + "\n" +	   // 12	ResultsLongitudeOfArrival
		    	",	ResultsTimeOfDeparture = ?" + "\n" +	   // 13	ResultsTimeOfDeparture
		    	",	ResultsCommentOfDeparture = ?" + "\n" +	   // 14	ResultsCommentOfDeparture
		    	",	ResultsLatitudeOfDeparture = ?" + "\n" +   // 15	ResultsLatitudeOfDeparture
		    	",	ResultsLongitudeOfDeparture = ?" + "\n" +  // 16	ResultsLongitudeOfDeparture
		    	",	Note = ?" + "\n" + 						   // 17	Note
		    	",	PaymentMethod = ?" + "\n" +	               // 18	PaymentMethod
		    	",	SettlementAmount = ?" + "\n" +	           // 19	SettlementAmount
		    	",	RecoveryType = ?" + "\n" +	               // 20	RecoveryType
		    	",	RegistState = ?" + "\n" +				   // 21	RegistState
				",	ChangeInputFlag = ?" + "\n" +			   // 22	ChangeInputFlag
			    ",	SendFlag = ?" + "\n" +					   // 23	SendFlag
			    "WHERE" + "\n" +
                "	  BusinessDate = ?"  + "\n" +              // 24	BusinessDate
                "AND ScheduleNo = ?;"; 						   // 25	ScheduleNo
    	
                //バインド
                String[] args = {scheduleData.CarId				// 1	CarId
	            				,scheduleData.CarName			// 2	CarName
	            				,scheduleData.CarNo				// 3	CarNo
			                    ,scheduleData.LocationId		// 4	LocationId
			            		,scheduleData.LocationName		// 5	LocationName
			            		,scheduleData.ResultStatusNo	// 6	ResultStatusNo
			                    ,scheduleData.EstimatedTimeOfArrival //  7	EstimatedTimeOfArrival
			                    ,scheduleData.EstimatedTimeOfDeparture  // 8	EstimatedTimeOfDeparture
			                    ,scheduleData.ResultsTimeOfArrival
			                    ,ComOther.convRepstringToNewLine(scheduleData.ResultsCommentOfArrival)
			                    ,scheduleData.ResultsLatitudeOfArrival
			                    ,scheduleData.ResultsLongitudeOfArrival
			                    ,scheduleData.ResultsTimeOfDeparture
			                    ,ComOther.convRepstringToNewLine(scheduleData.ResultsCommentOfDeparture)
			                    ,scheduleData.ResultsLatitudeOfDeparture
			                    ,scheduleData.ResultsLongitudeOfDeparture
                                ,ComOther.convRepstringToNewLine(scheduleData.Note)
                                ,parseNull(scheduleData.PaymentMethod)
                                ,String.valueOf(scheduleData.SettlementAmount)
                                ,parseNull(scheduleData.RecoveryType)
                                ,"1"								// 21	RegistState
            					,"1"								// 22	ChangeInputFlag
						        ,"0"           						// 23	SendFlag
            					,scheduleData.BusinessDate				// 24	BusinessDate
            					,scheduleData.ScheduleNo};				// 25	ScheduleNo
                //ＳＱＬ実行
                db.execSQL(sql, args);
            }
            //コミット
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
        	 // Rethrown after the finally block has rolled back every edit in this call.
        	 throw e;
        }
        finally
        {
            // Same cleanup order as UpdateOrder: the transaction ends before the database closes.
            if (db != null && db.isOpen())
            {
            	// This commits only if the loop finished and setTransactionSuccessful ran.
            	db.endTransaction();
				// The database is closed after commit or rollback.
				db.close();
            }
        }
    }

	/**
	 * 未送信の取得
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public List<RequestData> SelectUnSent(Context context) throws Exception
	{
		// Starts as null so the finally block can tell whether the database was opened.
		SQLiteDatabase	db				=	null;
	    // Starts as null so the finally block can tell whether the query ran.
	    Cursor 			cursor 			=	null;
		try
		{
			//------------------------------------------------------------------------------------------
		    //データベース取得（T_SCHEDULE）
		    //------------------------------------------------------------------------------------------
		    //ステートメント
	        String sql =  " SELECT *" + "\n" +
		    "FROM" + "\n" +
		    "    T_SCHEDULE" + "\n" +
		    "WHERE" + "\n" +
		    "    RegistState <> ?" + "\n" +
            "AND SendFlag = ?" + "\n" +
		    "ORDER BY" + "\n" +
		    "    BusinessDate" + "\n" +
		    ",   ScheduleNo";
	        //実行
	    	db = new ComSQLite(context).getReadableDatabase();
	    	// Both parameters are "0": the query keeps rows whose RegistState is not "0" and whose
	    	// SendFlag is "0". A row after UpdateEdit ("1", "0") is returned, while a row after
	    	// Insert or UpdateSent ("0", "1") is skipped. Results come ordered by BusinessDate,
	    	// then ScheduleNo. With no pending rows, an empty list is returned, not null.
	    	cursor = db.rawQuery(sql, new String[]{"0", "0"});
	    	//生成
		    List<RequestData> schedules = new ArrayList<>();
	    	//もろもろ設定
	        while (cursor.moveToNext())
	        {
		        //生成
	        	RequestData schedule = new RequestData();
	            //設定
                schedule.BusinessDate = cursor.getString(cursor.getColumnIndex("BusinessDate"));
                // ScheduleNo is stored as an integer by Insert. getString returns its text form,
                // for example 12 becomes "12", which matches the String field used in WHERE
                // clauses.
                schedule.ScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));
                // The column is looked up by its plain name. The brackets appear only in SQL text,
                // where Order is a keyword.
                schedule.Order = cursor.getString(cursor.getColumnIndex("Order"));
                schedule.CarId = cursor.getString(cursor.getColumnIndex("CarId"));
                schedule.CarName = cursor.getString(cursor.getColumnIndex("CarName"));
                schedule.CarNo = cursor.getString(cursor.getColumnIndex("CarNo"));
                schedule.LocationId = cursor.getString(cursor.getColumnIndex("LocationId"));
                schedule.LocationName = cursor.getString(cursor.getColumnIndex("LocationName"));
                schedule.ResultStatusNo = cursor.getString(cursor.getColumnIndex("ResultStatusNo"));
                // The designated times are copied into the upload, although UpdateEdit never
                // changes them locally.
                schedule.DesignateTimeOfStart = cursor.getString(cursor.getColumnIndex("DesignateTimeOfStart"));
                schedule.DesignateTimeOfEnd = cursor.getString(cursor.getColumnIndex("DesignateTimeOfEnd"));
                schedule.EstimatedTimeOfArrival = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfArrival"));
                schedule.EstimatedTimeOfDeparture = cursor.getString(cursor.getColumnIndex("EstimatedTimeOfDeparture"));
                schedule.ResultsTimeOfArrival = cursor.getString(cursor.getColumnIndex("ResultsTimeOfArrival"));
                schedule.ResultsCommentOfArrival = cursor.getString(cursor.getColumnIndex("ResultsCommentOfArrival"));
                // The stored double comes back as text through getString, which fits the String
                // coordinate fields sent as JSON.
                schedule.ResultsLatitudeOfArrival = cursor.getString(cursor.getColumnIndex("ResultsLatitudeOfArrival"));
                schedule.ResultsLongitudeOfArrival = cursor.getString(cursor.getColumnIndex("ResultsLongitudeOfArrival"));
                schedule.ResultsTimeOfDeparture = cursor.getString(cursor.getColumnIndex("ResultsTimeOfDeparture"));
                schedule.ResultsCommentOfDeparture = cursor.getString(cursor.getColumnIndex("ResultsCommentOfDeparture"));
                schedule.ResultsLatitudeOfDeparture = cursor.getString(cursor.getColumnIndex("ResultsLatitudeOfDeparture"));
                schedule.ResultsLongitudeOfDeparture = cursor.getString(cursor.getColumnIndex("ResultsLongitudeOfDeparture"));
                schedule.Note = cursor.getString(cursor.getColumnIndex("Note"));
                schedule.PaymentMethod = cursor.getString(cursor.getColumnIndex("PaymentMethod"));
                // SettlementAmount is read with getLong to match the long field.
                schedule.SettlementAmount = cursor.getLong(cursor.getColumnIndex("SettlementAmount"));
                schedule.RecoveryType = cursor.getString(cursor.getColumnIndex("RecoveryType"));
                // UpdateSent reads this value to choose how to mark the row as sent, so it must
                // stay in the returned data.
                schedule.RegistState = cursor.getString(cursor.getColumnIndex("RegistState"));        //登録状況
                schedule.ChangeOrderFlag = cursor.getString(cursor.getColumnIndex("ChangeOrderFlag"));     //異動変更番号
                schedule.ChangeInputFlag = cursor.getString(cursor.getColumnIndex("ChangeInputFlag"));     //異動入力
                schedule.ChangePositionFlag = cursor.getString(cursor.getColumnIndex("ChangePositionFlag"));  //異動位置
                // Reverses the stored form of comments before upload. Insert and UpdateEdit apply
                // convRepstringToNewLine when they write these fields.
                schedule.ResultsCommentOfArrival = ComOther.convNewLineToRepstring(schedule.ResultsCommentOfArrival);
                // Converted the same way as the arrival comment.
                schedule.ResultsCommentOfDeparture = ComOther.convNewLineToRepstring(schedule.ResultsCommentOfDeparture);
                // Note gets the same conversion as the two comments.
                schedule.Note = ComOther.convNewLineToRepstring(schedule.Note);
	            //追加
                schedules.add(schedule);
	        }
	        //結果を返す
	        return schedules;
		}
	    catch(Exception ex)
	    {
	        //----------------------------------------------------------------------------------
	        //例外処理
	        //----------------------------------------------------------------------------------
	        throw ex;
	    }
	    finally
	    {
	    	//カーソルクローズ
	        if (cursor != null && !cursor.isClosed())
	        {
	        	// The cursor is closed before the database it reads from.
	        	cursor.close();
	        }
	        //DBクローズ
	        if (db != null && db.isOpen())
	        {
	        	// No transaction was opened for this read, so closing the database is enough.
	        	db.close();
	        }
	    }
	}

    /**
     * 送信済み更新
     * @param context
     * @param sendData
     * @param returnData
     */
    public void UpdateSent(Context context, List<RequestData> sendData, List<ResponseData> returnData) throws Exception
    {
    	// Starts as null so the finally block can tell whether the database was opened.
    	SQLiteDatabase db = null;
        try
        {
            //トランザクション開始
        	db = new ComSQLite(context).getWritableDatabase();
            // All sent rows are marked inside one transaction. An exception on any row leaves the
            // whole batch unmarked, so those rows stay pending for the next SelectUnSent.
            db.beginTransaction();
            
            // These two variables are assigned together by whichever branch below matches, and the
            // execSQL after the branches uses them.
            String sql = null;
            // Each branch sets the bind values in the same order as the placeholders in its
            // statement.
            String[] args = null;
	    
            //スケジュールデータループ
            for (int ii = 0; ii <= sendData.size() - 1; ii++)
            {
                //----------------------------------------------------------------------------------
                //更新（T_SCHEDULE）
                //----------------------------------------------------------------------------------
                //管理端末で更新された情報以外を完了とする
		        //管理端末更新情報
				//RegistState：1:修正、2:追加、3:車速除去
                if (sendData.get(ii).RegistState.equals("1") == true)
                {
					//業務データを完了にする
 		            //ステートメント
                    sql = "UPDATE T_SCHEDULE" + "\n" +
				    "SET RegistState = ?" + "\n" +
				    ",   ChangeOrderFlag = ?" + "\n" +
				    ",   ChangeInputFlag = ?" + "\n" +
				    ",   ChangePositionFlag = ?" + "\n" +
				    ",   SendFlag = ?" + "\n" +
				    "WHERE" + "\n" +
                    "    BusinessDate = ?"  + "\n" +
                    "AND ScheduleNo = ?";
		            //バインド
		            args = new String[]{"0"                                 //RegistState
                                ,"0"                               //ChangeOrderFlag
                                ,"0"                               //ChangeInputFlag
                                ,"0"                               //ChangePositionFlag
                                ,"1"                                 //SendFlag
		                        ,sendData.get(ii).BusinessDate           //BusinessDate
		                        ,sendData.get(ii).ScheduleNo};           //ScheduleNo
		        }
		        else if (sendData.get(ii).RegistState.equals("2") == true ||
                            sendData.get(ii).RegistState.equals("3") == true)
		        {
		            //管理端末でデータを追加・除去した場合、業務日付・スケジュールNoが変わっているため、返却した値に変更
		            //ステートメント
                    sql = "UPDATE T_SCHEDULE" + "\n" +
				    "SET BusinessDate = ?" + "\n" +
                    ",   ScheduleNo = ?" + "\n" +
                    ",   [Order] = ?" + "\n" +
				    ",   RegistState = ?" + "\n" +
				    ",   ChangeOrderFlag = ?" + "\n" +
				    ",   ChangeInputFlag = ?" + "\n" +
				    ",   ChangePositionFlag = ?" + "\n" +
				    ",   SendFlag = ?" + "\n" +
				    "WHERE" + "\n" +
                    "    BusinessDate = ?"  + "\n" +
                    "AND ScheduleNo = ?";
		            //バインド
                    args = new String[]{returnData.get(ii).BusinessDate          //BusinessDate
                                ,returnData.get(ii).ScheduleNo             //ScheduleNo
                                ,returnData.get(ii).Order                  //Order
                                ,"0"                                 //RegistState
                                ,"0"                               //ChangeOrderFlag
                                ,"0"                               //ChangeInputFlag
                                ,"0"                               //ChangePositionFlag
                                ,"1"                                 //SendFlag
		                        ,sendData.get(ii).BusinessDate			//BusinessDate
		                        ,sendData.get(ii).ScheduleNo};			//ScheduleNo
		        }
		        //SQL実行（どちらにも該当しない場合は直前のステートメントのまま実行）
                db.execSQL(sql, args);
            }
            //コミット
            db.setTransactionSuccessful();
        }
        finally
        {
            // There is no catch here, so exceptions propagate directly. This block still ends the
            // transaction, which rolls back, and closes the database.
            if (db != null && db.isOpen())
            {
            	// This commits only when every row was updated and setTransactionSuccessful ran.
            	db.endTransaction();
				// The database is closed after the transaction has ended.
				db.close();
            }
        }
    }
}
