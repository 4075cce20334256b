/*
 * Fetches schedule item lines (management number, work type, item name, Mount and completion flag)
 * from a web service and replaces the matching rows of the local table T_SCHEDULE_ITEM. Execute
 * sends the HTTP GET and maps the JSON into Response, whose SCHEDULE_ITEM list feeds Insert.
 * Insert first deletes every stored row for each (BusinessDate, ScheduleNo) found in the list and
 * then inserts the new rows in one transaction, so either the whole replacement lands or none of
 * it does. Delete clears one schedule's rows on its own.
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

//==============================================================================
// スケジュール情報（集荷・配送）を取得するWebサービス連携クラス
//------------------------------------------------------------------------------

// ::::::::::::::::::::::::::::::::::
// ::::::::: Webサービス構造 :::::::
// ::::::::::::::::::::::::::::::::::
/*
    ’SCHEDULE_ITEM’: [

        {
            ’BusinessDate’:'2012/12/31’, - '【業務日付】'
            ’ScheduleNo’:'スケジュール番号’,   - 【スケジュール番号】
            ’ManagementNo’:'管理番号’, - 【管理番号】
            ’ItemName’:'品名’, - 【品名】
            ’Mount’:'数量’, - 【数量】
        }

        }
    ]

// ::::::::::::::::::::::::::::::::::
// ::::::::::::::::::::::::::::::::::
// ::::::::::::::::::::::::::::::::::
*/

//------------------------------------------------------------------------------

public class DownloadScheduleItem extends BaseWebService {

    //////////////////////////////////////////////////////////////////

    public static class ResponseData {
        /**
         * Every field is a string; Insert parses only ScheduleNo, to a long. WorkType and
         * CompletionFlag are not among the keys listed above, and an absent key leaves its field
         * null.
         */
        public String BusinessDate = null;
        public String ScheduleNo = null;
        public String ManagementNo = null;
        public String WorkType = null;
        public String ItemName = null;// 【品名】
        public String Mount = null;// 【数量】
        public String CompletionFlag = null;
    }
    public static class Response {
        /**
         * Execute returns ResultCode, ResultMessage and DownloadDate exactly as parsed, without
         * checking them.
         */
        public String ResultCode = null;
        public String ResultMessage = null;
        public String DownloadDate = null;
        /**
         * Named to match the JSON key SCHEDULE_ITEM, and null when the response has no such key.
         */
        public List<ResponseData> SCHEDULE_ITEM = null;
    }

    //====================================================================================================
    //====================================================================================================
    private static final String TAG = DownloadScheduleItem.class.getSimpleName();

    /**
     * Stores the base URL and key in fields inherited from BaseWebService; Execute appends the
     * page name directly to ApiUrl.
     */
    public DownloadScheduleItem(String iApiUrl,String iPlsKey) {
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
            final String LOG_TITLE = "WEBサービス ダウンロード（スケジュール情報（集荷・配送））";
            LOG.ProcessLog(TAG, LOG_TITLE, "", "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo + ", iDownloadDate=" + iDownloadDate);

            // HTTP GETメソッドでレスポンスを取得する
            String strResponse = _HttpGet(ApiUrl + "DownloadScheduleItem.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") + "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8") + "&iScheduleNo=" + URLEncoder.encode(iScheduleNo, "UTF-8") + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8"));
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
                    + "    T_SCHEDULE_ITEM\n"
                    + "WHERE\n"
                    + "    BusinessDate = ?\n"
                    + "AND ScheduleNo = ?;";
            // All deletes run before any insert, so an entry's new rows are never removed by a
            // later entry of the same schedule; repeated deletes for one schedule simply find
            // nothing.
            st_del = db.compileStatement(SQL_DEL);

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
                    + "    T_SCHEDULE_ITEM\n"
                    + "(\n"
                    + "\tBusinessDate\n"
                    + ",\tScheduleNo\n"
                    + ",\tManagementNo\n"
                    + ",\tWorkType\n"
                    + ",\tItemName\n"
                    + ",\tMount\n"
                    + ",\tCompletionFlag\n"
                    + ",\tRegistState\n"            // 状態ステータス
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
                    + ",   ?\n"
                    + ",   ?\n"
                    + ",   ?\n"
                    + ")";
            // INSERT OR REPLACE lets a later entry that conflicts with an earlier one's unique key
            // overwrite it within the same run.
            st_ins = db.compileStatement(SQL_INS);

            // 今回登録
            for (int i = 0; i < iList.size(); i++) {
                ResponseData Entry = iList.get(i);
                st_ins.bindString(1, Entry.BusinessDate);
                st_ins.bindLong(2, Long.parseLong(Entry.ScheduleNo));
                // ManagementNo is bound without parseNull, and bindString rejects null, so every
                // entry needs a ManagementNo.
                st_ins.bindString(3, Entry.ManagementNo);
                st_ins.bindString(4, parseNull(Entry.WorkType));
                st_ins.bindString(5, parseNull(Entry.ItemName));
                st_ins.bindString(6, parseNull(Entry.Mount));
                st_ins.bindString(7, parseNull(Entry.CompletionFlag));
                // New rows start with RegistState "0" and SendFlag "1".
                st_ins.bindString(8, "0");
                st_ins.bindString(9, "1");

                st_ins.executeInsert();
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

        // Removes all item rows of one schedule without a transaction, with both keys trimmed and
        // bound as text.
        SQLiteDatabase db = null;

        try {
            // DB接続

            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getWritableDatabase();

            // 登録済みデータ削除
            final String SQL_DEL = ""
                    + "DELETE FROM\n"
                    + "    T_SCHEDULE_ITEM\n"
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

}
