/*
 * Fetches attachment-image records for one photo from a web endpoint, stores them in the local
 * SQLite table T_PHOTO_ATTACH, and saves each image under the app's data directory. Execute builds
 * a GET query, calls the inherited _HttpGet and maps the JSON with Gson into a Response. The
 * caller hands its PHOTO_ATTACH list to Insert and to FileDownload, which do not depend on each
 * other. getDownloadDate reads back the latest stored DownloadDate for a photo, ignoring rows
 * whose RegistState is 3. Each database method opens its own connection through ComSQLite and
 * closes it before returning.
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
 *
 * 【メソッド】　　 DownloadPhotoAttach
 *
 * 【機能概要】   写真情報（添付画像）ダウンロード
 *
 */
public class DownloadPhotoAttach extends BaseWebService {

    static private final String TAG = "DownloadPhotoAttach";

    /**
     * 写真情報（添付画像）ダウンロードレスポンス
     */
    //============================================================================
    public static class Response {
        /**
         * Gson fills fields by matching their exact names against the JSON keys, so renaming a
         * field here leaves it null; a key missing from the JSON keeps the null default.
         */
        public String ResultCode = null;                // 結果コード
        public String ResultMessage = null;             // 結果メッセージ
        public String DownloadDate = null;              // ダウンロード日時
        public List<ResponseData> PHOTO_ATTACH = null;  // 写真情報（添付画像）
    }
    //============================================================================

    /**
     * 写真情報（添付画像）レスポンスデータ
     */
    //============================================================================
    public static class ResponseData {
        /**
         * Every value arrives as a string: Insert parses ImageNo as a long, and only FileDownload
         * uses Url, which is not stored in the table.
         */
        public String PhotoId = null;               // 写真管理ID
        public String ImageNo = null;               // 画像番号
        public String ImageTitle = null;            // 画像タイトル
        public String PhotographyDatetime = null;   // 撮影日時
        public String AttachFilename = null;        // 添付ファイル名
        public String Url = null;                   // URL
        public String DownloadDate = null;          // ダウンロード日時
    }
    //============================================================================

    /**
     * コンストラクタ
     */
    public DownloadPhotoAttach(String apiUrl, String plsKey ){
        // ApiUrl is joined directly to the endpoint name in Execute, so it must already end with a
        // path separator.
        this.ApiUrl = apiUrl;
        this.PlsKey = plsKey;
    }

    /**
     * Returns null when _HttpGet yields null, otherwise the parsed Response; ResultCode is not
     * checked here, so the caller must inspect it.
     */
    public Response Execute(String iPhotoId, String iDownloadDate) throws Exception {

        Response res = null;
        try {

            // WEBサービス ログ出力
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（写真情報（添付画像））", "", "PlsKey=" + this.PlsKey + ", iPhotoId=" + iPhotoId + ", iDownloadDate=" + iDownloadDate);

            //GO WEBサービス
            /////////////////////////////////////////////////////////////////////////////////////////
            String json = null;
            // Each parameter is URL-encoded as UTF-8, so a space becomes "+" and "/" becomes
            // "%2F"; a null argument makes URLEncoder.encode throw.
            String url
                    = this.ApiUrl
                    + "DownloadPhotoImage.aspx?"
                    + "iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8")
                    + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8")
                    + "&iPhotoId=" + URLEncoder.encode(iPhotoId, "UTF-8");
            json = _HttpGet(url);
            /////////////////////////////////////////////////////////////////////////////////////////

            if (json == null) {
                res = null;
            } else {
                Gson gson = new Gson();
                res = gson.fromJson(json, Response.class);
            }

        } catch (Exception ex) {
            // The failure is logged and rethrown, so the caller still sees the original exception.
            Log.e(TAG,"message",ex);
            throw ex;
        }

