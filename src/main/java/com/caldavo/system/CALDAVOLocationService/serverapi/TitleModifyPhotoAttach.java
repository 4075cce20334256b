/*
 * Renames one photo image on the server and separately records the new title in the local
 * database. Execute builds a URL to TitleModifyPhotoImage.aspx from the key and the photo id held
 * by the ComImage singleton. It posts a one-item image list built by getEntityBuilder and turns
 * the JSON reply into Response, or returns null when no reply text came back. UpdateSent writes
 * the title into T_PHOTO_ATTACH for one photo id and image number and marks that row with
 * RegistState 0 and SendFlag 1. The public methods share no state, so the caller chooses when
 * UpdateSent follows Execute and passes the photo id explicitly.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * WEBサービス 画像タイトル変更（写真画像）
 *
 */
public class TitleModifyPhotoAttach extends BaseWebService {
    private final static String TAG = TitleModifyPhotoAttach.class.getSimpleName();

    public TitleModifyPhotoAttach(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス 画像タイトル変更（写真画像）
     * @return WEBサービス結果
     */
    public Response Execute(Integer iImageNo, String iImageTitle)
            throws Exception {
        // iImageNo must be non-null, because the log line calls toString on it before the request
        // is built.
        try {
            // ログの書込み（[WEBサービス]画像タイトル変更）
            LOG.ProcessLog(
                    TAG,
                    "WEBサービス 画像タイトル変更（写真画像）",
                    "",
                    "PlsKey=" + PlsKey +
                            ", iPhotoId=" + ComImage.getInstance().getPhotoId() +
                            ", iImageNo=" + iImageNo.toString() +
                            ", iImageTitle=" + iImageTitle);

            // WEBサービスの実行
            String csHttpUrl = ApiUrl + "TitleModifyPhotoImage.aspx";
            csHttpUrl += "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
            // The photo id is read from the ComImage singleton, so it must be set before this
            // call. A null id makes URLEncoder.encode throw NullPointerException, which is logged
            // and rethrown below.
            csHttpUrl += "&iPhotoId=" + URLEncoder.encode(ComImage.getInstance().getPhotoId(), "UTF-8");

            // POST
            String sResult = _HttpPost(csHttpUrl, getEntityBuilder(iImageNo, iImageTitle).build());

            // 結果がnullの場合はnullを返す
            if (sResult == null) {
                return null;
            }

            // JSON-文字列からResponseクラスへの変換
            Gson gson = new Gson();
            // Only ResultCode and ResultMessage are filled from the reply; Gson ignores other
            // keys.
            return gson.fromJson(sResult, Response.class);
        }
        catch (Exception ex) {
            // Logs to logcat and rethrows the same exception.
            Log.e(TAG, "message", ex);
            throw ex;
        }
    }

    /**
     * WEBサービス 画像タイトル変更のContentの構築用Builderの取得
     * @param iImageNo 画像番号
     * @param iImageTitle 画像タイトル
     * @return ContentのBuilder
     * @throws Exception 例外発生時
     */
    private MultipartEntityBuilder getEntityBuilder(Integer iImageNo, String iImageTitle)
            throws Exception {
        // A single image still goes inside a list, because the server part holds a JsonImageList
        // array.
        try {
            // Requestの生成（画像一覧）
            RequestData data = new RequestData();
            data.ImageNo = iImageNo;
            data.ImageTitle = iImageTitle;
            // PhotographyDatetime and AttachFilename stay null, and Gson omits null fields. A
            // rename of image 2 to "Front" is therefore sent as
            // {"JsonImageList":[{"ImageNo":2,"ImageTitle":"Front"}]}.
            data.PhotographyDatetime = null;
            data.AttachFilename = null;
            List<RequestData> list = new ArrayList<RequestData>();
            list.add(data);
            Request request = new Request();
            request.JsonImageList = list;

            // JSONの生成
            Gson gson = new Gson();
            String json = gson.toJson(request);

            // ContentType
            ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);

            // MultipartEntityBuilderの構築
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // 画像一覧送信情報
            builder.addPart("iIMAGE_LIST", new StringBody(json, contentType));

            // Builderを返す
            return builder;
        }
        catch (Exception e) {
            Log.e(TAG, "message", e);
            throw e;
        }
    }

    /**
     * WEBサービス 画像タイトル変更
     * @param iContext Context
     * @param iPhotoId 写真ID
     * @param iImageNo 画像番号
     * @param iImageTitle 画像タイトル
     * @throws Exception 例外発生時
     */
    public void UpdateSent(Context iContext, String iPhotoId, Integer iImageNo, String iImageTitle)
            throws Exception {
        SQLiteDatabase db_sq = null;

        try {

            // A writable database is opened per call, and the finally block closes it even if
            // execSQL throws.
            db_sq = (new ComSQLite(iContext)).getWritableDatabase();

            final StringBuilder sql = new StringBuilder();
            sql.append("UPDATE").append("\n");
            sql.append("    T_PHOTO_ATTACH").append("\n");
            sql.append("SET").append("\n");
            sql.append("    ImageTitle = ?").append("\n");
            sql.append(",   RegistState = ?").append("\n");
            sql.append(",   SendFlag = ?").append("\n");
            sql.append("WHERE").append("\n");
            sql.append("    PhotoId = ?").append("\n");
            sql.append("AND ImageNo = ?;");

            // The five values fill the placeholders in order: the title, RegistState "0", SendFlag
            // "1", the trimmed photo id, and the image number as text. Only the row matching both
            // PhotoId and ImageNo changes. If none matches, the statement changes nothing and
            // raises no error.
            db_sq.execSQL(
                    sql.toString(),
                    new String[]{
                                iImageTitle,
                                "0",
                                "1",
                                iPhotoId.trim(),
                                String.valueOf(iImageNo)
                    });
        } catch (Exception ex) {
            // Rethrows as is; this method does not log to logcat.
            throw ex;
        } finally {
            // isOpen guards against closing a database that is already closed.
            if (db_sq != null && db_sq.isOpen()) {
                db_sq.close();
            }
        }
    }

    /**
     * WEBサービス用クラス-Responseクラス
     */
    static public class Response {
        public String ResultCode;
        public String ResultMessage;
    }

    /**
     * WEBサービス用クラス-Requestクラス
     */
    static private class Request {
        public List<RequestData> JsonImageList;
    }
    /**
     * WEBサービス用クラス-RequestDataクラス
     */
    static private class RequestData {
        /**
         * Integer, so it serializes as a JSON number.
         */
        public Integer ImageNo = null;
        public String ImageTitle = null;
        public String PhotographyDatetime = null;
        public String AttachFilename = null;
    }

}
