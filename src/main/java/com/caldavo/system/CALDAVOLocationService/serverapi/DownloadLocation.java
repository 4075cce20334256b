/*
 * Fetches the full set of location records from the web service as JSON and writes them into the
 * local M_LOCATION table. The caller runs Execute first, checks the result for null, and then
 * passes Response.LOCATION to Insert. Both methods use the base URL and key stored by the
 * constructor in the BaseWebService fields. Insert writes every record inside one transaction, so
 * a batch is stored completely or not at all. Each stored row gets RegistState "0" and SendFlag
 * "1", whatever the server sent.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
 * Webサービス ダウンロード（地点情報）
 */
public class DownloadLocation extends BaseWebService {

    private static final String TAG = "DownloadLocation";

    //--------------------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------------------
    public DownloadLocation(String apiUrl, String plsKey){
        // Execute appends "DownloadLocation.aspx" straight onto ApiUrl, so apiUrl must already end
        // where the page name belongs, for example with a trailing slash.
        this.ApiUrl = apiUrl;
        this.PlsKey = plsKey;
    }

    /**
     * レスポンスデータ
     */
    public static class Response {
        /**
         * Gson fills these fields by exact JSON key name. A key missing from the reply leaves its
         * field null, and LOCATION holds the records that Insert writes.
         */
        public String   ResultCode      = null;
        public String   ResultMessage   = null;
        public String   DownloadDate    = null;
        public List<ResponseData>    LOCATION   = null;
    }
    public static class ResponseData {
        /**
         * One location record. Most values arrive as text and are converted in Insert. GroupId,
         * Floor, FaxNo and this RegistState are parsed but never written, because Insert stores
         * its own constant RegistState.
         */
        public String   LocationIdType  = null; 
        public String   LocationId      = null;
        public String   GroupId         = null;
        public String   LocationType    = null;
        public String   LocationName    = null;
        public String   LocationKana    = null;
        public String   ZipCode         = null;
        public String   Address1        = null;
        public String   Address2        = null;
        /**
         * Keeps its initial 0 when the reply has no MatchingLevel key, because Gson leaves
         * unmatched fields as they were.
         */
        public int      MatchingLevel   = 0;
        public String   Floor           = null;
        public String   TelNo           = null;
        public String   FaxNo           = null;
        public String   MailAddress     = null;
        public String   UserName        = null;
        public String   WorkingHours    = null;
        public String   Note            = null;
        public String   Latitude        = null;
        public String   Longitude       = null;
        public String   ParkLatitude    = null;
        public String   ParkLongitude   = null;
        public String   RegistState     = null;
    }

