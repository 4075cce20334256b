/*
 * Downloads image-attachment records for a schedule from a web service, stores them in the local
 * SQLite table T_SCHEDULE_ATTACH, and fetches each image file into the app's private data
 * directory. Execute sends the HTTP GET and maps the JSON into Response, whose SCHEDULE_ATTACH
 * list is what Insert and FileDownload take. Insert also recounts T_SCHEDULE.AttachEntryAmount
 * from the attachment table inside the same transaction. getDownloadDate reads back the newest
 * stored DownloadDate for a schedule, and Delete clears a schedule's rows. Each database method
 * opens and closes its own connection through ComSQLite.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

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

//==============================================================================
// スケジュール情報（添付画像）を取得するWebサービス連携クラス
//------------------------------------------------------------------------------

// ::::::::::::::::::::::::::::::::::
// ::::::::: Webサービス構造 :::::::
// ::::::::::::::::::::::::::::::::::
/*
    ’SCHEDULE_ATTACH’: [

        {
            ’BusinessDate’:'2012/12/31’, - '【業務日付】'
            ’ScheduleNo’:'スケジュール番号’,   - 【スケジュール番号】
            ’ImageNo’:'画像番号’, - 【画像番号】
            ’ImageTitle’:'画像タイトル’, - 【画像タイトル】
            ’PhotographyDatetime’:'2012/12/31 10:00:00', - 【撮影日時】
            ’AttachFilename’:'画像ファイル名’, - 【添付ファイル名】
            ’Url’:'URL文字列’ - 【URL】
        }

        }
    ]

// ::::::::::::::::::::::::::::::::::
// ::::::::::::::::::::::::::::::::::
// ::::::::::::::::::::::::::::::::::
*/

//------------------------------------------------------------------------------

public class DownloadScheduleAttach extends BaseWebService {

    //////////////////////////////////////////////////////////////////

    public static class ResponseData {
        /**
         * Gson fills these fields by matching JSON keys to field names exactly, so renaming a
         * field silently drops that value from the parsed data.
         */
        public String BusinessDate;         // 【業務日付】
        public String ScheduleNo;           // 【スケジュール番号】
        /**
         * Being an int, ImageNo becomes 0 when the key is absent, and Insert binds it as a long in
         * the third column.
         */
        public int ImageNo;                 // 【画像No】
        public String ImageTitle;           // 【画像タイトル】
        public String PhotographyDatetime;    // 【撮影日時】
        public String AttachFilename;      // 【添付画像名】
        public String Url;
        /**
         * DownloadDate is not among the keys listed above; when the JSON omits it the value stays
         * null and Insert passes it through parseNull before storing it.
         */
        public String DownloadDate = null;
    }
    public static class Response {
        /**
         * Execute does not inspect ResultCode or ResultMessage; it returns them exactly as parsed.
         */
        public String ResultCode = null;
        public String ResultMessage = null;
        public String DownloadDate = null;
        /**
         * Named to match the JSON key SCHEDULE_ATTACH, and null when the response has no such key.
         */
        public List<ResponseData> SCHEDULE_ATTACH = null;
    }

    //====================================================================================================
    //====================================================================================================
    private static final String TAG = DownloadScheduleAttach.class.getSimpleName();

