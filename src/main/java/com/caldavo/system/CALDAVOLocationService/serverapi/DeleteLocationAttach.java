/*
 * Removes one image attached to a location, both on the server and in the local SQLite table
 * M_LOCATION_ATTACH. Execute posts the key and location id in the URL of DeleteLocationImage.aspx.
 * getEntityBuilder adds a multipart part iIMAGE_LIST holding, as JSON, the entries from the shared
 * ComImage image list whose ImageNo matches. Delete is a separate call that removes the matching
 * local row. Nothing here orders the two, so the caller chooses when to drop the local copy.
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
import java.util.Arrays;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

public class DeleteLocationAttach extends BaseWebService {
    private static final String TAG = "DeleteLocationAttach";

    /**
     * コンストラクタ
     * @param iApiUrl
     * @param iPlsKey
     */
    public DeleteLocationAttach(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス呼出し
     * @param iLocationId
     * @param iImageNo
     * @return
     * @throws Exception
     */
    public DeleteLocationAttach.Response Execute(String iLocationId, Integer iImageNo) throws Exception {
        try {
            // ログ出力
            String ProcessName = "WEBサービス呼び出し データ削除（地点画像）";
            // iImageNo must be non-null: toString here throws before any request is built.
            String Message = "PlsKey=" + PlsKey + ", LocationId=" + iLocationId + ", ImageNo=" + iImageNo.toString();
            LOG.ProcessLog(TAG, ProcessName, "", Message);
            // パラメータを設定
            String Url = ApiUrl + "DeleteLocationImage.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") +
                    "&iLocationId=" + URLEncoder.encode(iLocationId, "UTF-8");
            // The body is built before the POST, so a failure while reading or serializing the
            // image list stops the call before anything is sent.
            String ResponseText = this._HttpPost(Url, this.getEntityBuilder(iImageNo).build());
            return ResponseText != null ?
                    new Gson().fromJson(ResponseText, DeleteLocationAttach.Response.class) :
                    null;
        } catch (Exception e) {
            Log.e(TAG, "message", e);
            throw e;
        }
    }

    /**
     * Requestを作成
     * @param iImageNo
     * @return
     * @throws Exception
     */
    private MultipartEntityBuilder getEntityBuilder(Integer iImageNo) throws Exception {
        try {
            List<ComImage.ImageList> ImageListArray = new ArrayList<>();
            ComImage.ImageList[] ImageLists = ComImage.getInstance().getImageList();
            List<ComImage.ImageList> ImageList = Arrays.asList(ImageLists);
            List<ComImage.ImageList> FilterList = new ArrayList<>();
            // Keeps only entries whose ImageNo equals the argument. If none match, the list is
            // empty and the server receives {"JsonImageList":[]}.
            for (ComImage.ImageList l : ImageList) {
                if (l.ImageNo == iImageNo) {
                    FilterList.add(l);
                }
            }

            DeleteLocationAttach.Request JsonImages = new DeleteLocationAttach.Request();
            JsonImages.JsonImageList = FilterList;

            Gson gson = new Gson();
            // Gson names the JSON key after the Request field, so renaming JsonImageList changes
            // what is sent.
            String JsonImageText = gson.toJson(JsonImages);
            // Sent as a UTF-8 text part rather than a file, under the part name iIMAGE_LIST.
            StringBody bodyJson = new StringBody(JsonImageText, ContentType.create("text/plain", Consts.UTF_8));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addPart("iIMAGE_LIST", bodyJson);

            return builder;
        } catch (Exception e) {
            Log.e(TAG, "message", e);
            throw e;
        }
    }

    /**
     * WEBサービス画像情報削除
     * @param iContext
     * @param iLocationId
     * @param iImageNo
     * @throws Exception
     */
    public void Delete(Context iContext, String iLocationId, Integer iImageNo) throws Exception {
        SQLiteDatabase db = null;
        try {
            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getWritableDatabase();
            StringBuilder DeleteLocationAttach = new StringBuilder();
            DeleteLocationAttach.append("DELETE FROM\n");
            DeleteLocationAttach.append("    M_LOCATION_ATTACH\n");
            DeleteLocationAttach.append("WHERE\n");
            DeleteLocationAttach.append("    LocationId = ?\n");
            DeleteLocationAttach.append("AND ImageNo = ?;");
            // The location id is trimmed before binding, so leading or trailing spaces in the
            // caller's id do not stop the match. The image number binds as its decimal text, e.g.
            // 3 becomes "3".
            db.execSQL(DeleteLocationAttach.toString(), new String[]{
                    iLocationId.trim(),
                    String.valueOf(iImageNo)
            });
        } catch(Exception e) {
            throw e;
        } finally {
            // The database is closed on every path, including when execSQL throws; the catch above
            // only rethrows.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * WEBサービスレスポンス
     */
    public static class Response {
        // 処理結果コード
        public String ResultCode;
        // 処理結果メッセージ
        public String ResultMessage;
    }

    /**
     * WEBサービスリクエスト
     */
    private static class Request {
        // 画像リスト
        public List<ComImage.ImageList> JsonImageList;
    }
}
