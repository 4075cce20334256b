/*
 * Keeps the local M_LOCATION SQLite table in step with a location web service. Execute posts a
 * list of RequestData as JSON in one multipart field to SendLocation.aspx and parses the reply
 * into a Response, whose ResponseData rows Insert then writes into M_LOCATION. SelectUnSent picks
 * the rows to send, and UpdateLocation and UpdateParking change coordinates, reset SendFlag to "0"
 * and advance RegistState through a small state table. UpdateSent marks rows as sent, so the flags
 * written by the update methods and read by SelectUnSent drive the send cycle. Each database
 * method opens and closes its own database through ComSQLite, so the methods have no shared state
 * beyond ApiUrl and PlsKey.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
  * 送信地点情報
  * <pre>
  * 送信地点情報を処理するWEBサービス。
  * 送信地点情報を送信する。
  * 送信地点情報を受信して、ローカルDBを更新する。
  * </pre>
  */
public class SendLocation extends BaseWebService {

    /**
     * Tag for both the process log and the Android error log in Execute.
     */
    private static final String TAG = SendLocation.class.getSimpleName();

    /**
     * <pre>コンストラクタ</pre>
     */
    public SendLocation(String iApiUrl, String iPlsKey) {
        // ApiUrl and PlsKey are inherited fields; Execute reads both, so they must be set before
        // any call.
        super();
        // Execute appends "SendLocation.aspx" directly, so the base URL must already end with its
        // path separator.
        this.ApiUrl = iApiUrl;
        this.PlsKey = iPlsKey;
    }

    /**
     * <pre>WEBサービス実行</pre>
     * @param iLocationList 送信情報
     * @return Response レスポンス
     */
    public Response Execute(List<RequestData> iLocationList) throws Exception {

        // PlsKey is URL-encoded as UTF-8 into the query string, so characters such as spaces or
        // ampersands cannot break the iPlsKey parameter.
        try {

            // ログ出力
            LOG.ProcessLog(TAG, "WEBサービス 地点情報送信", "", "PlsKey=" + this.PlsKey);

            /* URL作成 */
            String _RequestUrl = this.ApiUrl + "SendLocation.aspx" + "?"
                                + "iPlsKey" + "=" + URLEncoder.encode(this.PlsKey, "UTF-8");

            /* リクエスト作成 */
            Request _Request = new Request();
            // Wrapping the list in Request makes Gson emit an object with a JsonLocationList key
            // rather than a bare JSON array.
            _Request.JsonLocationList = iLocationList;

            // クエリ文字列を構築
            String _SrlLocation = new Gson().toJson(_Request);
            // An explicit UTF-8 charset keeps non-ASCII names and kana intact inside the text
            // part.
            ContentType _ContentType = ContentType.create("text/plain", Consts.UTF_8);

            MultipartEntityBuilder _BodyBuilder = MultipartEntityBuilder.create();
            // The whole serialized request travels as the single form field iLOCATION_LIST.
            _BodyBuilder.addPart("iLOCATION_LIST", new StringBody(_SrlLocation, _ContentType));

            /* API実行 */
            // レスポンス変換
            String _JsonResult = _HttpPost(_RequestUrl, _BodyBuilder.build());
            // When the post yields null, the method returns null without parsing, so callers must
            // handle a null Response.
            if (_JsonResult == null) {
                return null;
            }

            // Gson matches the JSON keys ResultCode, ResultMessage and LOCATION to Response fields
            // by name; keys missing from the reply leave those fields null.
            return new Gson().fromJson(_JsonResult, Response.class);

        }
        catch (Exception e) {
            // The exception is logged with its stack trace and then rethrown unchanged, so the
            // caller still sees the failure.
            Log.e(TAG, "message", e);
            throw e;
        }
    }

