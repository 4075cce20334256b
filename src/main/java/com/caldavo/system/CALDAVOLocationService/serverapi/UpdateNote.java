/*
 * Uploads schedule entries to the server, and separately stores schedule rows from a reply into
 * the local database. Execute wraps the caller's list in a Request and posts it as JSON in the
 * multipart part iSCHEDULE to UpdateNote.aspx, with the key in the query string. It returns the
 * parsed Response, whose SCHEDULE list holds ResponseData rows, or null when no reply text came
 * back. Insert takes such a list and writes every row into T_SCHEDULE inside one transaction, so
 * either all rows are stored or none are. The constructor must fill the inherited ApiUrl and
 * PlsKey before Execute runs.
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

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * WEBサービス用クラス-UpdateNote、アップロード（スケジュール情報）
 *
 */
public class UpdateNote extends BaseWebService {
    private final static String TAG = UpdateNote.class.getSimpleName();

    public UpdateNote(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス アップロード（スケジュール情報）の実施
     * @param iRequestDataList 送信するスケジュール情報
     * @return WEBサービス結果
     */
    public Response Execute(List<UpdateNote.RequestData> iRequestDataList)
            throws Exception {
        try {
            // ログの書込み
            LOG.ProcessLog(
                    TAG,
                    "WEBサービス アップロード（スケジュール情報）",
                    "",
                    "PlsKey=" + PlsKey);

            // WEBサービスの実行
            String csHttpUrl = ApiUrl + "UpdateNote.aspx";
            csHttpUrl += "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
            Request request = new Request();
            request.SCHEDULE = iRequestDataList;
            Gson gson = new Gson();
            String sContent = gson.toJson(request);

            // ContentType
            ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);

            // MultipartEntityBuilderの構築
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The part is text/plain in UTF-8. Gson leaves out null fields, so an entry with only
            // BusinessDate and ScheduleNo set is sent as
            // {"SCHEDULE":[{"BusinessDate":"...","ScheduleNo":"5"}]}.
            builder.addPart("iSCHEDULE", new StringBody(sContent, contentType));

            // POST
            String sResult = _HttpPost(csHttpUrl, builder.build());

            // 結果がnullの場合はnullを返す
            if (sResult == null) {
                return null;
            }

            // JSON-文字列からResponseクラスへの変換
            return gson.fromJson(sResult, UpdateNote.Response.class);
        }
        catch (Exception ex) {
            // Rethrows unchanged; unlike some other senders, this one writes nothing to logcat.
            throw ex;
        }
    }

    /**
     * WEBサービス結果（スケジュール情報）の保存
     * @param iContext Context
     * @param iList Responseクラス内のSCHEDULEリスト
     * @throws Exception 例外発生時
     */
    public void Insert(Context iContext, List<UpdateNote.ResponseData> iList)
            throws Exception {

        SQLiteDatabase db_sq = null;
        SQLiteStatement stmt = null;

        try {

            // Opens a writable database for this call, which the finally block ends and closes.
            db_sq = (new ComSQLite(iContext)).getWritableDatabase();

            // All inserts below belong to this one transaction, so a failure on any row discards
            // the rows already inserted.
            db_sq.beginTransaction();

            // T_SCHEDULEの登録
            final StringBuilder sql = new StringBuilder();
            // INSERT OR REPLACE overwrites an existing row that conflicts on one of the table's
            // unique keys instead of failing, so storing the same schedule twice replaces it.
            sql.append("INSERT OR REPLACE INTO").append("\n");
            sql.append("    T_SCHEDULE").append("\n");
            sql.append("(").append("\n");
            sql.append("\t").append("BusinessDate").append("\n");
            sql.append(",").append("\t").append("ScheduleNo").append("\n");
            // Order is an SQL keyword, so the column name must be bracketed.
            sql.append(",").append("\t").append("[Order]").append("\n");
            sql.append(",").append("\t").append("CarName").append("\n");
            sql.append(",").append("\t").append("LocationId").append("\n");
            sql.append(",").append("\t").append("LocationName").append("\n");
            sql.append(",").append("\t").append("Note").append("\n");
            sql.append(",").append("\t").append("RegistState").append("\n");
            sql.append(",").append("\t").append("SendFlag").append("\n");
            sql.append(")").append("\n");
            sql.append("VALUES").append("\n");
            sql.append("(").append("\n");
            sql.append("    ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(",   ?").append("\n");
            sql.append(")");

            // The statement is compiled once and rebound for each row, so the loop does not parse
            // the SQL again.
            stmt = db_sq.compileStatement(sql.toString());
            // An empty list inserts nothing and still commits an empty transaction.
            for (int i = 0; i < iList.size(); i++) {
                ResponseData responseData = iList.get(i);
                stmt.bindString(1, responseData.BusinessDate);
                // ScheduleNo and Order must be numeric text. A value such as "A1" or null makes
                // Long.parseLong throw, which skips setTransactionSuccessful and rolls back every
                // row in this call.
                stmt.bindLong(2, Long.parseLong(responseData.ScheduleNo));
                stmt.bindLong(3, Long.parseLong(responseData.Order));
                // CarName and LocationId are trimmed before parseNull, so a null value in either
                // field throws NullPointerException and rolls back the whole batch.
                stmt.bindString(4, parseNull(responseData.CarName.trim()));
                stmt.bindString(5, parseNull(responseData.LocationId.trim()));
                stmt.bindString(6, parseNull(responseData.LocationName));
                stmt.bindString(7, ComOther.convRepstringToNewLine(responseData.Note));
                // RegistState from the reply is not used; every stored row gets RegistState "0"
                // and SendFlag "1".
                stmt.bindString(8, "0");
                stmt.bindString(9, "1");
                stmt.executeInsert();
            }

            // The transaction commits only if this line is reached; without it, endTransaction in
            // the finally block rolls back all rows.
            db_sq.setTransactionSuccessful();
        }
        catch(Exception ex) {
            throw ex;
        }
        finally {
            // The statement is closed before the transaction ends and the database closes.
            if (stmt != null) {
                stmt.close();
            }
            // endTransaction runs only when the database was opened. If getWritableDatabase fails,
            // db_sq stays null and this whole block is skipped.
            if (db_sq != null && db_sq.isOpen()) {
                db_sq.endTransaction();
                db_sq.close();
            }
        }
    }

    /**
     * WEBサービス用クラス-Responseクラス
     */
    static public class Response {
        public String ResultCode = null;
        public String ResultMessage = null;
        /**
         * The reply's schedule rows; Insert expects this list as its input.
         */
        public List<ResponseData> SCHEDULE = null;
    }

    /**
     * WEBサービス用クラス-Requestクラス
     */
    static public class Request {
        public List<RequestData> SCHEDULE = null;
    }
    /**
     * WEBサービス用クラス-RequestDataクラス
     */
    static public class RequestData {
        public String BusinessDate = null;
        public String ScheduleNo = null;
        public String Order = null;
        public String CarName = null;
        public String LocationId = null;
        public String LocationName = null;
        public String Note = null;
        public String RegistState = null;
    }
    /**
     * WEBサービス用クラス-ResponseDataクラス
     */
    static public class ResponseData {
        public String BusinessDate = null;
        public String ScheduleNo = null;
        public String Order = null;
        public String CarName = null;
        public String LocationId = null;
        public String LocationName = null;
        public String Note = null;
        public String RegistState = null;
    }
}
