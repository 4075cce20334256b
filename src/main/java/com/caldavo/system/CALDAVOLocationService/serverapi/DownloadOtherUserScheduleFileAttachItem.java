/*
 * Fetches attachment details for another user's schedule from the server as JSON and stores them
 * in the local T_SCHEDULE_OTHER_USER_FILE_ATTACH table. It can also stream an attachment's content
 * from a URL to a file. Execute builds a GET request from the inherited ApiUrl and PlsKey set by
 * the constructor and maps the reply onto Response through Gson. Insert takes a list of
 * ResponseData, the element type of Response's item list, and replaces each listed schedule's rows
 * inside one transaction. Delete clears one schedule's rows on its own connection. The
 * three-argument FileDownload copies a URL's content into a named file in a folder.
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
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 他人スケジュール情報（添付ファイル）ダウンロードWEBサービス
 *
 */
public class DownloadOtherUserScheduleFileAttachItem extends BaseWebService {
    /**
     * ログ用TAG文字列
     */
    private static final String TAG = DownloadOtherUserScheduleFileAttachItem.class.getSimpleName();

    /**
     * イベントコンストラクタ
     *
     * @param iApiUrl  API接続先URL
     * @param iPlsKey  PLSキー
     */
    public DownloadOtherUserScheduleFileAttachItem(
        String  iApiUrl,
        String  iPlsKey
    ) {
        // Stores the endpoint base and the key in fields inherited from BaseWebService. Execute
        // appends the page name directly to ApiUrl with no separator, so the base must already end
        // with a path separator.
        this.ApiUrl = iApiUrl;
        this.PlsKey = iPlsKey;
    }