    /**
     * <pre>レスポンス後DB登録</pre>
     */
    public void Insert(Context iContext,
                    List<SendLocation.ResponseData> iResponseDataList)
                    throws Exception {

        // Both handles are declared outside the try so the finally block can release whatever was
        // opened before a failure.
        SQLiteDatabase _DataBase = null;
        SQLiteStatement _Statement = null;

        try {

            /* DB実行準備 */
            ComSQLite _ComSQLite = new ComSQLite(iContext);
            _DataBase = _ComSQLite.getWritableDatabase();
            // All inserts share one transaction: if any row throws, setTransactionSuccessful is
            // never reached and endTransaction in finally rolls every row back.
            _DataBase.beginTransaction();

            /* バインドステートメントを生成 */
            String _Sql = "INSERT INTO\n" +
                          "    " + "M_LOCATION" + "\n" +
                          "(\n" +
                          "     " + "LocationIdType" + "\n" +
                          ",    " + "LocationId" + "\n" +
                          ",    " + "LocationType" + "\n" +
                          ",    " + "LocationName" + "\n" +
                          ",    " + "LocationKana" + "\n" +
                          ",    " + "ZipCode" + "\n" +
                          ",    " + "Address1" + "\n" +
                          ",    " + "Address2" + "\n" +
                          ",    " + "TelNo" + "\n" +
                          ",    " + "MailAddress" + "\n" +
                          ",    " + "UserName" + "\n" +
                          ",    " + "Note" + "\n" +
                          ",    " + "Latitude" + "\n" +
                          ",    " + "Longitude" + "\n" +
                          ",    " + "ParkLatitude" + "\n" +
                          ",    " + "ParkLongitude" + "\n" +
                          ",    " + "RegistState" + "\n" +
                          ",    " + "SendFlag" + "\n" +
                          ")\n" +
                          "VALUES\n" +
                          "(\n" +
                          "    ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ",   ?\n" +
                          ")";
            // The statement is compiled once and reused for every row; each pass rebinds all 18
            // placeholders, so no value carries over from the previous row.
            _Statement = _DataBase.compileStatement(_Sql);

            /* DB更新実行 */
            for (int i = 0; i < iResponseDataList.size(); i++) {
                // An empty list inserts nothing, and the empty transaction still commits.
                SendLocation.ResponseData _ResponseData = iResponseDataList.get(i);

                // _N is the 1-based placeholder index, so the bind order below must match the
                // column order in the INSERT exactly.
                int _N = 1;

                _Statement.bindString(_N++, parseNull(_ResponseData.LocationIdType));
                _Statement.bindString(_N++, parseNull(_ResponseData.LocationId));
                _Statement.bindString(_N++, parseNull(_ResponseData.LocationType));
                _Statement.bindString(_N++, parseNull(_ResponseData.LocationName));
                _Statement.bindString(_N++, parseNull(_ResponseData.LocationKana));
                // ZipCode, Address2, TelNo and MailAddress are stored as empty strings whatever
                // the response holds for them.
                _Statement.bindString(_N++, "");
                _Statement.bindString(_N++, parseNull(_ResponseData.Address1));
                _Statement.bindString(_N++, "");
                _Statement.bindString(_N++, "");
                _Statement.bindString(_N++, "");
                _Statement.bindString(_N++, parseNull(_ResponseData.UserName));
                // Note goes through ComOther.convRepstringToNewLine instead of parseNull.
                _Statement.bindString(_N++, ComOther.convRepstringToNewLine(_ResponseData.Note));
                // The four coordinates arrive as strings and are bound as REAL values through
                // parseDouble.
                _Statement.bindDouble(_N++, parseDouble(_ResponseData.Latitude));
                _Statement.bindDouble(_N++, parseDouble(_ResponseData.Longitude));
                _Statement.bindDouble(_N++, parseDouble(_ResponseData.ParkLatitude));
                _Statement.bindDouble(_N++, parseDouble(_ResponseData.ParkLongitude));
                // RegistState "1" and SendFlag "1" store server rows as already sent, so
                // SelectUnSent skips them until an update resets SendFlag to "0".
                _Statement.bindString(_N++, "1");
                _Statement.bindString(_N++, "1");

                _Statement.executeInsert();
            }

            // Without this call, endTransaction in finally would roll back every insert.
            _DataBase.setTransactionSuccessful();
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // The statement is closed before the transaction ends and the database closes.
            if(_Statement != null) {
                _Statement.close();
            }
            if(_DataBase != null && _DataBase.isOpen()) {
                // endTransaction commits or rolls back according to setTransactionSuccessful, and
                // must run before close.
                _DataBase.endTransaction();
                _DataBase.close();
            }
        }
    }