    //--------------------------------------------------------------------------------
    // Webサービス実行
    //--------------------------------------------------------------------------------
    public Response Execute(
          String    iLocationId
        , String    iDownloadDate
        ) throws Exception{

        try{
            // Logs the key and both arguments before the request, so a failed call can still be
            // traced.
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（地点情報）※ＦＵＬＬデータ",""
                    , "PlsKey=" + this.PlsKey + ", iLocationId=" + iLocationId + ", iDownloadDate=" + iDownloadDate);
            // WEBサービス呼び出し
            String iniResponse = this._HttpGet(this.ApiUrl + "DownloadLocation.aspx"
                    + "?iPlsKey="       + URLEncoder.encode(this.PlsKey, "UTF-8")
                    + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8")
                    + "&iLocationId="   + URLEncoder.encode(iLocationId, "UTF-8")
                    );	
            // A null body is passed back unchanged. The caller must check for null before it reads
            // LOCATION.
            if(iniResponse == null){ 
                return null; 
            } 

            // JSON解析
            Gson gson = new Gson();	
            // Malformed JSON makes Gson throw here. The exception then reaches the caller through
            // the rethrow below.
            return gson.fromJson(iniResponse , Response.class);

        }catch(Exception ex){
            // Rethrows the same exception unchanged, so callers see the original type and message.
            throw ex;
        }
    }

    //--------------------------------------------------------------------------------
    // Android端末に登録
    //--------------------------------------------------------------------------------
    public void Insert(Context context, List<ResponseData> response) throws Exception{

        // Starts as null so the finally block can tell whether a connection was ever opened.
        SQLiteDatabase db  = null;
        SQLiteStatement stmt = null;
        // Every row is written inside one transaction. If any bind or insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back all rows of this
        // batch.
        try{
            //--------------------------------------------------------------------------------
            // DB接続
            //--------------------------------------------------------------------------------
            db = (new ComSQLite(context)).getWritableDatabase();

            // トランザクション開始
            db.beginTransaction();

            //--------------------------------------------------------------------------------
            // SQL作成
            //--------------------------------------------------------------------------------
            String sql = "INSERT OR REPLACE INTO"           + "\n"
                    + "    M_LOCATION"                      + "\n"
                    + "("                                   + "\n"
                    + "     LocationIdType"                 + "\n"
                    + ",    LocationId"                     + "\n"
                    + ",    LocationType"                   + "\n"
                    + ",    LocationName"                   + "\n"
                    + ",    LocationKana"                   + "\n"
                    + ",    ZipCode"                        + "\n"
                    + ",    Address1"                       + "\n"
                    + ",    Address2"                       + "\n"
                    + ",    MatchingLevel"                  + "\n"
                    + ",    TelNo"                          + "\n"
                    + ",    MailAddress"                    + "\n"
                    + ",    UserName"                       + "\n"
                    + ",    WorkingHours"                   + "\n"
                    + ",    Note"                           + "\n"
                    + ",    Latitude"                       + "\n"
                    + ",    Longitude"                      + "\n"
                    + ",    ParkLatitude"                   + "\n"
                    + ",    ParkLongitude"                  + "\n"
                    + ",    RegistState"                    + "\n"
                    + ",    SendFlag"                       + "\n"
                    + ")"                                   + "\n"
                    + "VALUES"                              + "\n"
                    + "("                                   + "\n"
                    + "    ?"                               + "\n" // (1)LocationIdType
                    + ",   ?"                               + "\n" // (2)LocationId
                    + ",   ?"                               + "\n" // (3)LocationType
                    + ",   ?"                               + "\n" // (4)LocationName
                    + ",   ?"                               + "\n" // (5)LocationKana
                    + ",   ?"                               + "\n" // (6)ZipCode
                    + ",   ?"                               + "\n" // (7)Address1
                    + ",   ?"                               + "\n" // (8)Address2
                    + ",   ?"                               + "\n" // (9)MatchingLevel
                    + ",   ?"                               + "\n" // (10)TelNo
                    + ",   ?"                               + "\n" // (11)MailAddress
                    + ",   ?"                               + "\n" // (12)UserName
                    + ",   ?"                               + "\n" // (13)WorkingHours
                    + ",   ?"                               + "\n" // (14)Note
                    + ",   ?"                               + "\n" // (15)Latitude
                    + ",   ?"                               + "\n" // (16)Longitude
                    + ",   ?"                               + "\n" // (17)ParkLatitude
                    + ",   ?"                               + "\n" // (18)ParkLongitude
                    + ",   ?"                               + "\n" // (19)RegistState
                    + ",   ?"                               + "\n" // (20)SendFlag
                    + ")"                                   ;

            // Compiled once and reused for every row, with fresh bindings each time.
            stmt = db.compileStatement(sql);

            //--------------------------------------------------------------------------------
            // バインド
            //--------------------------------------------------------------------------------
            for(int i = 0; i < response.size(); i++){
                // All 20 parameters are bound again on each pass, so no value carries over from
                // the previous record.
                ResponseData data = response.get(i);
                // LocationIdType, LocationType and LocationName skip parseNull, so these values
                // must be present. Android's bindString rejects null.
                stmt.bindString( 1,data.LocationIdType );
                // Trimmed so that stored ids match lookups that trim the id too, for example "L01
                // " is stored as "L01".
                stmt.bindString( 2,data.LocationId.trim() );
                stmt.bindString( 3,data.LocationType );
                stmt.bindString( 4,data.LocationName );
                stmt.bindString( 5,parseNull(data.LocationKana) );
                stmt.bindString( 6,parseNull(data.ZipCode) );
                stmt.bindString( 7,parseNull(data.Address1) );
                stmt.bindString( 8,parseNull(data.Address2) );
                // The int is widened to long for SQLite's integer binding.
                stmt.bindLong  ( 9,data.MatchingLevel );
                stmt.bindString(10,parseNull(data.TelNo) );
                stmt.bindString(11,parseNull(data.MailAddress) );
                stmt.bindString(12,parseNull(data.UserName) );
                // WorkingHours must be whole-number text, for example "8" binds as 8. Other text
                // throws NumberFormatException and rolls back the batch.
                stmt.bindLong(13,Long.parseLong(data.WorkingHours) );
                stmt.bindString(14,ComOther.convRepstringToNewLine(data.Note) );
                // The four coordinates must parse as doubles, for example "35.6812" becomes
                // 35.6812. A null value or non-numeric text aborts the whole transaction.
                stmt.bindDouble(15,Double.parseDouble(data.Latitude) );
                stmt.bindDouble(16,Double.parseDouble(data.Longitude) );
                stmt.bindDouble(17,Double.parseDouble(data.ParkLatitude) );
                stmt.bindDouble(18,Double.parseDouble(data.ParkLongitude) );
                // RegistState and SendFlag are constants here, so every downloaded row starts as
                // "0" and "1" whatever the server sent.
                stmt.bindString(19,"0" ); // RegistState
                stmt.bindString(20,"1" ); // SendFlag
                // With OR REPLACE, a row that collides on a unique key of M_LOCATION is replaced
                // instead of failing.
                stmt.executeInsert();
            }

            // すべての変更をコミット
            db.setTransactionSuccessful();

        }catch(Exception ex){
            // Rethrown as is. The finally block still closes the statement and ends the
            // transaction.
            throw ex;
        }finally{		
            // The statement is closed before the transaction ends and the database closes.
            if(stmt != null){
                stmt.close();
            }
            // トランザクション終了
            if(db != null && db.isOpen()){
                // endTransaction commits only if setTransactionSuccessful was reached, and
                // otherwise rolls back.
                db.endTransaction();
                db.close();
            }
        }
    }


}
