/*
 * Retrieves the list of files attached to a location from the web service and keeps
 * M_LOCATION_FILE_ATTACH in step with it. It can also fetch one file to disk. Execute returns the
 * parsed reply, and Insert takes its LOCATION_FILEATTACHITEM list. Insert first deletes the stored
 * rows of every location named in that list and then inserts the list in order, all in one
 * transaction. Delete removes one location's rows outside a transaction. getDownloadDate reads the
 * latest stored date for a location. FileDownload streams a single URL into a named file, refusing
 * names that would lead outside the target folder.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Webサービス ダウンロード（地点情報（添付ファイル））
 */

public class DownloadLocationFileAttachItem extends BaseWebService {

    /**
     * Tag given to LOG.ProcessLog so this class's entries can be picked out.
     */
    private static final String TAG = "DownloadLocationFileAttachItem";

    //--------------------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------------------
    public DownloadLocationFileAttachItem(String apiUrl, String plsKey){
        // The endpoint page name is appended directly to apiUrl, so apiUrl must end where that
        // name belongs.
        this.ApiUrl = apiUrl;
        this.PlsKey = plsKey;
    }

    /**
     * レスポンスデータ
     */
    public static class Response {
        /**
         * Gson maps JSON keys onto these fields by exact name. LOCATION_FILEATTACHITEM holds the
         * file entries that Insert stores.
         */
        public String                         ResultCode           = null;
        public String                         ResultMessage        = null;
        public String                         DownloadDate         = null;
        public List<ResponseData>             LOCATION_FILEATTACHITEM = null;
    }
    public static class ResponseData {
        /**
         * One attached file. All values stay text, and only LocationId and FileNo are bound
         * without going through parseNull.
         */
        public String LocationId      = null;
        public String FileNo          = null;
        public String FileTitle       = null;
        public String FileSize        = null;
        public String FileModifyDate  = null;
        public String FileAttachname  = null;
        public String FileTypeName    = null;
        public String MimeType        = null;
        public String SourceFolder    = null;
        public String TargetFolder    = null;
        public String Url             = null;
    }