    /**
     * <pre>未送信情報取得</pre>
     */
    public List<RequestData> SelectUnSent(Context iContext) throws Exception {

        SQLiteDatabase _DataBase = null;
        Cursor _Cursor = null;

        try {

            ComSQLite _ComSQLite = new ComSQLite(iContext);
            // A readable database suffices here because this method only queries.
            _DataBase = _ComSQLite.getReadableDatabase();

            /* フィルタ条件作成 */
            String _Where = "WHERE\n" +
                            "    " + "RegistState" + " <> ?\n" +
                            "AND " + "SendFlag" + " = ?\n";

            /* ソート作成 */
            String _Order = "ORDER BY\n" +
                            "    " + "LocationId";
            // Selects rows whose RegistState is not "0" and whose SendFlag is "0". For example, a
            // row with RegistState "2" and SendFlag "0" is returned, while one with RegistState
            // "0" or SendFlag "1" is not.
            String[] _WhereArgs = new String[] { "0", "0" };

            // SELECT文作成
            String _Sql = " SELECT *\n" +
                          "FROM\n" +
                          "    " + "M_LOCATION" + "\n" +
                          _Where +
                          _Order;

            // SELECT文実行
            _Cursor = _DataBase.rawQuery(_Sql, _WhereArgs);

            // The result is ordered by LocationId, and an empty list, never null, comes back when
            // nothing matches.
            List<RequestData> _LocationList = new ArrayList<RequestData>();
            // Every column except SendFlag is copied into the request object.
            while(_Cursor.moveToNext()) {
                RequestData locationInfo = new RequestData();
                locationInfo.LocationIdType = _Cursor.getString(_Cursor.getColumnIndex("LocationIdType"));
                locationInfo.LocationId = _Cursor.getString(_Cursor.getColumnIndex("LocationId"));
                locationInfo.LocationType = _Cursor.getString(_Cursor.getColumnIndex("LocationType"));
                locationInfo.LocationName = _Cursor.getString(_Cursor.getColumnIndex("LocationName"));
                locationInfo.LocationKana = _Cursor.getString(_Cursor.getColumnIndex("LocationKana"));
                locationInfo.ZipCode = _Cursor.getString(_Cursor.getColumnIndex("ZipCode"));
                locationInfo.Address1 = _Cursor.getString(_Cursor.getColumnIndex("Address1"));
                locationInfo.Address2 = _Cursor.getString(_Cursor.getColumnIndex("Address2"));
                locationInfo.TelNo = _Cursor.getString(_Cursor.getColumnIndex("TelNo"));
                locationInfo.MailAddress = _Cursor.getString(_Cursor.getColumnIndex("MailAddress"));
                locationInfo.UserName = _Cursor.getString(_Cursor.getColumnIndex("UserName"));
                locationInfo.Note = _Cursor.getString(_Cursor.getColumnIndex("Note"));
                // Latitude and the other coordinates are REAL in the table, so getString returns
                // SQLite's text form of the stored number.
                locationInfo.Latitude = _Cursor.getString(_Cursor.getColumnIndex("Latitude"));
                locationInfo.Longitude = _Cursor.getString(_Cursor.getColumnIndex("Longitude"));
                locationInfo.ParkLatitude = _Cursor.getString(_Cursor.getColumnIndex("ParkLatitude"));
                locationInfo.ParkLongitude = _Cursor.getString(_Cursor.getColumnIndex("ParkLongitude"));
                locationInfo.RegistState = _Cursor.getString(_Cursor.getColumnIndex("RegistState"));
                _LocationList.add(locationInfo);
            }

            return _LocationList;

        }
        catch (Exception e) {
            throw e;
        }
        finally {
            /* リソース解放 */
            if(_DataBase != null && _DataBase.isOpen()) {
                // The database is closed before the cursor in this block.
                _DataBase.close();
            }
            if(_Cursor != null && !_Cursor.isClosed()) {
                _Cursor.close();
            }
        }
    }

