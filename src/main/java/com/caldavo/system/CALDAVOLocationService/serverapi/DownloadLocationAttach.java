/*
 * Downloads the list of images attached to a location, records them in M_LOCATION_ATTACH, and
 * saves the image bytes under the app's data directory. A caller can first read getDownloadDate
 * for a location, pass that date and the id to Execute, and then hand Response.LOCATION_ATTACH to
 * Insert and FileDownload. Insert stores the metadata in one transaction. FileDownload copies each
 * image URL into PHOTO/LOC/<LocationId>/<AttachFilename>. resolveInside keeps every folder and
 * file it writes inside its parent folder. All methods open and close their own database
 * connection.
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
 * Webサービス ダウンロード（地点情報（添付画像））
 */
public class DownloadLocationAttach extends BaseWebService {

    private static final String TAG = "DownloadLocationAttach";

    //--------------------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------------------
    public DownloadLocationAttach(String apiUrl, String plsKey){
        // The page name "DownloadLocationImage.aspx" is appended directly to apiUrl, so apiUrl
        // must end where that name belongs.
        this.ApiUrl = apiUrl;
        this.PlsKey = plsKey;
    }

    /**
     * レスポンスデータ
     */
    public static class Response {
        /**
         * Filled by Gson from matching JSON keys. LOCATION_ATTACH holds one entry per image, and
         * keys absent from the reply leave their fields null.
         */
        public String   		ResultCode      = null;
        public String   		ResultMessage   = null;
        public String  			DownloadDate    = null;
        public List<ResponseData>    LOCATION_ATTACH   = null;
    }
    public static class ResponseData {
        /**
         * Url is used only by FileDownload and is not stored. DownloadDate is saved per row and is
         * what getDownloadDate later reads back as a maximum.
         */
        public String	LocationId 				= null;
        public String	ImageNo					= null;
        public String	ImageTitle				= null;
        public String	PhotographyDatetime		= null;
        public String	AttachFilename			= null;
        public String	Url						= null;
        public String	DownloadDate			= null;
    }