        return res;
    }

    /**
     * All rows go in one transaction: success is marked only after the loop, so one bad row rolls
     * back every row of the list. A null PhotoId or ImageTitle throws on trim, a non-numeric
     * ImageNo throws NumberFormatException, and a null in any other bound field makes bindString
     * throw IllegalArgumentException.
     */
    public void Insert(Context context, List<ResponseData> responseDataList) throws Exception {

        SQLiteStatement stmt = null;
        SQLiteDatabase db = null;
        try {

            db = new ComSQLite(context).getWritableDatabase();
            db.beginTransaction();

            // 写真情報（添付画像） 登録SQL生成
            stmt = db.compileStatement(

                    "INSERT OR REPLACE INTO\n" +
                            "    T_PHOTO_ATTACH\n" +
                            "(\n" +
                            "     PhotoId\n" +
                            ",    ImageNo\n" +
                            ",    ImageTitle\n" +
                            ",    PhotographyDatetime\n" +
                            ",    AttachFilename\n" +
                            ",    DownloadDate\n" +
                            ",    RegistState\n" +
                            ",    SendFlag\n" +
                            ")\n" +
                            "VALUES\n" +
                            "(\n" +
                            "    ?\n" + // PhotoId
                            ",   ?\n" + // ImageNo
                            ",   ?\n" + // ImageTitle
                            ",   ?\n" + // PhotographyDatetime
                            ",   ?\n" + // AttachFilename
                            ",   ?\n" + // DownloadDate
                            ",   ?\n" + // RegistState，0:保存済み、1:新規、2:更新、3:削除済み
                            ",   ?\n" + // SendFlag，0:新規データ、1:送信済み
                            ")"
            );

            ResponseData row;
            for(int i=0; i<responseDataList.size(); i++){

                row = responseDataList.get(i);

                // Long.parseLong does not trim, so "3" binds 3 but " 3" fails.
                stmt.bindString(1, row.PhotoId.trim());
                stmt.bindLong(2, Long.parseLong(row.ImageNo));
                stmt.bindString(3, row.ImageTitle.trim());
                stmt.bindString(4, row.PhotographyDatetime);
                stmt.bindString(5, row.AttachFilename);
                stmt.bindString(6, row.DownloadDate);
                // Server rows are stored as saved (RegistState 0) and already sent (SendFlag 1),
                // using the codes listed beside the SQL.
                stmt.bindString(7, "0");
                stmt.bindString(8, "1");
                stmt.executeInsert();
            }

            // endTransaction in the finally block commits only if this line was reached; otherwise
            // it rolls back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG,"message",ex);
            throw ex;
        } finally {
            // The statement is closed before the transaction ends, and endTransaction runs only
            // while the database is still open.
            if(stmt != null) {
                stmt.close();
            }
            if(db != null) {
                if(db.isOpen()) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * For each row, the target is dataDir/PHOTO/MAP/<trimmed PhotoId>/<AttachFilename>. An
     * exception stops the loop, but files saved for earlier rows remain.
     */
    public void FileDownload(Context context, List<ResponseData> responseDataList) throws Exception {

        try {

            for(ResponseData row : responseDataList) {

                // 保存先ディレクトリ
                String baseDirPath = context.getPackageManager().getApplicationInfo(context.getPackageName(),0).dataDir + "/" + "PHOTO" + "/" + "MAP";
                String dirPath = baseDirPath + "/" + row.PhotoId.trim();
                File dir = new File(dirPath);
                // Rejects a PhotoId that resolves outside PHOTO/MAP; for example "../SCH" resolves
                // to PHOTO/SCH, which lacks the PHOTO/MAP/ prefix, so IOException is thrown.
                if(!isInside(new File(baseDirPath), dir)){
                    throw new IOException("Invalid PhotoId: " + row.PhotoId);
                }
                if(!dir.exists()){
                    dir.mkdirs();
                }

                // ファイル名称
                String fileName = row.AttachFilename; // 添付ファイル名

                // download
                File saveFile = new File(dirPath, fileName);
                // The same check applied to the file name: "../x.jpg" would land directly in
                // PHOTO/MAP, so it is rejected.
                if(!isInside(dir, saveFile)){
                    throw new IOException("Invalid AttachFilename: " + fileName);
                }
                // Opening the stream truncates any existing file at once, which is why a failed
                // download below deletes it rather than leaving a partial copy.
                FileOutputStream fos = new FileOutputStream(saveFile);
                InputStream is = null;
                // completed becomes true only after both streams close without error; the finally
                // block uses it to tell success from failure.
                boolean completed = false;
                try {
                    is = new URL(row.Url).openStream();
                    byte[] b = new byte[4096];
                    int r =0;
                    while((r = is.read(b)) != -1){
                        fos.write(b, 0, r);
                    }
                    is.close();
                    fos.close();
                    completed = true;
                } finally {
                    // On failure the streams are closed quietly and the partial file is deleted,
                    // while the original exception still propagates.
                    if(!completed){
                        if(is != null){
                            try { is.close(); } catch (IOException ignore) { }
                        }
                        try { fos.close(); } catch (IOException ignore) { }
                        saveFile.delete();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"message",ex);
            throw ex;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
     * keeps a sibling such as MAP2 from matching the prefix MAP, and makes a target equal to base
     * itself fail.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * MAX always yields exactly one row, and IFNULL turns "no matching rows" into an empty string,
     * so the loop reads a single value. A null photoId throws on trim.
     */
    public String getDownloadDate(Context context, String photoId) throws Exception {

        String ret = "";
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {

            // DB接続
            db = new ComSQLite(context).getReadableDatabase();

            // 実行SQL生成
            String sql =
                    "SELECT\n" +
                            "    IFNULL(MAX(DownloadDate),'') DownloadDate\n" + //ダウンロード日時
                            "FROM\n" +
                            "    T_PHOTO_ATTACH\n" +
                            "WHERE\n" +
                            "    PhotoId = ?\n" +
                            "AND RegistState != ?;";

            // SQL実行
            cursor = db.rawQuery(sql, new String[]{photoId.trim(), "3"});
            for (boolean flg = cursor.moveToFirst(); flg; flg = cursor.moveToNext()) {

                ret = cursor.getString(cursor.getColumnIndex("DownloadDate"));
            }

        } catch (Exception ex) {
            // Rethrown without logging, unlike the other methods here.
            throw ex;
        } finally {

            //カーソルクローズ
            if(cursor != null){
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
            //DB解放
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }

        return ret;
    }
}