    /**
     * Stores the base URL and key in fields inherited from BaseWebService; Execute appends the
     * page name directly to ApiUrl, so ApiUrl must already end where a page name can follow, such
     * as with a trailing slash.
     */
    public DownloadScheduleAttach(String iApiUrl,String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    //////////////////////////////////////////////////////////////////
    // WEB実行
    //////////////////////////////////////////////////////////////////
    public Response Execute(String iBusinessDate, String iScheduleNo, String iDownloadDate) throws Exception {
        // The catch below rethrows unchanged, so any exception from the request or from Gson
        // parsing reaches the caller.
        Response Data = null;

        try {
            // ログ出力
            final String LOG_TITLE = "WEBサービス ダウンロード（スケジュール情報（添付画像））";
            LOG.ProcessLog(TAG, LOG_TITLE, "", "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo + ", iDownloadDate=" + iDownloadDate);

            // HTTP GETメソッドでレスポンスを取得する
            String strResponse = _HttpGet(ApiUrl + "DownloadScheduleAttach.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") + "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8") + "&iScheduleNo=" + URLEncoder.encode(iScheduleNo, "UTF-8") + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8"));
            // The request just sent URL-encodes every value as UTF-8, so a date such as 2012/12/31
            // goes out as 2012%2F12%2F31; a null body ends the call with a null result.
            if (strResponse == null) {
                return Data;
            }

            // JSONデータをオブジェクトに変換する
            Data = new Gson().fromJson(strResponse, Response.class);
        } catch (Exception e) {
            throw e;
        }

        return Data;
    }

    //////////////////////////////////////////////////////////////////

    public void Insert(Context iContext, String iBusinessDate, String iScheduleNo, List<ResponseData> iList) throws Exception {

        // Every entry is written with INSERT OR REPLACE inside one transaction, so an entry that
        // conflicts with a stored row's unique key replaces it, while stored rows not in iList are
        // left in place.
        SQLiteDatabase db = null;
        SQLiteStatement st_ins = null;

        try {
            // DB接続

            ComSQLite sqlite = new ComSQLite(iContext);
            // If opening fails, db stays null, so the finally block neither ends a transaction nor
            // closes anything.
            db = sqlite.getWritableDatabase();

            // ----- トランザクション -----
            db.beginTransaction();

            // SQLステートメント取得（登録）
            final String SQL_INS = ""
                    + "INSERT OR REPLACE INTO\n"
                    + "    T_SCHEDULE_ATTACH\n"
                    + "(\n"
                    + "\tBusinessDate\n"
                    + ",\tScheduleNo\n"
                    + ",\tImageNo\n"
                    + ",\tImageTitle\n"
                    + ",\tPhotographyDatetime\n"
                    + ",\tAttachFilename\n"
                    + ",\tDownloadDate\n"
                    + ",\tRegistState\n"           // 状態ステータス
                    + ",\tSendFlag\n"               // 送信フラグ
                    + ")\n"
                    + "VALUES\n"
                    + "(\n"
                    + "    ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",\t  ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ")";
            // Compiled once and rebound for each entry; each bind overwrites the previous entry's
            // value at the same index.
            st_ins = db.compileStatement(SQL_INS);

            // 今回登録
            for (int i = 0; i < iList.size(); i++) {
                ResponseData Entry = iList.get(i);
                // bindString rejects null, so every entry needs a BusinessDate; it is bound as
                // received, without trimming.
                st_ins.bindString(1, Entry.BusinessDate);
                // ScheduleNo is parsed to a long, e.g. "15" becomes 15; a non-numeric or null
                // value throws NumberFormatException, and the whole transaction is then rolled
                // back.
                st_ins.bindLong(2, Long.parseLong(Entry.ScheduleNo));
                st_ins.bindLong(3, Entry.ImageNo);
                // A null ImageTitle is stored as an empty title.
                st_ins.bindString(4, parseNull(Entry.ImageTitle).trim());
                st_ins.bindString(5, parseNull(Entry.PhotographyDatetime));
                st_ins.bindString(6, parseNull(Entry.AttachFilename));
                st_ins.bindString(7, parseNull(Entry.DownloadDate));
                // Each downloaded row starts with RegistState "0" and SendFlag "1";
                // getDownloadDate ignores rows whose RegistState is "3".
                st_ins.bindString(8, "0");
                st_ins.bindString(9, "1");

                st_ins.executeInsert();
            }

            // ----- T_SCHEDULE -----
            // 添付画像件数を更新
            String SQL_UPD = ""
                    + "UPDATE T_SCHEDULE\n"
                    + "SET AttachEntryAmount = (\n"
                    + "    SELECT\n"
                    + "    \t  COUNT(*)\n"
                    + "    FROM\n"
                    + "    \t  T_SCHEDULE_ATTACH\n"
                    + "    WHERE\n"
                    + "    \t  T_SCHEDULE_ATTACH.BusinessDate = T_SCHEDULE.BusinessDate\n"
                    + "    AND T_SCHEDULE_ATTACH.ScheduleNo   = T_SCHEDULE.ScheduleNo\n"
                    + ")\n"
                    + "WHERE\n"
                    + "    T_SCHEDULE.BusinessDate = ?";
            // With a schedule number only that schedule's AttachEntryAmount is recounted; with
            // null or empty, every schedule on iBusinessDate is recounted, e.g. "" with 2012/12/31
            // updates all T_SCHEDULE rows of that date. The count includes attachment rows of any
            // RegistState.
            if (iScheduleNo != null && iScheduleNo.length() > 0) {
                SQL_UPD += "\n" + "AND T_SCHEDULE.ScheduleNo   = ?";
                // iScheduleNo is trimmed before parsing, while iBusinessDate is bound untrimmed
                // and so must match the stored text exactly.
                db.execSQL(SQL_UPD, new Object[]{iBusinessDate, Long.parseLong(iScheduleNo.trim())});
            } else {
                db.execSQL(SQL_UPD, new Object[]{iBusinessDate});
            }

            // ----- コミット -----
            db.setTransactionSuccessful();

        } catch (Exception e) {

            throw e;

        } finally {

            // The statement is closed before the transaction ends and the connection closes.
            if (st_ins != null) {
                st_ins.close();
            }

            // ----- トランザクション -----
            if (db != null && db.isOpen()) {
                // endTransaction commits only if setTransactionSuccessful was reached; any
                // exception above skips that call, so the inserts and the count update roll back
                // together.
                db.endTransaction();
                db.close();
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    public void Delete(Context iContext, String iBusinessDate, String iScheduleNo) throws Exception {

        // Removes all attachment rows of one schedule without a transaction, with both keys
        // trimmed and bound as text; it leaves T_SCHEDULE.AttachEntryAmount and the image files
        // untouched.
        SQLiteDatabase db = null;

        try {
            // DB接続

            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getWritableDatabase();

            // 登録済みデータ削除
            final String SQL_DEL = ""
                    + "DELETE FROM\n"
                    + "    T_SCHEDULE_ATTACH\n"
                    + "WHERE\n"
                    + "    BusinessDate = ?\n"
                    + "AND ScheduleNo = ?;";
            db.execSQL(SQL_DEL, new String[]{
                    iBusinessDate.trim()
                    , iScheduleNo.trim()
            });
        } catch (Exception e) {

            throw e;

        } finally {

            if (db != null && db.isOpen()) {
                db.close();
            }

        }
    }

    //////////////////////////////////////////////////////////////////

    public void FileDownload(Context iContext, List<ResponseData> iList) throws Exception {
        try {

            // Entries are downloaded in list order and the loop stops at the first failure; files
            // already written stay on disk.
            for (ResponseData ImageData: iList) {

                // パスを取得
                String basePath = iContext.getPackageManager().getApplicationInfo(iContext.getPackageName(), 0).dataDir + "/PHOTO/SCH";
                // For example, BusinessDate 2012/12/31 and ScheduleNo 15 give
                // <dataDir>/PHOTO/SCH/20121231/15, and the file inside it takes the name
                // AttachFilename.
                String targetPath = basePath + "/" + ImageData.BusinessDate.replace("/","") + "/" + ImageData.ScheduleNo;

                String fileName = ImageData.AttachFilename;
                String filePath = targetPath;

                File f = new File(filePath,fileName);
                // The check runs before any directory is made, so a name such as ../../x that
                // resolves outside PHOTO/SCH throws IOException and nothing is created.
                if (!isInside(new File(basePath), f)) {
                    throw new IOException("Invalid attach file path: " + fileName);
                }

                // ディレクトリがなければ作成
                File dir = new File(targetPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Opening the output creates or truncates the file before the URL is contacted.
                FileOutputStream fileOutput = new FileOutputStream(f);
                InputStream inputStream = null;

                try {
                    URL url = new URL(ImageData.Url);
                    inputStream = url.openStream();

                    // Reads 4 KB chunks; each write copies only the bytes the last read returned,
                    // until read gives -1 at end of stream.
                    int bufferSize = 1024*4;
                    byte[] buffer = new byte[bufferSize];

                    int bufferLength = 0;

                    //読み込み
                    while((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                } finally {
                    // The nested finally closes fileOutput even when closing inputStream throws.
                    try {
                        //インプットストリームをクローズ
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } finally {
                        //アウトプットストリームをクローズ
                        fileOutput.close();
                    }
                }
            }

        } catch (Exception e) {

            throw e;

        }
    }

    /**
     * Canonical paths resolve . and .. segments; appending the separator keeps a sibling such as
     * /data/PHOTO/SCH2/a from passing as inside /data/PHOTO/SCH, and the base directory itself
     * also fails because its canonical path lacks the trailing separator.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    // 添付ダウンロード日付
    public String getDownloadDate(Context iContext, String iBusinessDate, String iScheduleNo) throws Exception {

        SQLiteDatabase db = null;
        Cursor cur = null;
        // Returned as the empty string when no row matches: MAX over no rows is NULL, and IFNULL
        // turns it into ''.
        String Ret = "";
        try {
            // DB接続

            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getReadableDatabase();

            // 最新のダウンロード日付取得
            final String SQL = ""
                    + "SELECT\n"
                    + "    IFNULL(MAX(DownloadDate),'') DownloadDate\n"
                    + "FROM\n"
                    + "    T_SCHEDULE_ATTACH\n"
                    + "WHERE\n"
                    + "    BusinessDate = ?\n"
                    + "AND ScheduleNo = ?\n"
                    + "AND RegistState != ?;";
            // Both keys are trimmed and bound as text, and rows with RegistState "3" are left out
            // of the maximum.
            cur = db.rawQuery(SQL, new String[]{
                    iBusinessDate.trim()
                    , iScheduleNo.trim()
                    , "3"
            });
            // The aggregate query always yields exactly one row, so the loop runs once and Ret
            // takes that row's value.
            boolean isEof = cur.moveToFirst();
            while (isEof) {
                Ret = cur.getString(cur.getColumnIndex("DownloadDate"));
                isEof = cur.moveToNext();
            }

        } catch(Exception e) {

            throw e;

        } finally {

            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }

        }

        return Ret;
    }

}
