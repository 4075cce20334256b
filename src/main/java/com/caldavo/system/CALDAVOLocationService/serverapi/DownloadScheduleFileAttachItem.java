/*
 * Fetches file-attachment metadata for schedules from a web service and replaces the matching rows
 * of the local table T_SCHEDULE_FILE_ATTACH. Execute sends the HTTP GET and maps the JSON into
 * Response, whose SCHEDULE_FILEATTACHITEM list feeds Insert. Insert first deletes every stored row
 * for each (BusinessDate, ScheduleNo) found in the list and then inserts the new rows, all in one
 * transaction, so the server's list replaces the local set for those schedules. A separate
 * FileDownload overload streams one URL into a file under a given directory, and Delete clears a
 * schedule's rows on its own.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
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

//==============================================================================
// スケジュール情報（添付ファイル）を取得するWebサービス連携クラス
//------------------------------------------------------------------------------

public class DownloadScheduleFileAttachItem extends BaseWebService {

    //////////////////////////////////////////////////////////////////

    public static class ResponseData {
        /**
         * Every field is a string, ScheduleNo included; Insert parses only ScheduleNo, to a long,
         * and stores the rest as text.
         */
        public String BusinessDate = null;          // 【業務日付】
        public String ScheduleNo = null;            // 【スケジュール番号】
        public String FileNo = null;
        public String FileTitle = null;
        public String FileSize = null;
        public String FileModifyDate = null;
        public String FileAttachname = null;
        public String FileTypeName = null;
        public String MimeType = null;
        public String SourceFolder = null;
        public String TargetFolder = null;
        public String Url = null;
    }
    public static class Response {
        public String ResultCode = null;
        public String ResultMessage = null;
        /**
         * Execute returns this and the result fields as parsed, without checking them.
         */
        public String DownloadDate = null;
        /**
         * Named to match the JSON key, and null when the response has no such key.
         */
        public List<ResponseData> SCHEDULE_FILEATTACHITEM = null;
    }

    //====================================================================================================
    //====================================================================================================
    private static final String TAG = DownloadScheduleFileAttachItem.class.getSimpleName();

    /**
     * Stores the base URL and key in fields inherited from BaseWebService; Execute appends the
     * page name directly to ApiUrl.
     */
    public DownloadScheduleFileAttachItem(String iApiUrl,String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    //////////////////////////////////////////////////////////////////
    // WEB実行
    //////////////////////////////////////////////////////////////////
    public Response Execute(String iBusinessDate, String iScheduleNo, String iDownloadDate) throws Exception {
        // The catch below rethrows unchanged, so request and Gson parsing errors reach the caller.
        Response Data = null;

        try {
            // ログ出力
            final String LOG_TITLE = "WEBサービス ダウンロード（スケジュール情報（添付ファイル））";
            LOG.ProcessLog(TAG, LOG_TITLE, "", "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo + ", iDownloadDate=" + iDownloadDate);

            // HTTP GETメソッドでレスポンスを取得する
            String strResponse = _HttpGet(ApiUrl + "DownloadScheduleFileAttachItem.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") + "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8") + "&iScheduleNo=" + URLEncoder.encode(iScheduleNo, "UTF-8") + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8"));
            // Each query value was URL-encoded as UTF-8; a null body from _HttpGet makes Execute
            // return null.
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

    public void Insert(Context iContext, List<ResponseData> iList) throws Exception {

        SQLiteDatabase db = null;
        SQLiteStatement st_del = null;
        SQLiteStatement st_ins = null;

        try {
            // DB接続

            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getWritableDatabase();

            // ----- トランザクション -----
            db.beginTransaction();

            // 既存データ削除
            final String SQL_DEL = ""
                    + "DELETE FROM\n"
                    + "    T_SCHEDULE_FILE_ATTACH\n"
                    + "WHERE\n"
                    + "    BusinessDate = ?\n"
                    + "AND ScheduleNo = ?;";
            // The deletes run first, inside the same transaction, one per entry; entries of the
            // same schedule just repeat a delete that finds nothing after the first, e.g. three
            // files of schedule 15 give one effective delete and two empty ones.
            st_del = db.compileStatement(SQL_DEL);

            LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）", "", "SQL_DEL=" + SQL_DEL);

            // 既存データ削除
            for (int i = 0; i < iList.size(); i++) {
                ResponseData Entry = iList.get(i);
                st_del.bindString(1, Entry.BusinessDate);
                // A non-numeric or null ScheduleNo throws NumberFormatException and rolls back
                // everything, deletes included.
                st_del.bindLong(2, Long.parseLong(Entry.ScheduleNo));

                st_del.execute();

            }

            // SQLステートメント取得（登録）
            final String SQL_INS = ""
                    + "INSERT OR REPLACE INTO\n"
                    + "    T_SCHEDULE_FILE_ATTACH\n"
                    + "(\n"
                    + "\tBusinessDate\n"
                    + ",\tScheduleNo\n"
                    + ",\tFileNo\n"
                    + ",\tFileTitle\n"
                    + ",\tFileSize\n"
                    + ",\tFileModifyDate\n"
                    + ",\tFileAttachname\n"
                    + ",\tFileTypeName\n"
                    + ",\tMimeType\n"
                    + ",\tSourceFolder\n"
                    + ",\tTargetFolder\n"
                    + ",\tUrl\n"
                    + ",\tRegistState\n"            // 状態ステータス
                    + ",\tSendFlag\n"               // 送信フラグ
                    + ",\tSort\n"                   // 表示順
                    + ")\n"
                    + "VALUES\n"
                    + "(\n"
                    + "    ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ")";
            st_ins = db.compileStatement(SQL_INS);

            LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）", "", "SQL_INS=" + SQL_INS);

            // Logs how many entries are about to be inserted.
            LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）", "", "MAX_COUNT=" + iList.size());

            // 今回登録
            for (int i = 0; i < iList.size(); i++) {
                ResponseData Entry = iList.get(i);
                st_ins.bindString(1, Entry.BusinessDate);
                st_ins.bindLong(2, Long.parseLong(Entry.ScheduleNo));
                // FileNo is bound without parseNull, and bindString rejects null, so every entry
                // needs a FileNo.
                st_ins.bindString(3, Entry.FileNo);
                st_ins.bindString(4, parseNull(Entry.FileTitle));
                st_ins.bindString(5, parseNull(Entry.FileSize));
                st_ins.bindString(6, parseNull(Entry.FileModifyDate));
                st_ins.bindString(7, parseNull(Entry.FileAttachname));
                st_ins.bindString(8, parseNull(Entry.FileTypeName));
                st_ins.bindString(9, parseNull(Entry.MimeType));
                st_ins.bindString(10, parseNull(Entry.SourceFolder));
                st_ins.bindString(11, parseNull(Entry.TargetFolder));
                st_ins.bindString(12, parseNull(Entry.Url));
                // New rows start with RegistState "0" and SendFlag "1".
                st_ins.bindString(13, "0");
                st_ins.bindString(14, "1");
                // Sort holds the entry's zero-based position in iList, so rows keep the server's
                // order, e.g. the third entry gets 2.
                st_ins.bindLong(15, i);

                st_ins.executeInsert();

                // Logs the index of each inserted entry, so the last logged value shows how far a
                // failed run got.
                LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）", "", "COUNTER=" + i);
            }

            // ----- コミット -----
            db.setTransactionSuccessful();

        } catch (Exception e) {

            throw e;

        } finally {

            if (st_del != null) {
                st_del.close();
            }
            if (st_ins != null) {
                st_ins.close();
            }
            // ----- トランザクション -----
            if (db != null && db.isOpen()) {
                // endTransaction commits only after setTransactionSuccessful; otherwise the
                // deletes and inserts roll back together and the old rows remain.
                db.endTransaction();
                db.close();
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    public void Delete(Context iContext, String iBusinessDate, String iScheduleNo) throws Exception {

        // Removes all file-attachment rows of one schedule without a transaction, with both keys
        // trimmed and bound as text.
        SQLiteDatabase db = null;

        try {
            // DB接続

            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getWritableDatabase();

            // 登録済みデータ削除
            final String SQL_DEL = ""
                    + "DELETE FROM\n"
                    + "    T_SCHEDULE_FILE_ATTACH\n"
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

	public void FileDownload(Context iContext, String iBusinessDate, String iScheduleNo , String iFileName) throws Exception {
        try {
            // パスを取得
            String targetPath = iContext.getPackageManager().getApplicationInfo(iContext.getPackageName(), 0).dataDir + "/PHOTO/SCH/" + iBusinessDate.replace("/","") + "/" + iScheduleNo;

        } catch (Exception e) {
            Log.e(TAG,"message",e);
            throw e;
        }
    }

    //////////////////////////////////////////////////////////////////

    public void FileDownload(String targetPath, String iFileName , String iUrl) throws Exception {
        try {
            // The file's canonical path must lie under the canonical targetPath plus a separator,
            // e.g. targetPath /d/15 with name ../16/a resolves to /d/16/a and throws IOException
            // before anything is written.
            File f = new File(targetPath,iFileName);
            String basePath = new File(targetPath).getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid attach file path: " + iFileName);
            }

            // ディレクトリがなければ作成
            File dir = new File(targetPath);
            // Missing directories are created only after the path check has passed.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Opening the output creates or truncates the file before the URL is contacted.
            FileOutputStream fileOutput = new FileOutputStream(f);
            InputStream inputStream = null;
            try {
                URL url = new URL(iUrl);
                inputStream = url.openStream();

                // Reads 4 KB chunks; each write copies exactly the bytes read, until read returns
                // -1 at end of stream.
                int bufferSize = 1024*4;
                byte[] buffer = new byte[bufferSize];

                int bufferLength = 0;

                //読み込み
                while((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } finally {
                //インプットストリームをクローズ
                if (inputStream != null) {
                    inputStream.close();
                }
                //アウトプットストリームをクローズ
                fileOutput.close();
            }
        } catch (Exception e) {
            // Logs the failure with its stack trace, then rethrows it unchanged.
            Log.e(TAG,"message",e);
            throw e;
        }
    }

}