    //--------------------------------------------------------------------------------
    // Webサービス実行
    //--------------------------------------------------------------------------------
    public Response Execute(
          String    iLocationId
        , String    iDownloadDate
        ) throws Exception{

        try{
            // Logs the key and arguments before the request is made.
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（地点情報（添付画像））",""
                    , "PlsKey=" + this.PlsKey + ", iLocationId=" + iLocationId + ", iDownloadDate=" + iDownloadDate);
            // WEBサービス呼び出し
            String iniResponse = this._HttpGet(this.ApiUrl + "DownloadLocationImage.aspx"
                    + "?iPlsKey="       + URLEncoder.encode(this.PlsKey, "UTF-8")
                    + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8")
                    + "&iLocationId="   + URLEncoder.encode(iLocationId, "UTF-8")
                    );

            // A null body returns null, so the caller must check before reading LOCATION_ATTACH.
            if(iniResponse == null){
                return null;
            }
    
            // JSON解析
            Gson gson = new Gson();
            // Malformed JSON throws here and is logged and rethrown below.
            return gson.fromJson(iniResponse , Response.class);

        }catch(Exception ex){
            // Logs the stack trace and then rethrows the same exception to the caller.
            Log.e(TAG, "message", ex);
            throw ex;
        }

    }

    //--------------------------------------------------------------------------------
    // Android端末に登録
    //--------------------------------------------------------------------------------
    public void Insert(Context context, List<ResponseData> response) throws Exception{

        // Kept null until opened so the finally block closes only what exists.
        SQLiteDatabase db  = null;
        SQLiteStatement stmt = null;
        // All rows go through one transaction, so a failure on any row leaves the table as it was
        // before the call.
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
            String sql = "INSERT OR REPLACE INTO"       + "\n"
                    + "    M_LOCATION_ATTACH"           + "\n"
                    + "("                               + "\n"
                    + "     LocationId"                 + "\n"
                    + ",    ImageNo"                    + "\n"
                    + ",    ImageTitle"                 + "\n"
                    + ",    PhotographyDatetime"        + "\n"
                    + ",    AttachFilename"             + "\n"
                    + ",    DownloadDate"               + "\n"
                    + ",    RegistState"                + "\n"
                    + ",    SendFlag"                   + "\n"
    				+ ")"								+ "\n"
    				+ "VALUES"							+ "\n"
    				+ "("								+ "\n"
                    + "    ?"							+ "\n"	// (1)LocationId
                    + ",   ?"							+ "\n"	// (2)ImageNo
                    + ",   ?"							+ "\n"	// (3)ImageTitle
                    + ",   ?"							+ "\n"	// (4)PhotographyDatetime
                    + ",   ?"							+ "\n"	// (5)AttachFilename
                    + ",   ?"							+ "\n" 	// (6)DownloadDate
                    + ",   ?"							+ "\n"	// (7)RegistState
                    + ",   ?"							+ "\n"	// (8)SendFlag
 					+ ")";
            // Compiled once and rebound for each record.
            stmt = db.compileStatement(sql);

            //--------------------------------------------------------------------------------
            // バインド
            //--------------------------------------------------------------------------------
            for(int i = 0; i < response.size(); i++){
                ResponseData data = response.get(i);
                // LocationId and ImageTitle are trimmed, so both must be non-null. A null value
                // throws NullPointerException and rolls back the batch.
                stmt.bindString(1, data.LocationId.trim());
                // ImageNo must be integer text, for example "2" binds as 2. Anything else aborts
                // the batch.
                stmt.bindLong(2, Long.parseLong(data.ImageNo));
                stmt.bindString(3, data.ImageTitle.trim());        
                // These three values are bound without conversion. Android's bindString rejects
                // null, so each must be present.
                stmt.bindString(4, data.PhotographyDatetime);
                stmt.bindString(5, data.AttachFilename);
                stmt.bindString(6, data.DownloadDate);
                // Every downloaded row is stored with RegistState "0" and SendFlag "1".
                stmt.bindString(7, "0");	// RegistState
                stmt.bindString(8, "1");	// SendFlag
                // OR REPLACE overwrites a row that collides on a unique key of M_LOCATION_ATTACH.
                stmt.executeInsert();
            }

            // すべての変更をコミット
            db.setTransactionSuccessful();

        }catch(Exception ex){
            // Logs the error, then rethrows it. The finally block still rolls back because success
            // was never marked.
            Log.e(TAG, "message", ex);
            throw ex;
        }finally{		
            if(stmt != null){
                stmt.close();
            }
            // トランザクション終了
            if(db != null && db.isOpen()){
                // Commits if setTransactionSuccessful ran, and otherwise rolls back, before the
                // connection closes.
                db.endTransaction();
                db.close();
            }
        }
    }


    //--------------------------------------------------------------------------------
    // ファイルダウンロード
    //--------------------------------------------------------------------------------
    public void FileDownload(Context context, List<ResponseData> response) throws Exception{

        // Records are processed in list order. The first failure stops the loop and is rethrown,
        // while files already saved for earlier records stay on disk.
        try{
            // レスポンスデータ数分繰り返す
            for(ResponseData data : response){
                // ファイルフォルダ作成
                String baseDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir
                        + "/PHOTO/LOC/";
                // Each location gets its own folder, <dataDir>/PHOTO/LOC/<trimmed LocationId>.
                // resolveInside throws IOException if the id would lead outside PHOTO/LOC, for
                // example "../x".
                File dirsPath = resolveInside(new File(baseDir), data.LocationId.trim());
                // Missing parent folders are created as well.
                if(!dirsPath.exists()) {
                    dirsPath.mkdirs();
                }
    
                // ファイルパス
                String   name = data.AttachFilename;
                // The file name is checked the same way, so a name such as "../../f.jpg" throws
                // instead of writing outside the location folder.
                File filePath = resolveInside(dirsPath, name);
    
                // 出力ファイルストリーム設定
                FileOutputStream filfos = new FileOutputStream(filePath);
                // The output file is already created at this point. The completed flag decides
                // whether it is kept or deleted.
                InputStream is = null;
                boolean completed = false;
                try {
                    // ファイルDL
                    is = new URL(data.Url).openStream();
                    // The stream is copied in 4096-byte chunks. A 10000-byte image takes reads of
                    // 4096, 4096 and 1808 bytes before read returns -1.
                    byte[] data1 = new byte[4096];
                    int size;
                    while ((size = is.read(data1)) != -1) {
                        filfos.write(data1, 0, size);
                    }
                    // Set only after the whole stream has been copied, so any exception leaves it
                    // false.
                    completed = true;
                } finally {
                    // ファイルクローズ
                    try {
                        // The input stream is null when the URL failed to open, so it is closed
                        // only if it was opened.
                        if (is != null) {
                            is.close();
                        }
                    } finally {
                        // The inner finally closes the output even if closing the input throws.
                        filfos.close();
                        if (!completed) {
                            // A partial file from a failed copy is deleted rather than left
                            // looking like a complete image.
                            filePath.delete();
                        }
                    }
                }
            }

        }catch(Exception ex){
            Log.e(TAG, "message", ex);
            throw ex;
        }
    }

    //--------------------------------------------------------------------------------
    // フォルダ内のパス取得
    //--------------------------------------------------------------------------------
    private static File resolveInside(File base, String child) throws IOException {
        // Builds base/child and compares canonical paths, which resolves ".." segments and
        // symbolic links.
        File file = new File(base, child);
        // The separator is appended so that a sibling whose name only starts with the base name
        // fails the check, for example base "/d/LOC" against "/d/LOC2/x".
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            // The IOException propagates to FileDownload, which logs and rethrows it.
            throw new IOException("Invalid file path: " + child);
        }
        return file;
    }

    //--------------------------------------------------------------------------------
    // ダウンロード開始日時取得
    //--------------------------------------------------------------------------------
    public String getDownloadDate(Context context, String locationId) throws Exception{

        // Returned as is if the query yields no row.
        String downloadDate = ""; 
        SQLiteDatabase db = null ; 
        Cursor cursor     = null ;
        try{
            //--------------------------------------------------------------------------------
            // SQLデータベースを取得
            //--------------------------------------------------------------------------------
            db = (new ComSQLite(context)).getReadableDatabase();

            //--------------------------------------------------------------------------------
            // SQL作成
            //--------------------------------------------------------------------------------
            String sql = "SELECT"                                                                       + "\n" 
                       + "    IFNULL(MAX(DownloadDate),'') DownloadDate"                                + "\n" 
                       + "FROM"                                                                         + "\n" 
                       + "    M_LOCATION_ATTACH"                                                        + "\n" 
                       + "WHERE"                                                                        + "\n"
                       + "    LocationId = ?"                                                          + "\n"
                       + "AND RegistState != ?;"                                                         ;

            //--------------------------------------------------------------------------------
            // SQL実行
            //--------------------------------------------------------------------------------
            cursor = db.rawQuery(sql, new String[] {locationId.trim(), "3"});
            // MAX without GROUP BY always yields exactly one row, so this loop runs once. IFNULL
            // turns "no matching rows" into an empty string.
            boolean isEof = cursor.moveToFirst();
            while(isEof){
                // ダウンロード日時取得
                downloadDate = cursor.getString(cursor.getColumnIndex("DownloadDate"));

                // The loop simply ends at the cursor's end, and the last value read is the one
                // returned.
                isEof = cursor.moveToNext();
            }

        }catch(Exception ex){
            // Rethrown unchanged after the finally block releases the cursor and connection.
            throw ex;
        }finally{
            // カーソルをクローズ
            if(cursor != null && !cursor.isClosed()){
                // The cursor is closed before the database it reads from.
                cursor.close();
            }
            // DB切断
            if(db != null && db.isOpen()){
                // Closes the connection this method opened.
                db.close();
            }
        }

        // The latest DownloadDate among this location's rows whose RegistState is not "3", or an
        // empty string when there are none.
        return downloadDate;
    }


}