    /**
     * WEBサービス実行
     *
     * @param iBusinessDate  業務日付
     * @param iScheduleNo    スケジュールNo
     * @param iDownloadDate  取得日時範囲
     * @param iOtherUserId   ユーザID(他人)
     *
     * @return Response  レスポンスデータ
     */
    public Response Execute(String iBusinessDate, String iScheduleNo, String iDownloadDate, String iOtherUserId) throws Exception {
        try {
            // The log records the key, business date, schedule number and download range, but not
            // the other user's id. The request that follows URL-encodes every value as UTF-8 and
            // always sends iOtherUserMode=1. A null argument makes URLEncoder.encode throw
            // NullPointerException before the request is sent.
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（スケジュール情報（添付ファイル））",
                    "",
                    "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo + ", iDownloadDate=" + iDownloadDate);

            // HTTP通信にてレスポンスデータ取得
            String respons = _HttpGet(ApiUrl + "DownloadScheduleFileAttachItem.aspx" + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") + "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8") + "&iScheduleNo=" + URLEncoder.encode(iScheduleNo, "UTF-8") + "&iOtherUserId=" + URLEncoder.encode(iOtherUserId, "UTF-8") + "&iOtherUserMode=" + URLEncoder.encode("1", "UTF-8") + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8"));

            // 切断されてデータを受け取れなかった場合
            if (respons == null) {
                // A missing body yields a null Response rather than an exception, so callers must
                // check for null before reading ResultCode or the item list.
                return null;
            }

            // Jsonデータをオブジェクト変換する
            Gson gson = new Gson();
            // Gson fills Response fields by exact JSON key name, so the list must arrive under the
            // key SCHEDULE_FILEATTACHITEM. Any key absent from the JSON leaves its field null.
            return gson.fromJson(respons, Response.class);

        } catch (Exception ex) {
            // Rethrows unchanged, so the caller receives the original exception from the request,
            // the encoding or the JSON parsing.
            throw ex;
        }
    }

    /**
     * 他人作業情報テーブルに登録
     *
     * @param iContext                   コンテキスト
     * @param iResponse                  ダウンロードしたデータ
     */
    public void Insert(Context iContext, List<ResponseData> iResponse) throws Exception {
            // These are declared outside the try so the finally block can close whatever was
            // opened before a failure.
            SQLiteDatabase db = null;
            SQLiteStatement _statementDelete = null;
            SQLiteStatement _statement = null;

        try {
            // 他人作業情報テーブルへ登録
            db = new ComSQLite(iContext).getWritableDatabase();

            // トランザクションの開始
            db.beginTransaction();

            // 削除SQL
            String _SQLDelete
                    = "DELETE FROM"  + "\n"
                    + "    T_SCHEDULE_OTHER_USER_FILE_ATTACH"   + "\n"
                    + "WHERE"                                     + "\n"
                    + "    BusinessDate = ?"                      + "\n"
                    + "AND ScheduleNo = ?"                        + ";";

            // First pass: clear every (BusinessDate, ScheduleNo) pair found in the response before
            // any insert runs. Doing all deletes first matters. If a delete ran just before each
            // insert, a schedule's second attachment would delete the row just inserted for its
            // first. A repeated pair simply deletes nothing the second time.
            _statementDelete = db.compileStatement(_SQLDelete);

            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）",
                    "",
                    "SQL_DEL=" + _SQLDelete);

            // SQL実行
            for (int _i = 0; _i < iResponse.size(); _i++){
                // レスポンスデータの取得
                ResponseData _obj = iResponse.get(_i);

                // パラメータを設定
                _statementDelete.bindString(1, _obj.BusinessDate);
                // Long.parseLong throws NumberFormatException for a null, blank or non-numeric
                // ScheduleNo, which aborts the whole batch. The transaction is then ended without
                // being marked successful, so the deletes already run are rolled back.
                _statementDelete.bindLong(2, Long.parseLong(_obj.ScheduleNo));

                _statementDelete.execute();
            }

            // 登録SQL
            String _SQL
                    = "INSERT OR REPLACE INTO"              + "\n"
                    + "    T_SCHEDULE_OTHER_USER_FILE_ATTACH"   + "\n"
                    + "("                                   + "\n"
                    + "\tBusinessDate"                      + "\n"
                    + ",\tScheduleNo"                       + "\n"
                    + ",\tFileNo"                           + "\n"
                    + ",\tFileTitle"                        + "\n"
                    + ",\tFileSize"                         + "\n"
                    + ",\tFileModifyDate"                   + "\n"
                    + ",\tFileAttachname"                   + "\n"
                    + ",\tFileTypeName"                     + "\n"
                    + ",\tMimeType"                         + "\n"
                    + ",\tSourceFolder"                     + "\n"
                    + ",\tTargetFolder"                     + "\n"
                    + ",\tUrl"                              + "\n"
                    + ",\tRegistState"                      + "\n"
                    + ",\tSendFlag"                         + "\n"
                    + ",\tSort"                             + "\n"
                    + ")"                                   + "\n"
                    + "VALUES"                              + "\n"
                    + "("                                   + "\n"
                    + "    ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ",   ?"                               + "\n"
                    + ")";

            // Second pass: one compiled statement is re-bound and re-executed for each item.
            // INSERT OR REPLACE overwrites a row whose key collides with an existing one instead
            // of failing.
            _statement = db.compileStatement(_SQL);

            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）",
                    "",
                    "SQL_INS=" + _SQL);

            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）",
                    "",
                    "MAX_COUNT=" + iResponse.size());
            // SQL実行
            for (int _i = 0; _i < iResponse.size(); _i++){
                // レスポンスデータの取得
                ResponseData _obj = iResponse.get(_i);

                // パラメータを設定
                _statement.bindString(1, _obj.BusinessDate);
                // Android's bindString throws IllegalArgumentException on null. BusinessDate and
                // FileNo are bound without parseNull, so every item must carry them, unlike the
                // fields below.
                _statement.bindLong(2, Long.parseLong(_obj.ScheduleNo));
                _statement.bindString(3, _obj.FileNo);
                _statement.bindString(4, parseNull(_obj.FileTitle));
                _statement.bindString(5, parseNull(_obj.FileSize));
                _statement.bindString(6, parseNull(_obj.FileModifyDate));
                _statement.bindString(7, parseNull(_obj.FileAttachname));
                _statement.bindString(8, parseNull(_obj.FileTypeName));
                _statement.bindString(9, parseNull(_obj.MimeType));
                _statement.bindString(10, parseNull(_obj.SourceFolder));
                _statement.bindString(11, parseNull(_obj.TargetFolder));
                _statement.bindString(12, parseNull(_obj.Url));
                // Every downloaded row gets RegistState 0 and SendFlag 1, fixed values not taken
                // from the server.
                _statement.bindString(13, "0");
                _statement.bindString(14, "1");
                // Sort records the item's position in the response list: the first attachment gets
                // 0, the second 1, and so on. The stored order therefore follows the server's
                // order.
                _statement.bindLong(15, _i);

                _statement.executeInsert();

                // Logs the index of each inserted row. With an empty list neither loop runs, and
                // the transaction commits with no change.
                LOG.ProcessLog(TAG,
                        "WEBサービス ダウンロード（スケジュール情報（添付ファイル））Androidデータベースに登録（初回登録）",
                        "",
                        "COUNTER=" + _i);
            }
            // トランザクションの確定
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Because the transaction is marked successful only after both loops finish, an
            // exception at any item leaves nothing committed.
            throw e;
        } finally {
            // The statements are closed before the transaction is ended and the database is
            // closed.
            if ( _statementDelete != null ) {
                _statementDelete.close();
            }
            if ( _statement != null ) {
                _statement.close();
            }
            // endTransaction commits if setTransactionSuccessful ran and rolls back otherwise.
            // This block runs only when a database was opened, so a failure inside
            // getWritableDatabase skips it.
            if ( db != null && db.isOpen() ) {
                // トランザクションの解除
                db.endTransaction();

                db.close();
            }
        }
    }

    /**
     * 他人作業情報テーブル削除
     *
     * @param iContext                   コンテキスト
     */
    public void Delete(Context iContext, String businessDate, String scheduleNo) throws Exception {
        // Deletes one schedule's rows without an explicit transaction, binding the trimmed date
        // and schedule number as text. A null argument throws NullPointerException from trim
        // before the statement runs. The database is closed in finally whether or not the delete
        // succeeds.
        SQLiteDatabase db = null;

        try {
            // 他人作業情報テーブルへ接続
            db = new ComSQLite(iContext).getWritableDatabase();

            // 削除SQL
            String _SQLDelete
                    = "DELETE FROM"  + "\n"
                    + "    T_SCHEDULE_OTHER_USER_FILE_ATTACH"   + "\n"
                    + "WHERE"                                     + "\n"
                    + "    BusinessDate = ?"                      + "\n"
                    + "AND ScheduleNo = ?"                        + ";";

            // SQL実行
            db.execSQL(_SQLDelete, new String[]{
                    businessDate.trim(),
                    scheduleNo.trim(),
            });

        } catch (Exception e) {
            throw e;
        } finally {
            if ( db != null && db.isOpen() ) {
                db.close();
            }
        }
    }

    /**
     * 添付ファイルの保存先パスを求める
     *
     * @param iContext           コンテキスト
     * @param iBusinessDate      業務日付
     * @param iFileAttachname    添付ファイル名
     * @param iUrl               URL
     */
    public void FileDownload(Context iContext, String iBusinessDate, String iFileAttachname, String iUrl) throws Exception {
        try {
            // 内部ストレージの保存先パス
            String _privateDir = iContext.getPackageManager().getApplicationInfo(iContext.getPackageName(), 0).dataDir;
            String _folderPath = _privateDir + "/PHOTO/SCH/" + iBusinessDate.replace("/", "") + "/" + iFileAttachname;
        } catch (Exception e) {
            Log.e(TAG, "message", e);
            throw e;
        }
    }

    /**
     * 添付ファイルのダウンロード
     *
     * @param iTargetFolder      保存先フォルダ
     * @param iFileAttachname    添付ファイル名
     * @param iUrl               URL
     */
    public void FileDownload(String iTargetFolder, String iFileAttachname, String iUrl) throws Exception {
        // Copies the content at iUrl into iTargetFolder/iFileAttachname, creating the folder first
        // when it is missing. FileOutputStream truncates an existing file of that name, so a
        // repeat download overwrites it.
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            // フォルダ存在チェック
            String _folderPath = iTargetFolder;
            File _dir = new File(_folderPath);
            // フォルダが存在しない場合は作成
            if (!_dir.exists()) {
                _dir.mkdirs();
            }

            // 保存先フォルダパス
            String _folderPathAttach = iTargetFolder;

            // ファイルの書き込み準備
            File file = new File(_folderPathAttach, iFileAttachname);
            fos = new FileOutputStream(file);

            // URL接続
            URL _getURL = new URL(iUrl);

            // ファイル取得
            inputStream = _getURL.openStream();

            // Copies in 4096-byte chunks until read returns -1 at end of stream. Only bytesRead
            // bytes of each chunk are written, because a read may fill the buffer only partly.
            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            while((bytesRead = inputStream.read(buffer)) != -1){
                fos.write(buffer, 0, bytesRead);
            }

        } catch (Exception e) {
            // Logs the stack trace through android.util.Log, then rethrows so the caller still
            // sees the failure.
            Log.e(TAG, "message", e);
            throw e;
        } finally {
            // closeする
            try {
                // The nested try/finally makes sure the output file is closed even if closing the
                // network stream throws.
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Top-level reply shape that Execute parses. Each value is kept as the string the server sent,
     * and each field stays null when its key is missing.
     */
    public static class Response {
        /**
         * 終了ステータス：各終了ステータスを取得します。
         */
        public String ResultCode = null;

        /**
         * メッセージ：各メッセージを取得します。
         */
        public String ResultMessage = null;

        /**
         * Left null when the JSON has no DownloadDate key.
         */
        public String DownloadDate = null;

        /**
         * ダウンロードデータ取得： 取得されたスケジュール（添付ファイル）の情報を取得します。
         */
        public List<ResponseData> SCHEDULE_FILEATTACHITEM = null;
    }

    /**
     * One attachment row. Every field is read as a string; Insert converts ScheduleNo to a long
     * and passes the optional fields through parseNull.
     */
    public static class ResponseData {
        /**
         * 業務日付
         */
        public String BusinessDate = null;

        /**
         * スケジュールNo
         */
        public String ScheduleNo = null;

        /**
         * ファイルNo
         */
        public String FileNo = null;

        /**
         * ファイルタイトル
         */
        public String FileTitle = null;

        /**
         * ファイルサイズ
         */
        public String FileSize = null;

        /**
         * ファイル更新日時
         */
        public String FileModifyDate = null;

        /**
         * 添付ファイル名
         */
        public String FileAttachname = null;

        /**
         * ファイル種類
         */
        public String FileTypeName = null;

        /**
         * MIMEタイプ
         */
        public String MimeType = null;

        /**
         * Insert stores SourceFolder and TargetFolder as given into the table columns of the same
         * names.
         */
        public String SourceFolder = null;

        public String TargetFolder = null;

        /**
         * URL
         */
        public String Url = null;
    }
}
