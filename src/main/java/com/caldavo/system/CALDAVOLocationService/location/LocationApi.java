/*
 * Static helpers that pull data for one location ID from the web service into local storage, plus
 * a count of stored M_LOCATION rows for that ID. Each download method builds its server API client
 * from a new AppSettings for the given context and calls Execute. On ResultCode "0" it hands the
 * returned list to that client's Insert. DownloadLocation reports false for any error or empty
 * list. The two attachment methods return true when ComOther.OptionValidOnOff5 is not "1", on an
 * empty list and on exceptions; they return false only for a null or unsuccessful reply.
 */
package com.caldavo.system.CALDAVOLocationService.location;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 地点情報取得クラス
 */
public class LocationApi {

    /**
     * ログ用TAG
     **/
    private static final String TAG = "LocationApi";

    /**
     * 地点情報取得メソッド
     *
     * @param Context    現在のActivityのコンテキスト
     * @param LocationId 取得対象となる地点ID
     * @return 処理結果 True:成功 False:エラー
     */
    public static boolean DownloadLocation(
            Context Context,
            String LocationId
    ) {

        try {

            // A fresh AppSettings is created on each call. The local variable shadows the class
            // name, so the calls below go to this instance.
            AppSettings AppSettings = new AppSettings(Context);

            /*WEBサービス呼び出し*/
            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "",
                    "");
            com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocation webService =
                    new com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocation(
                            AppSettings.WebServiceUrl(),
                            AppSettings.PlsKey()
                    );
            // The second Execute argument is an empty string here, unlike DownloadLocationAttach,
            // which sends the stored download date for the location.
            com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocation.Response response = webService.Execute(LocationId, "");

            /*正常終了の場合*/
            if (response != null && response.ResultCode.equals("0")) {

                /*内部データの登録*/
                if (response.LOCATION != null && response.LOCATION.size() > 0) {
                    LOG.ProcessLog(TAG, "内部データの登録", "",
                            "");
                    webService.Insert(Context, response.LOCATION);
                } else {
                    // A successful reply with no LOCATION rows counts as failure here, and nothing
                    // is stored.
                    return false;
                }

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            // Every exception, whether from the network call or the insert, is swallowed and
            // reported as false.
            return false;
        }
    }

    /**
     * 地点情報（添付）取得メソッド
     *
     * @param Context    現在のActivityのコンテキスト
     * @param LocationId 取得対象となる地点ID
     * @return 処理結果 True:成功 False:エラー
     */
    public static boolean DownloadLocationAttach(
            Context Context,
            String LocationId
    ) {

        try {

            // When ComOther.OptionValidOnOff5 is not "1", no request is made and the call reports
            // true, the same value as a real download.
            if (!ComOther.OptionValidOnOff5.equals("1")) {
                return true;
            }

            AppSettings AppSettings = new AppSettings(Context);

            /*WEBサービス呼び出し*/
            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "",
                    "");
            com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationAttach webService =
                    new com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationAttach(
                            AppSettings.WebServiceUrl(),
                            AppSettings.PlsKey()
                    );
            // getDownloadDate is read from local data before the request and sent as the second
            // argument.
            com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationAttach.Response response = webService.Execute(LocationId, webService.getDownloadDate(Context, LocationId));

            /*正常終了の場合*/
            if (response != null && response.ResultCode.equals("0")) {

                /*内部データの登録*/
                if (response.LOCATION_ATTACH != null && response.LOCATION_ATTACH.size() > 0) {
                    LOG.ProcessLog(TAG, "内部データの登録", "",
                            "");
                    webService.Insert(Context, response.LOCATION_ATTACH);

                    /*画像ファイルのダウンロード*/
                    LOG.ProcessLog(TAG, "画像ファイルのダウンロード", "",
                            "");
                    // Files are downloaded only after the attachment rows are inserted, and only
                    // when the reply contained at least one row.
                    webService.FileDownload(Context, response.LOCATION_ATTACH);

                } else {
                    return true;
                }

                return true;

            } else {
                return false;
            }

        } catch (Exception e) {
            // Exceptions, including ones from Insert or FileDownload after part of the data was
            // written, are reported as true, like success or a skip.
            return true;
        }
    }

    /**
     * 地点情報ファイル添付情報取得メソッド
     *
     * @param Context    現在のActivityのコンテキスト
     * @param LocationId 取得対象となる地点ID
     * @return 処理結果 True:成功 False:エラー
     */
    public static boolean DownloadLocationFileAttachItem(
            Context Context,
            String LocationId
    ) {

        try {

            if (!ComOther.OptionValidOnOff5.equals("1")) {
                return true;
            }

            AppSettings AppSettings = new AppSettings(Context);

            /*WEBサービス呼び出し*/
            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "",
                    "");
            com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationFileAttachItem webService =
                    new com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationFileAttachItem(
                            AppSettings.WebServiceUrl(),
                            AppSettings.PlsKey()
                    );
            com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationFileAttachItem.Response response = webService.Execute(LocationId, "");

            /*正常終了の場合*/
            if (response != null && response.ResultCode.equals("0")) {

                /*内部データの登録*/
                if (response.LOCATION_FILEATTACHITEM != null && response.LOCATION_FILEATTACHITEM.size() > 0) {
                    LOG.ProcessLog(TAG, "内部データの登録", "",
                            "");
                    webService.Insert(Context, response.LOCATION_FILEATTACHITEM);
                    return true;

                } else {

                    LOG.ProcessLog(TAG, "ダウンロード（地点情報（添付ファイル））", "", "内部データ削除");
                    // A successful but empty reply deletes the stored items for this LocationId
                    // instead of leaving earlier ones in place.
                    webService.Delete(Context, LocationId);
                    return true;
                }

            } else {
                return false;
            }

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 地点情報件数取得
     *
     * @param Context    現在のActivityのコンテキスト
     * @param LocationId 地点ID
     * @return 地点情報件数
     */
    public static Integer getLocationCount(Context Context, String LocationId) throws Exception {

        // 0 is returned when there are no rows. Errors are thrown to the caller.
        Integer ResultCount = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            /* データベースのオープン */
            ComSQLite comSQLite = new ComSQLite(Context);
            // A new ComSQLite helper is created per call, and the database it opens is closed in
            // finally.
            db = comSQLite.getReadableDatabase();

            /* 件数取得 */
            cursor = db.rawQuery(
                    " SELECT\n"
                            + "    COUNT(*) AS LocationCount\n"
                            + "FROM\n"
                            + "    M_LOCATION\n"
                            + "WHERE\n"
                            + "    LocationId = ?\n"
                            + ";"
                    ,
                    new String[]{
                            LocationId
                    });

            // The ID is bound as a query argument rather than concatenated into the SQL. COUNT(*)
            // yields a single row, so the loop assigns once.
            while (cursor.moveToNext()) {
                ResultCount = cursor.getInt(cursor.getColumnIndex("LocationCount"));
            }

            return ResultCount;

        } catch (Exception e) {
            // Query errors are thrown to the caller, as the throws clause declares.
            throw e;
        } finally {

            // The cursor is closed before the database, and each only if it exists and is still
            // open. A failure during open or query therefore causes no second exception here.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

}
