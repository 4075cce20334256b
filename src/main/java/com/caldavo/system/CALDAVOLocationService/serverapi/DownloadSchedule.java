/*
 * Downloads schedule records from a web endpoint into the local SQLite table T_SCHEDULE, and
 * deletes local schedules together with their rows in T_SCHEDULE_ATTACH and T_SCHEDULE_ITEM and
 * their photo folders. Execute sends a GET query through the inherited _HttpGet and maps the JSON
 * with Gson; the caller passes the SCHEDULE list of the Response to Insert. The two Delete
 * overloads remove either one schedule or every schedule of a business date, running the same
 * three deletions plus a folder removal under dataDir/PHOTO/SCH. Each method opens its own
 * database connection through ComSQLite and closes it in a finally block.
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

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

/**
 *
 * 【メソッド】　　 DownloadSchedule
 *
 * 【機能概要】   スケジュール情報ダウンロード
 *
 */
public class DownloadSchedule extends BaseWebService {

    static private final String TAG = "DownloadSchedule";

    /**
     * スケジュール情報ダウンロードレスポンス
     */
    //============================================================================
    public static class Response {
        /**
         * Gson matches these field names exactly against the JSON keys; a key absent from the JSON
         * leaves its field null.
         */
        public String ResultCode = null;                // 結果コード
        public String ResultMessage = null;             // 結果メッセージ

        public String DownloadDate = null;              // ダウンロード日時
        public List<ResponseData> SCHEDULE = null;      // スケジュール情報
    }
    //============================================================================

    /**
     * スケジュール情報レスポンスデータ
     */
    //============================================================================
    public static class ResponseData {
        /**
         * Insert parses ScheduleNo, Order and AttachEntryAmount as longs and the four coordinate
         * strings as doubles; the remaining text fields pass through parseNull before binding.
         */
        public String BusinessDate = null;              // 業務日
        public String ScheduleNo = null;                // 連番
        public String Order = null;                     // 順番
        public String CarId = null;                     // 車両ID
        public String CarName = null;                   // 車両名
        public String CarNo = null;                     // ナンバー
        public String LocationId = null;                // 訪問先ID
        public String LocationName = null;              // 訪問先名
        public String TelNo = null;                     // 連絡先電話番号
        public String ResultStatusNo = null;            // 結果ステータスNo.
        public String DesignateTimeOfStart = null;      // 指定時間:開始
        public String DesignateTimeOfEnd = null;        // 指定時間:終了
        public String EstimatedTimeOfArrival = null;    // 到着時間:予定
        public String EstimatedTimeOfDeparture = null;  // 出発時間:予定
        public String ResultsTimeOfArrival = null;      // 到着時間:実績
        public String ResultsCommentOfArrival = null;   // 到着時コメント（実績）
        public String ResultsLatitudeOfArrival = null;  // 到着時の緯度（実績）
        public String ResultsLongitudeOfArrival = null; // 到着時の経度（実績）
        public String ResultsTimeOfDeparture = null;    // 出発時間:実績
        public String ResultsCommentOfDeparture = null; // 出発時のコメント（実績）
        public String ResultsLongitudeOfDeparture = null;// 出発時の経度（実績）
        public String ResultsLatitudeOfDeparture = null;// 出発時の緯度（実績）
        public String Note = null;                      // 備考
        public String AttachEntryAmount = null;         // 添付画像枚数
        public String ManageTerminalUpdateState = null; // 管理端末更新状態
        public String PaymentMethod = null;             // 支払い方法
        /**
         * A primitive double, so Gson reads the JSON number directly and an absent key leaves 0
         * rather than null.
         */
        public double SettlementAmount = 0;             // 決済金額
        public String RecoveryType = null;              // 回収タイプ
    }
    //============================================================================

    /**
     * コンストラクタ
     */
    public DownloadSchedule(String apiUrl, String plsKey ){
        // ApiUrl is joined directly to "DownloadSchedule.aspx", so it must end with a path
        // separator.
        this.ApiUrl = apiUrl;
        this.PlsKey = plsKey;
    }

    /**
     * Returns null when _HttpGet gives null, otherwise the parsed Response, whose ResultCode the
     * caller must check.
     */
    public Response Execute(String iBusinessDate, String iScheduleNo, String iDownloadDate) throws Exception {

        Response res = null;
        try {

            // WEBサービス ログ出力
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（スケジュール情報）", "", "PlsKey=" + this.PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo + ", iDownloadDate=" + iDownloadDate);

            //GO WEBサービス
            /////////////////////////////////////////////////////////////////////////////////////////
            String json = null;
            // Parameters are UTF-8 URL-encoded, so "/" in a business date is sent as "%2F"; a null
            // argument makes URLEncoder.encode throw.
            String url
                = this.ApiUrl
                + "DownloadSchedule.aspx?"
                + "iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8")
                + "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8")
                + "&iScheduleNo=" + URLEncoder.encode(iScheduleNo, "UTF-8")
                + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8");
            json = _HttpGet(url);
            /////////////////////////////////////////////////////////////////////////////////////////