    //--------------------------------------------------------------------------------
    // Webサービス実行
    //--------------------------------------------------------------------------------
    public Response Execute(
          String    iLocationId                 // 地点ＩＤ
        , String    iDownloadDate               // ダウンロード開始日時
        ) throws Exception{

        // The key and arguments are logged first, so a failed request can still be traced.
        try{
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（地点情報（添付ファイル））",""
                    , "PlsKey=" + this.PlsKey + ", iLocationId=" + iLocationId + ", iDownloadDate=" + iDownloadDate);
            // WEBサービス呼び出し
            String iniResponse = this._HttpGet(this.ApiUrl + "DownloadLocationFileAttachItem.aspx"
                    + "?iPlsKey="      + URLEncoder.encode(this.PlsKey, "UTF-8")
                    + "&iLocationId="  + URLEncoder.encode(iLocationId, "UTF-8")
                    + "&iDownloadDate="+ URLEncoder.encode(iDownloadDate, "UTF-8")
                    );
            // The caller must check for null, because a missing body is returned as null instead
            // of an empty Response.
            if(iniResponse == null){
                return null;
            }
            
            // JSON解析
            Gson gson = new Gson();
            // Malformed JSON throws from Gson and is rethrown to the caller.
            return gson.fromJson(iniResponse , Response.class);

        }catch(Exception ex){
            // Rethrows the original exception without wrapping it.
            throw ex;
        }

    }

    //--------------------------------------------------------------------------------
    // Android端末に登録
    //--------------------------------------------------------------------------------
    public void Insert(Context context, List<ResponseData> response) throws Exception{

        // Left null until opened so the finally block releases only what was obtained.
        SQLiteDatabase db  = null;
        SQLiteStatement stmt = null;
        // The delete phase and the insert phase share one transaction, so if any insert fails, the
        // deleted rows come back on rollback.
        try{
            //--------------------------------------------------------------------------------
            // DB接続
            //--------------------------------------------------------------------------------
            db = (new ComSQLite(context)).getWritableDatabase();

            // トランザクション開始
            db.beginTransaction();

            //--------------------------------------------------------------------------------
            // 1.古いデータの削除
            //--------------------------------------------------------------------------------
            // SQL作成
            String sql = "DELETE FROM"              + "\n"
                    + "    M_LOCATION_FILE_ATTACH"  + "\n"
                    + "WHERE"                       + "\n"
                    + "    LocationId = ?;"        ;
            // The same DELETE statement is run once per entry with a new id bound.
            stmt = db.compileStatement(sql);

            // ログ出力
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（地点情報（添付ファイル））Androidデータベースに登録（初回登録）",""
                    , "SQL_DEL=" + sql);

            // バインド
            for(int i = 0; i < response.size(); i++){
                // Deleting by each entry's LocationId clears the old files of every location in
                // the reply. Locations absent from the reply keep their rows.
                ResponseData data = response.get(i);
                // When several entries share a location, the first delete removes its rows and the
                // later ones delete nothing. For example, two entries for "L1" delete "L1" twice.
                stmt.bindString(1,data.LocationId.trim());    // LocationID
                // The statement returns no rows, so execute is used here.
                stmt.execute();
            }

            //--------------------------------------------------------------------------------
            // 2.新規データの登録
            //--------------------------------------------------------------------------------
            // SQL作成
            sql = "INSERT OR REPLACE INTO"             + "\n"
                   + "    M_LOCATION_FILE_ATTACH"      + "\n"
                   + "("                               + "\n"
                   + "	LocationId"                    + "\n"
                   + ",	FileNo"                        + "\n"
                   + ",	FileTitle"                     + "\n"
                   + ",	FileSize"                      + "\n"
                   + ",	FileModifyDate"                + "\n"
                   + ",	FileAttachname"                + "\n"
                   + ",	FileTypeName"                  + "\n"
                   + ",	MimeType"                      + "\n"
                   + ",	SourceFolder"                  + "\n"
                   + ",	TargetFolder"                  + "\n"
                   + ",	Url"                           + "\n"
                   + ",	RegistState"                   + "\n"
                   + ",	SendFlag"                      + "\n"
                   + ",	Sort"                          + "\n"
                   + ")"                                + "\n"
                   + "VALUES"                            + "\n"
                   + "("                  				+ "\n"
                   + "    ?"                              + "\n" // (1)LocationId
                   + ",   ?"                              + "\n" // (2)FileNo
                   + ",   ?"                              + "\n" // (3)FileTitle
                   + ",   ?"                              + "\n" // (4)FileSize
                   + ",   ?"                              + "\n" // (5)FileModifyDate
                   + ",   ?"                              + "\n" // (6)FileAttachname
                   + ",   ?"                              + "\n" // (7)FileTypeName
                   + ",   ?"                              + "\n" // (8)MimeType
                   + ",   ?"                              + "\n" // (9)SourceFolder
                   + ",   ?"                              + "\n" // (10)TargetFolder
                   + ",   ?"                              + "\n" // (11)Url
                   + ",   ?"                              + "\n" // (12)RegistState
                   + ",   ?"                              + "\n" // (13)SendFlag
                   + ",   ?"                              + "\n" // (14)Sort
                   + ")"                                 ;
            // The DELETE statement is closed before the variable is reused, because the finally
            // block only closes the statement held at the end.
            stmt.close();
            // The insert statement is compiled once and rebound for each entry.
            stmt = db.compileStatement(sql);

            // ログ出力
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（地点情報（添付ファイル））Androidデータベースに登録（初回登録）",""
                    , "SQL_INS=" + sql);

            // ログ出力
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（地点情報（添付ファイル））Androidデータベースに登録（初回登録）",""
                    , "MAX_COUNT=" + response.size());

            //--------------------------------------------------------------------------------
            // バインド
            //--------------------------------------------------------------------------------
            for(int i = 0; i < response.size(); i++){
            	// The entries are inserted in list order after all deletes are done, so none of
            	// the new rows is removed by the delete loop.
            	ResponseData data = response.get(i);
            	
            	// バインド
                stmt.bindString(1,  data.LocationId.trim());    	//(1)LocationId
                // FileNo skips parseNull, so it must be present. Android's bindString rejects
                // null.
                stmt.bindString(2,  data.FileNo);   				//(2)FileNo
                // The optional text fields are passed through parseNull before binding.
                stmt.bindString(3,  parseNull(data.FileTitle));   	//(3)FileTitle
                stmt.bindString(4,  parseNull(data.FileSize));     	//(4)FileSize
                stmt.bindString(5,  parseNull(data.FileModifyDate)); //(5)FileModifyDate
                stmt.bindString(6,  parseNull(data.FileAttachname)); //(6)FileAttachname                
                stmt.bindString(7,  parseNull(data.FileTypeName));   //(7)FileTypeName
                stmt.bindString(8,  parseNull(data.MimeType));       //(8)MimeType
                stmt.bindString(9,  parseNull(data.SourceFolder));   //(9)SourceFolder
                stmt.bindString(10, parseNull(data.TargetFolder));   //(10)TargetFolder 
                stmt.bindString(11, parseNull(data.Url));    		//(11)Url
                // New rows are stored with RegistState "0" and SendFlag "1".
                stmt.bindString(12, "0");                           //(12)RegistState
                stmt.bindString(13, "1");                           //(13)SendFlag
                // Sort is the entry's position in the reply, so the first file gets 0 and the
                // third gets 2, keeping the server's order.
                stmt.bindLong(14,  i                         );    //(14)Sort
                // OR REPLACE overwrites a row that collides on a unique key of
                // M_LOCATION_FILE_ATTACH.
                stmt.executeInsert();

            	// ログ出力
            	LOG.ProcessLog(TAG,
                        "WEBサービス ダウンロード（地点情報（添付ファイル））Androidデータベースに登録（初回登録）",""
                        , "COUNTER=" + i);
            }

            // すべての変更をコミット
            db.setTransactionSuccessful();

        }catch(Exception ex){
            // Rethrown unchanged. Because success was not marked, the finally block rolls back
            // both phases.
            throw ex;
        }finally{		
            if(stmt != null){
                stmt.close();
            }
            // トランザクション終了
            if(db != null && db.isOpen()){
                // Commits only if setTransactionSuccessful ran, and otherwise undoes the deletes
                // and inserts together.
                db.endTransaction();
                db.close();
            }
        }
    }
    
    
    
    //--------------------------------------------------------------------------------
    // 「地点情報（添付ファイル）テーブル」削除
    //--------------------------------------------------------------------------------
    public void Delete(Context context, String locationId) throws Exception{

        // Runs as a single statement with no explicit transaction.
        SQLiteDatabase db  = null;
        // All rows of the trimmed location id are removed. An id with no rows deletes nothing and
        // raises no error.
        try{
            //--------------------------------------------------------------------------------
            // DB接続
            //--------------------------------------------------------------------------------
            db = (new ComSQLite(context)).getWritableDatabase();

            //--------------------------------------------------------------------------------
            // SQL作成
            //--------------------------------------------------------------------------------
            String sql = "DELETE FROM"            + "\n"
                       + "    M_LOCATION_FILE_ATTACH"  + "\n"
                       + "WHERE"                     + "\n"
                       + "    LocationId = ?;"  ;

            //--------------------------------------------------------------------------------
            // 実行
            //--------------------------------------------------------------------------------
            db.execSQL(sql, new String[]{locationId.trim()});

        }catch(Exception ex){
            // Rethrown as is after the connection is closed.
            throw ex;
        }finally{
            // DB切断
            if(db != null && db.isOpen()){ db.close(); }
        }
    }    


    //--------------------------------------------------------------------------------
    // ダウンロード開始日時取得
    //--------------------------------------------------------------------------------
    public String getDownloadDate(Context context, String locationId) throws Exception{

        // Empty string is the value returned when the query finds nothing.
        String downloadDate = ""; 
        SQLiteDatabase db = null ; 
        Cursor cursor     = null ;
        // The id is trimmed for the lookup, matching the trimmed ids that Insert stores.
        try{
            //--------------------------------------------------------------------------------
            // SQLデータベースを取得
            //--------------------------------------------------------------------------------
            db = (new ComSQLite(context)).getReadableDatabase();

            //--------------------------------------------------------------------------------
            // SQL作成
            //--------------------------------------------------------------------------------
            String sql = "SELECT"                                                                        + "\n" 
                       + "    IFNULL(MAX(DownloadDate),'') DownloadDate"                                + "\n" 
                       + "FROM"                                                                         + "\n" 
                       + "    M_LOCATION_FILE_ATTACH"                                                   + "\n" 
                       + "WHERE"                                                                        + "\n"
                       + "    LocationId = ?"                                                           + "\n"
                       + "AND RegistState != ?;"                                                         ;

            //--------------------------------------------------------------------------------
            // SQL実行
            //--------------------------------------------------------------------------------
            cursor = db.rawQuery(sql, new String[] {locationId.trim(), "3"});
            // An aggregate with no GROUP BY always gives exactly one row, so this loop body runs
            // once.
            boolean isEof = cursor.moveToFirst();
            while(isEof){
                // ダウンロード日時取得
                downloadDate = cursor.getString(cursor.getColumnIndex("DownloadDate"));

                // The loop ends at the cursor's end, and the value read last is returned.
                isEof = cursor.moveToNext();
            }

        }catch(Exception ex){
            // Rethrown after the finally block closes the cursor and connection.
            throw ex;
        }finally{
            // カーソルをクローズ
            if(cursor != null && !cursor.isClosed()){
                // The cursor is released before the database is closed.
                cursor.close();
            }
            // DB切断
            if(db != null && db.isOpen()){
                // Closes the connection opened at the start of this method.
                db.close();
            }
        }

        // The largest DownloadDate among this location's rows whose RegistState is not "3", or an
        // empty string if there are none.
        return downloadDate;
    }


    //--------------------------------------------------------------------------------
    // ファイルダウンロード
    //--------------------------------------------------------------------------------
    public void FileDownload(String localPath // 保存先フォルダ
                             , String name     // ファイル名
                             , String fileUrl  // ダウンロードファイル 
            ) throws Exception{

        // Any failure is logged and rethrown. A partly written file is removed before the
        // exception leaves.
        try{
            // ファイルフォルダ作成
            File dirsPath = new File(localPath);
            // The target folder and any missing parents are created before the name is checked.
            if(!dirsPath.exists()) {
                dirsPath.mkdirs();
            }

            // ファイルパス
            File filePath = new File(localPath, name);
            // The separator is appended so that only paths really under localPath pass. For
            // example, "/p/out2/f" does not match base "/p/out".
            String basePath = dirsPath.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." and links, so a name such as "../f.pdf" ends up outside
            // the folder and is refused.
            if (!filePath.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file path: " + name);
            }

            // 出力ファイルストリーム設定
            FileOutputStream filfos = new FileOutputStream(filePath);
            // The output file already exists at this point. The completed flag decides whether it
            // is kept or deleted.
            InputStream is = null;
            boolean completed = false;
            try {
                // ファイルDL
                is = new URL(fileUrl).openStream();
                // The copy uses a 4096-byte buffer. A 5000-byte file arrives in reads of 4096 and
                // 904 bytes, then read returns -1.
                byte[] data = new byte[4096];
                int size;
                while ((size = is.read(data)) != -1) {
                    filfos.write(data, 0, size);
                }
                // Reached only after the whole stream has been copied without an exception.
                completed = true;
            } finally {
                // ファイルクローズ
                try {
                    // The input stream is null if the URL failed to open, so there is nothing to
                    // close in that case.
                    if (is != null) { is.close(); }
                } finally {
                    // Closed in an inner finally so the output is released even if closing the
                    // input throws.
                    filfos.close();
                    // A file from a failed copy is deleted rather than kept as if it were
                    // complete.
                    if (!completed) { filePath.delete(); }
                }
            }

        }catch(Exception ex){
            // Logs the error with its stack trace, then rethrows it to the caller.
            Log.e(TAG, "message", ex);
            throw ex;
        }
    }


}