    /**
     * <pre>現在地履歴状態更新</pre>
     */
    public void UpdateLocation(Context iContext,
        RequestData iRequestData) throws Exception {

        SQLiteDatabase _DataBase = null;
        Cursor _Cursor = null;

        try {

            ComSQLite _ComSQLite = new ComSQLite(iContext);
            // A writable database is needed because the matched row is updated in place.
            _DataBase = _ComSQLite.getWritableDatabase();

            // SELECT文作成
            String _Sql = "SELECT\n" +
                          "    M_LOCATION.Latitude\n" +
                          ",   M_LOCATION.Longitude\n" +
                          ",   M_LOCATION.ParkLatitude\n" +
                          ",   M_LOCATION.ParkLongitude\n" +
                          ",   M_LOCATION.RegistState\n" +
                          "FROM\n" +
                          "    M_LOCATION\n" +
                          "WHERE\n" +
                          "    M_LOCATION.LocationId = ?;";

            // WHERE句作成
            String analysisId = iRequestData.LocationId;

            // LocationId is the only lookup key, for both the SELECT and the later UPDATE.
            String[] _WhereArgs = new String[] { analysisId };
            // SELECT文実行
            _Cursor = _DataBase.rawQuery(_Sql, _WhereArgs);
            // Only the first matching row is examined; with no match, nothing is updated and the
            // method returns normally.
            if (_Cursor.moveToFirst()) {
                // The stored position and parking coordinates are read only to decide whether the
                // parking spot moves with the position.
                double Latitude = _Cursor.getDouble(_Cursor.getColumnIndex("Latitude"));
                double Longitude = _Cursor.getDouble(_Cursor.getColumnIndex("Longitude"));
                double ParkLatitude = _Cursor.getDouble(_Cursor.getColumnIndex("ParkLatitude"));
                double ParkLongitude = _Cursor.getDouble(_Cursor.getColumnIndex("ParkLongitude"));
                String RegistState = _Cursor.getString(_Cursor.getColumnIndex("RegistState"));
                // Maps RegistState 0→2, 1→1, 2→2, 3→4 and 4→4; any other value leaves
                // setRegistState null.
                String setRegistState = null;
                if (RegistState.equals("0")) {
                    // 初期状態→送信処理あり
                    setRegistState = "2";
                }
                else if (RegistState.equals("1")) {
                    // 送信完了→送信完了
                    setRegistState = "1";
                }
                else if (RegistState.equals("2")) {
                    // 送信処理あり→送信処理あり
                    setRegistState = "2";
                }
                else if (RegistState.equals("3")) {
                    // 駐車メモ有り→駐車メモ＋送信
                    setRegistState = "4";
                }
                else if (RegistState.equals("4")) {
                    // 駐車メモ＋送信→駐車メモ＋送信
                    setRegistState = "4";
                }
                // Exact double equality means the saved position is the parking spot. For example,
                // stored 35.0/139.0 in both pairs with a new request of 35.1/139.2 moves all four
                // columns to 35.1/139.2.
                if (Latitude == ParkLatitude && Longitude == ParkLongitude) {
                    // 経度・緯度が同じ場合、駐車メモと同じ位置なので駐車メモも更新
                    _Sql = "UPDATE " + "M_LOCATION" + "\n" +
                                "SET\n" +
                                "    " + "Latitude" + " = ?\n" +
                                ",   " + "Longitude" + " = ?\n" +
                                ",   " + "ParkLatitude" + " = ?\n" +
                                ",   " + "ParkLongitude" + " = ?\n" +
                                ",   " + "SendFlag" + " = ?\n" +
                                ",   " + "RegistState" + " = ?\n" +
                                "WHERE\n" +
                                "    " + "LocationId" + " = ?";
                    // The new position fills both coordinate pairs. SendFlag "0" makes
                    // SelectUnSent return the row again.
                    _WhereArgs = new String[] {  String.valueOf(iRequestData.Latitude), String.valueOf(iRequestData.Longitude),
                                                String.valueOf(iRequestData.Latitude), String.valueOf(iRequestData.Longitude),
                                                "0",
                                                setRegistState,
                                                analysisId };
                }
                else {
                    // 経度・緯度が異なる場合は、駐車メモは更新しない
                    _Sql = "UPDATE " + "M_LOCATION" + "\n" +
                                "SET\n" +
                                "    " + "Latitude" + " = ?\n" +
                                ",   " + "Longitude" + " = ?\n" +
                                ",   " + "SendFlag" + " = ?\n" +
                                ",   " + "RegistState" + " = ?\n" +
                                "WHERE\n" +
                                "    " + "LocationId" + " = ?";
                    // This branch leaves ParkLatitude and ParkLongitude unchanged.
                    _WhereArgs = new String[] { String.valueOf(iRequestData.Latitude), String.valueOf(iRequestData.Longitude),
                                                "0",
                                                setRegistState,
                                                analysisId };
                }
                // The UPDATE applies to every row carrying this LocationId, not only the one that
                // was read.
                _DataBase.execSQL(_Sql, _WhereArgs);
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            /* リソース解放 */
            if(_Cursor != null && !_Cursor.isClosed()) {
                // Here the cursor is closed before the database, the reverse of SelectUnSent.
                _Cursor.close();
            }
            if(_DataBase != null && _DataBase.isOpen()) {
                _DataBase.close();
            }
        }
    }

    /**
     * <pre>現在地駐車状態更新</pre>
     */
    public boolean UpdateParking(Context iContext,
        RequestData iRequestData) throws Exception {

        SQLiteDatabase _DataBase = null;
        Cursor _Cursor = null;

        try {

            ComSQLite _ComSQLite = new ComSQLite(iContext);
            _DataBase = _ComSQLite.getWritableDatabase();

            // SELECT文作成
            String _Sql = "SELECT\n" +
                          "   M_LOCATION.RegistState\n" +
                          "FROM\n" +
                          "    M_LOCATION\n" +
                          "WHERE\n" +
                          "    M_LOCATION.LocationId = ?;";

            // WHERE句作成
            String analysisId = iRequestData.LocationId;

            String[] _WhereArgs = new String[] { analysisId };
            // SELECT文実行
            _Cursor = _DataBase.rawQuery(_Sql, _WhereArgs);
            // No matching row skips the update and falls through to return false after finally
            // runs.
            if (_Cursor.moveToFirst()) {
                // Maps RegistState 0→3, 1→1, 2→4, 3→3 and 4→4; any other value leaves
                // setRegistState null.
                String RegistState = _Cursor.getString(_Cursor.getColumnIndex("RegistState"));
                String setRegistState = null;
                if (RegistState.equals("0")) {
                    // 初期状態→駐車メモ有り
                    setRegistState = "3";
                }
                else if (RegistState.equals("1")) {
                    // 送信完了→送信完了
                    setRegistState = "1";
                }
                else if (RegistState.equals("2")) {
                    // 送信処理有り→駐車メモ＋送信
                     setRegistState = "4";
                }
                else if (RegistState.equals("3")) {
                    // 駐車メモ有り→駐車メモ有り
                    setRegistState = "3";
                }
                else if (RegistState.equals("4")) {
                    // 駐車メモ＋送信→駐車メモ＋送信
                    setRegistState = "4";
                }
                // Only the parking coordinates, SendFlag and RegistState change; Latitude and
                // Longitude keep their stored values.
                _DataBase.execSQL("UPDATE " + "M_LOCATION" + "\n" +
                            "SET\n" +
                            "     " + "ParkLatitude" + " = ?\n" +
                            ",    " + "ParkLongitude" + " = ?\n" +
                            ",    " + "SendFlag" + " = ?\n" +
                            ",    " + "RegistState" + " = ?\n" +
                            " WHERE " + "LocationId" + " = ?",
                            new String[] { String.valueOf(iRequestData.ParkLatitude), String.valueOf(iRequestData.ParkLongitude),
                                            "0", setRegistState,
                                            iRequestData.LocationId });
                // Returning here still runs the finally block, so the cursor and database are
                // closed before the caller gets true.
                return true;
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            /* リソース解放 */
            if(_Cursor != null && !_Cursor.isClosed()) {
                _Cursor.close();
            }
            if(_DataBase != null && _DataBase.isOpen()) {
                _DataBase.close();
            }
        }
        // 対象の地点が存在しない
        return false;
    }

    /**
     * <pre>送信状態更新</pre>
     */
    public void UpdateSent(Context iContext,
                List<RequestData> iRequestData) throws Exception {

        SQLiteDatabase _DataBase = null;

        try {

            ComSQLite _ComSQLite = new ComSQLite(iContext);
            _DataBase = _ComSQLite.getWritableDatabase();

            // SQL文作成
            String _Sql = "UPDATE M_LOCATION\n" +
                          " SET " + "RegistState" + " = ?\n" +
                          ",\t   " + "SendFlag" + " = ?\n" +
                          " WHERE " + "LocationId" + " = ?";
            // Each row is updated on its own with no enclosing transaction, so a failure partway
            // leaves the earlier rows already marked. An empty list does nothing.
            for (int i = 0; i <= iRequestData.size() - 1; i++) {
                // UPDATE文実行
                _DataBase.execSQL(_Sql, new String[] {  "0",
                                                        "1",
                                                        iRequestData.get(i).LocationId });
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            /* リソース解放 */
            if(_DataBase != null && _DataBase.isOpen()) {
                _DataBase.close();
            }
        }
    }

    // ----- DATA CLASS ----- //

    /**
     * <pre>リクエスト</pre>
     */
    public static class Request {
        /**
         * The field name becomes the JSON key the server reads, so renaming it changes the request
         * format.
         */
        public List<RequestData> JsonLocationList = null;
    }

    /**
     * <pre>リクエスト・地点情報</pre>
     */
    public static class RequestData {

        /**
         * Every value is a string, and Gson by default omits null fields from the JSON it
         * produces.
         */
        public String LocationIdType = null;
        public String LocationId = null;
        public String LocationType = null;
        public String LocationName = null;
        public String LocationKana = null;
        public String ZipCode = null;
        public String Address1 = null;
        public String Address2 = null;
        public String TelNo = null;
        public String MailAddress = null;
        public String UserName = null;
        public String Note = null;
        public String Latitude = null;
        public String Longitude = null;
        public String ParkLatitude = null;
        public String ParkLongitude = null;
        public String RegistState = null;

    }

    /**
     * <pre>レスポンス</pre>
     */
    public static class Response {

        /**
         * Filled by Gson from the reply; Execute never inspects ResultCode, so checking it is left
         * to the caller.
         */
        public String ResultCode = null;
        public String ResultMessage = null;
        /**
         * This list of returned locations is what Insert takes as its input.
         */
        public List<ResponseData> LOCATION = null;

    }

    /**
     * <pre>レスポンス・地点情報</pre>
     */
    public static class ResponseData {

        public String LocationIdType = null;
        public String LocationId = null;
        public String LocationType = null;
        public String LocationName = null;
        public String LocationKana = null;
        public String ZipCode = null;
        public String Address1 = null;
        public String Address2 = null;
        public String TelNo = null;
        public String MailAddress = null;
        public String UserName = null;
        public String Note = null;
        /**
         * The four coordinate fields have no initializer but still default to null; Insert
         * converts them with parseDouble.
         */
        public String Latitude;
        public String Longitude;
        public String ParkLatitude;
        public String ParkLongitude;
        public String RegistState = null;

    }
}