            if (json == null) {
                res = null;
            } else {
                Gson gson = new Gson();
                res = gson.fromJson(json, Response.class);
            }

        } catch (Exception ex) {
            throw ex;
        }

        return res;
    }

    /**
     * Inserts every row inside one transaction, so an exception on any row, such as a non-numeric
     * ScheduleNo, rolls back the whole list. INSERT OR REPLACE lets a conflicting existing row be
     * overwritten instead of failing.
     */
    public void Insert(Context context, List<ResponseData> responseDataList) throws Exception {

        SQLiteStatement stmt = null;
        SQLiteDatabase db = null;
        try {

            db = new ComSQLite(context).getWritableDatabase();
            db.beginTransaction();

            // スケジュール情報 登録SQL生成
            stmt = db.compileStatement(

                    "INSERT OR REPLACE INTO\n" +
                    "    T_SCHEDULE\n" +
                    "(\n" +
                    "\tBusinessDate\n" +
                    ",\tScheduleNo\n" +
                    ",\t[Order]\n" +
                    ",\tCarId\n" +
                    ",\tCarName\n" +
                    ",\tCarNo\n" +
                    ",\tLocationId\n" +
                    ",\tLocationName\n" +
                    ",\tResultStatusNo\n" +
                    ",\tDesignateTimeOfStart\n" +
                    ",\tDesignateTimeOfEnd\n" +
                    ",\tEstimatedTimeOfArrival\n" +
                    ",\tEstimatedTimeOfDeparture\n" +
                    ",\tResultsTimeOfArrival\n" +
                    ",\tResultsCommentOfArrival\n" +
                    ",\tResultsLatitudeOfArrival\n" +
                    ",\tResultsLongitudeOfArrival\n" +
                    ",\tResultsTimeOfDeparture\n" +
                    ",\tResultsCommentOfDeparture\n" +
                    ",\tResultsLongitudeOfDeparture\n" +
                    ",\tResultsLatitudeOfDeparture\n" +
                    ",\tNote\n" +
                    ", AttachEntryAmount\n" +
                    ", ManageTerminalUpdateState\n" +
                    ", PaymentMethod\n" +
                    ", SettlementAmount\n" +
                    ", RecoveryType\n" +
                    ",\tRegistState\n" +
                    ",\tChangeOrderFlag\n" +
                    ",\tChangeInputFlag\n" +
                    ",\tChangePositionFlag\n" +
                    ",\tSendFlag\n" +
                    ")\n" +
                    "VALUES\n" +
                    "(\n" +
                    "    ?\n" + // BusinessDate
                    ",   ?\n" + // ScheduleNo
                    ",   ?\n" + // Order
                    ",   ?\n" + // CarId
                    ",   ?\n" + // CarName
                    ",   ?\n" + // CarNo
                    ",   ?\n" + // LocationId
                    ",   ?\n" + // LocationName
                    ",   ?\n" + // ResultStatusNo
                    ",   ?\n" + // DesignateTimeOfStart
                    ",   ?\n" + // DesignateTimeOfEnd
                    ",   ?\n" + // EstimatedTimeOfArrival
                    ",   ?\n" + // EstimatedTimeOfDeparture
                    ",   ?\n" + // ResultsTimeOfArrival
                    ",   ?\n" + // ResultsCommentOfArrival
                    ",   ?\n" + // ResultsLatitudeOfArrival
                    ",   ?\n" + // ResultsLongitudeOfArrival
                    ",   ?\n" + // ResultsTimeOfDeparture
                    ",   ?\n" + // ResultsCommentOfDeparture
                    ",   ?\n" + // ResultsLongitudeOfDeparture
                    ",   ?\n" + // ResultsLatitudeOfDeparture
                    ",   ?\n" + // Note
                    ",   ?\n" + //AttachEntryAmount
                    ",   ?\n" + //ManageTerminalUpdateState
                    ",   ?\n" + //PaymentMethod
                    ",   ?\n" + //SettlementAmount
                    ",   ?\n" + //RecoveryType
                    ",   ?\n" + // RegistState，0:保存済み、1:新規、2:更新、3:削除済み
                    ",   ?\n" + // ChangeOrderFlag，0:変更なし、1:変更あり
                    ",   ?\n" + // ChangeInputFlag，0:変更なし、1:変更あり
                    ",   ?\n" + // ChangePositionFlag，0:変更なし、1:変更あり
                    ",   ?\n" + // SendFlag，0:新規データ、1:送信済み
                    ")"
            );

            ResponseData row;
            for(int i=0; i<responseDataList.size(); i++){

                row = responseDataList.get(i);

                // Note alone goes through two conversions before binding, and the result is bound
                // at index 22 without parseNull.
                String noteNew = ComOther.convRepstringToNewLine(row.Note);
                noteNew = Conv.toSmallUrl(noteNew);

                // BusinessDate is bound untrimmed, and bindString throws IllegalArgumentException
                // if it is null.
                stmt.bindString(1, row.BusinessDate);
                // ScheduleNo and Order must be numeric strings: "12" binds 12, while null or " 12"
                // throws NumberFormatException and rolls back the transaction.
                stmt.bindLong(2, Long.parseLong(row.ScheduleNo));
                stmt.bindLong(3, Long.parseLong(row.Order));
                // CarId, CarName, CarNo and LocationId are trimmed when present; a null is passed
                // to parseNull as is.
                stmt.bindString(4, parseNull(row.CarId == null ? null : row.CarId.trim()));
                stmt.bindString(5, parseNull(row.CarName == null ? null : row.CarName.trim()));
                stmt.bindString(6, parseNull(row.CarNo == null ? null : row.CarNo.trim()));
                stmt.bindString(7, parseNull(row.LocationId == null ? null : row.LocationId.trim()));
                stmt.bindString(8, parseNull(row.LocationName));
                stmt.bindString(9, parseNull(row.ResultStatusNo));
                stmt.bindString(10, parseNull(row.DesignateTimeOfStart));
                stmt.bindString(11, parseNull(row.DesignateTimeOfEnd));
                stmt.bindString(12, parseNull(row.EstimatedTimeOfArrival));
                stmt.bindString(13, parseNull(row.EstimatedTimeOfDeparture));
                stmt.bindString(14, parseNull(row.ResultsTimeOfArrival));
                // Both result comments pass through parseNull first and then through the same
                // newline conversion that Note gets.
                stmt.bindString(15, ComOther.convRepstringToNewLine(parseNull(row.ResultsCommentOfArrival)));
                // A schedule with no arrival or departure yet may come without coordinates;
                // parseDouble stores those as 0, as the app does for a schedule it creates.
                stmt.bindDouble(16, parseDouble(row.ResultsLatitudeOfArrival));
                stmt.bindDouble(17, parseDouble(row.ResultsLongitudeOfArrival));
                stmt.bindString(18, parseNull(row.ResultsTimeOfDeparture));
                stmt.bindString(19, ComOther.convRepstringToNewLine(parseNull(row.ResultsCommentOfDeparture)));
                // Indexes 20 and 21 bind longitude then latitude, matching the column list, which
                // orders the departure pair the reverse of the arrival pair; keep these aligned
                // when editing either list.
                stmt.bindDouble(20, parseDouble(row.ResultsLongitudeOfDeparture));
                stmt.bindDouble(21, parseDouble(row.ResultsLatitudeOfDeparture));
                stmt.bindString(22, noteNew);
                // AttachEntryAmount must parse as a long, so "0" binds 0 and a missing value
                // throws.
                stmt.bindLong(23, Long.parseLong(row.AttachEntryAmount));
                stmt.bindString(24, parseNull(row.ManageTerminalUpdateState));
                stmt.bindString(25, parseNull(row.PaymentMethod));
                stmt.bindDouble(26, row.SettlementAmount);
                stmt.bindString(27, parseNull(row.RecoveryType));
                // Downloaded rows are stored as saved (RegistState 0), with the order, input and
                // position change flags unset (0) and SendFlag 1, meaning already sent.
                stmt.bindString(28, "0");
                stmt.bindString(29, "0");
                stmt.bindString(30, "0");
                stmt.bindString(31, "0");
                stmt.bindString(32, "1");
                stmt.executeInsert();
            }

            // Reached only after every row binds and inserts; endTransaction in finally commits
            // only then.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The statement closes first, and endTransaction runs only while the database is open,
            // so the commit or rollback happens before close.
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
     * The statements run without a transaction, each committing on its own, so an exception
     * partway through leaves the earlier deletions applied. The order is schedule row, attachment
     * rows, photo folder, then item rows.
     */
    public void Delete(Context context, String businessDate, String scheduleNo) throws Exception {

        SQLiteDatabase db = null;
        try {

            db = new ComSQLite(context).getWritableDatabase();
            // businessDate is trimmed for the SQL match but scheduleNo is not; a null businessDate
            // throws on trim.
            db.execSQL(
                "DELETE\n" +
                "FROM\n" +
                "    T_SCHEDULE\n" +
                "WHERE\n" +
                "    BusinessDate = ?\n" +
                "AND ScheduleNo = ?;"
                ,new String[]{businessDate.trim(), scheduleNo}
            );

            db.execSQL(
                "DELETE\n" +
                "FROM\n" +
                "    T_SCHEDULE_ATTACH\n" +
                "WHERE\n" +
                "    BusinessDate = ?\n" +
                "AND ScheduleNo = ?;"
                ,new String[]{businessDate.trim(), scheduleNo}
            );

            //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋
            // 【フォルダ削除】
            //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋
            // 保存先ディレクトリ
            String dirPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir + "/" + "PHOTO" + "/" + "SCH" + "/" +  businessDate.replaceAll("/", "") + "/" + scheduleNo;
            // The folder path drops every "/" from the date and does not trim it, so a
            // "yyyy/MM/dd" date with scheduleNo "5" maps to PHOTO/SCH/yyyyMMdd/5.
            File dir = new File(dirPath);
            // Only the files directly inside are removed, and File.delete fails on a non-empty
            // directory, so a subfolder inside keeps the folder in place.
            if(dir.exists()){
                File[] files = dir.listFiles();
                for(int i=0; i<files.length; i++){
                    files[i].delete();
                }
                dir.delete();
            }
            //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋
            //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋

            db.execSQL(
                "DELETE\n" +
                "FROM\n" +
                "    T_SCHEDULE_ITEM\n" +
                "WHERE\n" +
                "    BusinessDate = ?\n" +
                "AND ScheduleNo = ?;"
                ,new String[]{businessDate.trim(), scheduleNo}
            );

        } catch (Exception ex) {
            throw ex;
        } finally {
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }
    }

    /**
     * Reads every ScheduleNo for the trimmed date, ordered by [Order], and runs the same deletions
     * as the single-schedule overload for each one, on the same connection while the cursor is
     * open. A date with no schedules deletes nothing and returns normally.
     */
    public void Delete(Context context, String businessDate) throws Exception {

        String scheduleNo = ""; //連番
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {

            db = new ComSQLite(context).getWritableDatabase();

            //取得SQL生成
            String sql =
                "SELECT\n" +
                "    T_SCHEDULE.ScheduleNo\n" +
                "FROM\n" +
                "    T_SCHEDULE\n" +
                "WHERE\n" +
                "    T_SCHEDULE.BusinessDate = ?\n" + // 業務日付
                "ORDER BY\n" +
                "    T_SCHEDULE.[Order] ASC";

            //SQL実行
            cursor = db.rawQuery(sql, new String[]{businessDate.trim()});
            // Each pass reads one ScheduleNo as a string and uses it for three table deletes and
            // one folder removal.
            for(boolean flg = cursor.moveToFirst(); flg; flg = cursor.moveToNext() ) {

                scheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));

                db.execSQL(
                    "DELETE\n" +
                    "FROM\n" +
                    "    T_SCHEDULE\n" +
                    "WHERE\n" +
                    "    BusinessDate = ?\n" +
                    "AND ScheduleNo = ?;"
                    ,new String[]{businessDate.trim(), scheduleNo}
                );

                db.execSQL(
                    "DELETE\n" +
                    "FROM\n" +
                    "    T_SCHEDULE_ATTACH\n" +
                    "WHERE\n" +
                    "    BusinessDate = ?\n" +
                    "AND ScheduleNo = ?;"
                    ,new String[]{businessDate.trim(), scheduleNo}
                );

                //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋
                // 【フォルダ削除】
                //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋
                // 保存先ディレクトリ
                String dirPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir + "/" + "PHOTO" + "/" + "SCH" + "/" +  businessDate.replaceAll("/", "") + "/" + scheduleNo;
                // Built the same way as in the other overload: the slashes are stripped from the
                // untrimmed businessDate, then the current scheduleNo is appended.
                File dir = new File(dirPath);
                if(dir.exists()){
                    File[] files = dir.listFiles();
                    for(int i=0; i<files.length; i++){
                        files[i].delete();
                    }
                    dir.delete();
                }
                //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋
                //＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋＋

                db.execSQL(
                    "DELETE\n" +
                    "FROM\n" +
                    "    T_SCHEDULE_ITEM\n" +
                    "WHERE\n" +
                    "    BusinessDate = ?\n" +
                    "AND ScheduleNo = ?;"
                    ,new String[]{businessDate.trim(), scheduleNo}
                );

            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            //カーソルクローズ
            if(cursor != null){
                // The cursor is closed before the database that produced it.
                if(!cursor.isClosed()){cursor.close();}
            }
            //DB解放
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }
    }
}
