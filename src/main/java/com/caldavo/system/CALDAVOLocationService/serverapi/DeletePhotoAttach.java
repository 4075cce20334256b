/*
 * Removes one image attached to a photo record, on the server and in the local tables
 * T_PHOTO_ATTACH and T_PHOTO. Execute sends the key and photo id in the URL of
 * DeletePhotoImage.aspx. Through getEntityBuilder it also sends a multipart part iIMAGE_LIST
 * carrying, as JSON, the ComImage entries with the given ImageNo. Delete works locally: it drops
 * the attachment row and, once a photo has no attachment rows left, the photo row itself.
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

public class DeletePhotoAttach extends BaseWebService {
    private static final String TAG = "DeletePhotoAttach";

    /**
     * コンストラクタ
     *
     * @param iApiUrl
     * @param iPlsKey
     */
    public DeletePhotoAttach(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス呼出し
     *
     * @param iPhotoId
     * @param iImageNo
     * @return
     * @throws Exception
     */
    public DeletePhotoAttach.Response Execute(String iPhotoId, Integer iImageNo) throws Exception {
        try {
            // ログ出力
            String ProcessName = "WEBサービス データ削除（写真画像）";
            // A null iImageNo fails here, before the URL or body exists.
            String Message = "PlsKey=" + PlsKey + ", iPhotoId=" + iPhotoId + ", iImageNo=" + iImageNo.toString();
            LOG.ProcessLog(TAG, ProcessName, "", Message);
            // パラメータを設定
            String Url = ApiUrl + "DeletePhotoImage.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8")
                    + "&iPhotoId=" + URLEncoder.encode(iPhotoId, "UTF-8");
            // The query string holds only the key and photo id; the image entries travel in the
            // multipart body.
            String ResponseText = this._HttpPost(Url, this.getEntityBuilder(iImageNo).build());
            return ResponseText != null ?
                    new Gson().fromJson(ResponseText, DeletePhotoAttach.Response.class) :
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
            for (ComImage.ImageList l : ImageList) {
                // Filters the shared image list to one image number. An empty result still yields
                // a part, holding an empty JsonImageList array.
                if (l.ImageNo == iImageNo) {
                    FilterList.add(l);
                }
            }

            DeletePhotoAttach.Request JsonImages = new DeletePhotoAttach.Request();
            JsonImages.JsonImageList = FilterList;

            Gson gson = new Gson();
            String JsonImageText = gson.toJson(JsonImages);
            // Serialized under the key JsonImageList and sent as plain UTF-8 text in part
            // iIMAGE_LIST.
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
     *
     * @param iContext
     * @param iPhotoId
     * @param iImageNo
     * @throws Exception
     */
    public void Delete(Context iContext, String iPhotoId, Integer iImageNo) throws Exception {
        SQLiteDatabase db = null;
        try {
            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getWritableDatabase();
            StringBuilder DeletePhotoAttach = new StringBuilder();
            DeletePhotoAttach.append("DELETE FROM\n");
            DeletePhotoAttach.append("    T_PHOTO_ATTACH\n");
            DeletePhotoAttach.append("WHERE\n");
            DeletePhotoAttach.append("    PhotoId = ?\n");
            DeletePhotoAttach.append("AND ImageNo = ?;");
            // Unlike in DeleteLocationAttach, the photo id is bound as given, without trimming.
            db.execSQL(DeletePhotoAttach.toString(), new String[]{
                    iPhotoId,
                    String.valueOf(iImageNo)
            });

            StringBuilder DeletePhoto = new StringBuilder();
            DeletePhoto.append("DELETE FROM\n");
            DeletePhoto.append("    T_PHOTO\n");
            DeletePhoto.append("WHERE\n");
            DeletePhoto.append("    PhotoId = ?\n");
            DeletePhoto.append("AND NOT EXISTS (\n");
            DeletePhoto.append("    SELECT\n");
            DeletePhoto.append("        PhotoId\n");
            DeletePhoto.append("    FROM\n");
            DeletePhoto.append("        T_PHOTO_ATTACH\n");
            DeletePhoto.append("    WHERE\n");
            DeletePhoto.append("        PhotoId = ?\n");
            DeletePhoto.append(");");
            // Must run after the attachment delete, so that NOT EXISTS no longer sees the removed
            // row. With images 1 and 2 on a photo, deleting 1 leaves image 2's row, so T_PHOTO
            // stays. Deleting 2 next leaves none, and T_PHOTO's row is removed. The same id fills
            // both placeholders.
            db.execSQL(DeletePhoto.toString(), new String[]{
                    iPhotoId,
                    iPhotoId
            });
        } catch (Exception e) {
            throw e;
        } finally {
            // Each execSQL commits on its own, so if the second statement throws, the attachment
            // row stays deleted. The connection is closed on every path.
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
