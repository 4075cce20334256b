/*
 * Fetches the pickup and delivery items of another user's schedule from the server as JSON and
 * stores them in the local T_SCHEDULE_OTHER_USER_ITEM table. Execute sends a GET request built
 * from the inherited ApiUrl and PlsKey and maps the reply onto Response with Gson. Insert takes a
 * list of ResponseData, the element type of SCHEDULE_ITEM, and replaces each listed schedule's
 * rows within one transaction. Delete removes a single schedule's rows on its own connection.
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
 * 他人スケジュール情報（集荷・配送）ダウンロードWEBサービス
 *
 */
public class DownloadOtherUserScheduleItem extends BaseWebService {
    /**
     * ログ用TAG文字列
     */
    private static final String TAG = DownloadOtherUserScheduleItem.class.getSimpleName();

    /**
     * イベントコンストラクタ
     *
     * @param iApiUrl  API接続先URL
     * @param iPlsKey  PLSキー
     */
    public DownloadOtherUserScheduleItem(
        String  iApiUrl,
        String  iPlsKey
    ) {
        // ApiUrl is joined to the page name with no separator, so it must already end with a path
        // separator.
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
            // The log leaves out the other user's id. The request that follows encodes each value
            // as UTF-8 and fixes iOtherUserMode to 1; a null argument makes URLEncoder.encode
            // throw NullPointerException.
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（スケジュール情報（集荷・配送））",
                    "",
                    "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo + ", iDownloadDate=" + iDownloadDate);

            // HTTP通信にてレスポンスデータ取得
            String respons = _HttpGet(ApiUrl + "DownloadScheduleItem.aspx" + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") + "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8") + "&iScheduleNo=" + URLEncoder.encode(iScheduleNo, "UTF-8") + "&iOtherUserId=" + URLEncoder.encode(iOtherUserId, "UTF-8") + "&iOtherUserMode=" + URLEncoder.encode("1", "UTF-8") + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8"));

            // 切断されてデータを受け取れなかった場合
            if (respons == null) {
                // A missing body gives a null Response instead of an exception, so callers must
                // null-check before reading fields.
                return null;
            }

            // Jsonデータをオブジェクト変換する
            Gson gson = new Gson();
            // Gson matches JSON keys to field names exactly, so the items must come under
            // SCHEDULE_ITEM. Any absent key leaves its field null.
            return gson.fromJson(respons, Response.class);
        } catch (Exception ex) {
            // Rethrows the original exception unchanged.
            throw ex;
        }
    }

    /**
     * 他人作業情報テーブルに登録
     *
     * @param iContext                   コンテキスト
     * @param iResponse 　　　　　　　　　ダウンロードしたデータ
     */
    public void Insert(Context iContext, List<ResponseData> iResponse) throws Exception {
        // These are declared before the try so finally can release whatever was opened before a
        // failure.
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
                    + "    T_SCHEDULE_OTHER_USER_ITEM"   + "\n"
                    + "WHERE"                            + "\n"
                    + "    BusinessDate = ?"             + "\n"
                    + "AND ScheduleNo = ?"               + ";";

            // All deletes run before any insert. Deleting per item during the insert loop would
            // remove the rows just inserted for an earlier item of the same schedule. A duplicate
            // pair in the list only repeats a no-op delete.
            _statementDelete = db.compileStatement(_SQLDelete);

            // SQL実行
            for (int _i = 0; _i < iResponse.size(); _i++){
                // レスポンスデータの取得
                ResponseData _obj = iResponse.get(_i);

                // パラメータを設定
                _statementDelete.bindString(1, _obj.BusinessDate);
                // A null or non-numeric ScheduleNo throws NumberFormatException. The transaction
                // is then ended without success, which rolls back every delete already run.
                _statementDelete.bindLong(2, Long.parseLong(_obj.ScheduleNo));

                _statementDelete.execute();
            }

            // 登録SQL
            String _SQL
                    = "INSERT OR REPLACE INTO" + "\n"
                    + "    T_SCHEDULE_OTHER_USER_ITEM"   + "\n"
                    + "("                                   + "\n"
                    + "\tBusinessDate"                      + "\n"
                    + ",\tScheduleNo"                       + "\n"
                    + ",\tManagementNo"                     + "\n"
                    + ",\tWorkType"                         + "\n"
                    + ",\tItemName"                         + "\n"
                    + ",\tMount"                            + "\n"
                    + ",\tCompletionFlag"                   + "\n"
                    + ",\tRegistState"                      + "\n"
                    + ",\tSendFlag"                         + "\n"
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
                    + ")";

            // One compiled statement is re-bound per item. INSERT OR REPLACE swaps out a row whose
            // key matches an existing one instead of failing.
            _statement = db.compileStatement(_SQL);

            // SQL実行
            for (int _i = 0; _i < iResponse.size(); _i++){
                // レスポンスデータの取得
                ResponseData _obj = iResponse.get(_i);

                // パラメータを設定
                _statement.bindString(1, _obj.BusinessDate);
                _statement.bindLong(2, Long.parseLong(_obj.ScheduleNo));
                // bindString throws IllegalArgumentException on null. BusinessDate and
                // ManagementNo are bound directly, without parseNull, so every item must carry
                // them.
                _statement.bindString(3, _obj.ManagementNo);
                _statement.bindString(4, parseNull(_obj.WorkType));
                _statement.bindString(5, parseNull(_obj.ItemName));
                _statement.bindString(6, parseNull(_obj.Mount));
                _statement.bindString(7, parseNull(_obj.CompletionFlag));
                // RegistState 0 and SendFlag 1 are fixed for every downloaded row, not taken from
                // the server.
                _statement.bindString(8, "0");
                _statement.bindString(9, "1");

                _statement.executeInsert();
            }
            // トランザクションの確定
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Success is marked only after both loops complete, so an exception on any item
            // commits nothing.
            throw e;
        } finally {
            if ( _statementDelete != null ) {
                _statementDelete.close();
            }
            if ( _statement != null ) {
                _statement.close();
            }
            // endTransaction commits only if setTransactionSuccessful ran and otherwise rolls
            // back. The null check skips it when opening the database failed.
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
        // Deletes one schedule's rows with no explicit transaction, passing the trimmed date and
        // schedule number as text. A null argument fails in trim before the SQL runs, and finally
        // still closes the database.
        SQLiteDatabase db = null;

        try {
            // 他人作業情報テーブルへ接続
            db = new ComSQLite(iContext).getWritableDatabase();

            // 削除SQL
            String _SQLDelete
                    = "DELETE FROM"  + "\n"
                    + "    T_SCHEDULE_OTHER_USER_ITEM"   + "\n"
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
     * Reply shape parsed by Execute. Status, message and date are kept as the strings sent, and
     * the item list is null when its key is absent.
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

        public String DownloadDate = null;

        /**
         * ダウンロードデータ取得： 取得されたスケジュール（集荷・配送）の情報を取得します。
         */
        public List<ResponseData> SCHEDULE_ITEM = null;
    }

    /**
     * One pickup or delivery row. Every field arrives as a string; Insert converts only
     * ScheduleNo, to a long.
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
         * 管理No
         */
        public String ManagementNo = null;

        /**
         * 作業種別
         */
        public String WorkType = null;

        /**
         * 品名
         */
        public String ItemName = null;

        /**
         * 数量
         */
        public String Mount = null;

        /**
         * 完了フラグ
         */
        public String CompletionFlag = null;
    }
}
