/*
 * Downloads photo location records from the server as JSON and stores them in the local T_PHOTO
 * table. Execute sends a GET request with the inherited ApiUrl and PlsKey, a photo id and a
 * download range, and maps the reply onto Response with Gson. Insert takes a list of ResponseData,
 * the element type of the PHOTO field, and writes each photo's id and coordinates inside one
 * transaction. Unlike the schedule downloads, Insert deletes nothing first, so rows missing from
 * the response stay in the table.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
 * 写真情報ダウンロードWEBサービス
 *
 */
public class DownloadPhoto extends BaseWebService {
    /**
     * ログ用TAG文字列
     */
    private static final String TAG = DownloadPhoto.class.getSimpleName();

    /**
     * イベントコンストラクタ
     *
     * @param iApiUrl  API接続先URL
     * @param iPlsKey  PLSキー
     */
    public DownloadPhoto(
        String  iApiUrl,
        String  iPlsKey
    ) {
        // The page name is appended directly to ApiUrl, so the base must end with a path
        // separator.
        this.ApiUrl = iApiUrl;
        this.PlsKey = iPlsKey;
    }

    /**
     * WEBサービス実行
     *
     * @param iPhotoId  写真ID
     * @param iDownloadDate  取得日時範囲
     *
     * @return Response  レスポンスデータ
     */
    public Response Execute(String iPhotoId, String iDownloadDate) throws Exception {
        try {
            // Every query value is URL-encoded as UTF-8; a null iPhotoId or iDownloadDate makes
            // encode throw NullPointerException. No iOtherUserMode parameter is sent.
            LOG.ProcessLog(TAG,
                    "WEBサービス ダウンロード（写真情報）",
                    "",
                    "PlsKey=" + PlsKey + ", iPhotoId=" + iPhotoId + ", iDownloadDate=" + iDownloadDate);

            // HTTP通信にてレスポンスデータ取得
            String respons = _HttpGet(ApiUrl + "DownloadPhoto.aspx" + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") + "&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8") + "&iPhotoId=" + URLEncoder.encode(iPhotoId, "UTF-8"));

            // 切断されてデータを受け取れなかった場合
            if (respons == null) {
                // A missing body returns null rather than throwing, so callers must null-check.
                return null;
            }

            // Jsonデータをオブジェクト変換する
            Gson gson = new Gson();
            return gson.fromJson(respons, Response.class);
        } catch (Exception ex) {
            // Logs the stack trace and rethrows, so the caller still receives the original
            // exception.
            Log.e(TAG, "message", ex);
            throw ex;
        }
    }

    /**
     * 写真テーブルに登録
     *
     * @param iContext                   コンテキスト
     * @param iResponse                  ダウンロードしたデータ
     */
    public void Insert(Context iContext, List<ResponseData> iResponse) throws Exception {
        SQLiteDatabase db = null;
        SQLiteStatement _statement = null;

        try {
            // 写真テーブルへ登録
            db = new ComSQLite(iContext).getWritableDatabase();

            // トランザクションの開始
            db.beginTransaction();

            // INSERT OR REPLACE lets a photo whose key already exists be overwritten instead of
            // failing.
            String _SQL
                    = "INSERT OR REPLACE INTO"                + "\n"
                    + "    T_PHOTO"                           + "\n"
                    + "("                                         + "\n"
                    + "     PhotoId"                              + "\n"
                    + ",    Latitude"                             + "\n"
                    + ",    Longitude"                            + "\n"
                    + ",    RegistState"                          + "\n"
                    + ",    SendFlag"                             + "\n"
                    + ")"                                         + "\n"
                    + "VALUES"                                    + "\n"
                    + "("                                         + "\n"
                    + "    ?"                                     + "\n"
                    + ",   ?"                                     + "\n"
                    + ",   ?"                                     + "\n"
                    + ",   ?"                                     + "\n"
                    + ",   ?"                                     + "\n"
                    + ")";

            _statement = db.compileStatement(_SQL);

            // SQL実行
            for (int _i = 0; _i < iResponse.size(); _i++){
                // レスポンスデータの取得
                ResponseData _obj = iResponse.get(_i);

                // パラメータを設定
                _statement.bindString(1, _obj.PhotoId.trim());
                // Latitude and Longitude arrive as strings and are parsed here. A null value
                // throws NullPointerException and non-numeric text throws NumberFormatException,
                // either of which aborts the whole batch.
                _statement.bindDouble(2, Double.parseDouble(_obj.Latitude));
                _statement.bindDouble(3, Double.parseDouble(_obj.Longitude));
                // RegistState 0 and SendFlag 1 are fixed for every downloaded photo.
                _statement.bindString(4, "0");
                _statement.bindString(5, "1");

                _statement.executeInsert();
            }
            // トランザクションの確定
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Logs and rethrows. Because setTransactionSuccessful was not reached, every row
            // inserted so far is rolled back.
            Log.e(TAG, "message", e);
            throw e;
        } finally {
            if ( _statement != null ) {
                _statement.close();
            }
            // endTransaction commits only when the loop completed; it is skipped if the database
            // never opened.
            if ( db != null && db.isOpen() ) {
                // トランザクションの解除
                db.endTransaction();

                db.close();
            }
        }
    }

    /**
     * Reply shape parsed by Execute. Fields stay null when their JSON keys are missing, including
     * the PHOTO list.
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
         * ダウンロード日時
         */
        public String DownloadDate = null;

        /**
         * ダウンロードデータ取得： 取得された写真情報の情報を取得します。
         */
        public List<ResponseData> PHOTO = null;
    }

    /**
     * One photo record. The trimmed PhotoId is stored as given, and Insert parses the coordinate
     * strings as doubles.
     */
    public static class ResponseData {
        /**
         * 写真ID
         */
        public String PhotoId = null;

        /**
         * 緯度
         */
        public String Latitude = null;

        /**
         * 経度
         */
        public String Longitude = null;
    }
}
