/*
 * Removes one image attached to a schedule, identified by business date, schedule number and image
 * number, on the server and on the device. Execute sends the key, date and schedule number in the
 * URL of DeleteScheduleAttach.aspx, with a multipart part iIMAGE_LIST holding the matching
 * ComImage entries as JSON. Delete works locally in a fixed order. It reads the attachment's file
 * name, deletes that file under the app's data directory, deletes the T_SCHEDULE_ATTACH row, and
 * then recounts the schedule's remaining attachments into T_SCHEDULE.AttachEntryAmount.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.TextUtils;

public class DeleteScheduleAttach extends BaseWebService {
    private static final String TAG = "DeleteScheduleAttach";

    /**
     * コンストラクタ
     *
     * @param iApiUrl
     * @param iPlsKey
     */
    public DeleteScheduleAttach(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス呼出し
     *
     * @param iBusinessDate
     * @param iScheduleNo
     * @param iImageNo
     * @return
     * @throws Exception
     */
    public DeleteScheduleAttach.Response Execute(String iBusinessDate, String iScheduleNo, Integer iImageNo) throws Exception {
        try {
            // ログ出力
            String ProcessName = "WEBサービス データ削除（スケジュール画像）";
            // Each argument must be non-null. iImageNo fails on toString here, and the two strings
            // fail in URLEncoder.encode below.
            String Message = "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo + ", iImageNo=" + iImageNo.toString();
            LOG.ProcessLog(TAG, ProcessName, "", Message);
            // パラメータを設定
            String URL = ApiUrl + "DeleteScheduleAttach.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") +
                    "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8") +
                    "&iScheduleNo=" + URLEncoder.encode(iScheduleNo, "UTF-8");
            // The image entries to delete are carried only in the body built from the shared
            // ComImage list.
            String ResponseText = this._HttpPost(URL, this.getEntityBuilder(iImageNo).build());
            return ResponseText != null ?
                    new Gson().fromJson(ResponseText, DeleteScheduleAttach.Response.class) :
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
                // Keeps entries with the requested image number. With no match the part still goes
                // out, holding an empty list.
                if (l.ImageNo == iImageNo) {
                    FilterList.add(l);
                }
            }

            DeleteScheduleAttach.Request JsonImages = new DeleteScheduleAttach.Request();
            JsonImages.JsonImageList = FilterList;

            Gson gson = new Gson();
            String JsonImageText = gson.toJson(JsonImages);
            StringBody bodyJson = new StringBody(JsonImageText, ContentType.create("text/plain", Consts.UTF_8));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The JSON is sent as plain UTF-8 text in part iIMAGE_LIST, under the key
            // JsonImageList taken from the Request field name.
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
     * @param iBusinessDate
     * @param iScheduleNo
     * @param iImageNo
     * @throws Exception
     */
    public void Delete(Context iContext, String iBusinessDate, String iScheduleNo, Integer iImageNo) throws Exception {
        SQLiteDatabase db = null;
        Cursor c = null;
        String AttachFilename = null;
        try {
            ComSQLite sqlite = new ComSQLite(iContext);
            db = sqlite.getWritableDatabase();

            StringBuilder sbs = new StringBuilder();
            sbs.append("SELECT\n");
            sbs.append("    AttachFilename\n");
            sbs.append("FROM\n");
            sbs.append("    T_SCHEDULE_ATTACH\n");
            sbs.append("WHERE\n");
            sbs.append("    BusinessDate = ?\n");
            sbs.append("AND ScheduleNo = ?\n");
            sbs.append("AND ImageNo = ?;");

            // The same three values, in this order, are reused by the DELETE below, whose
            // placeholders match these.
            String[] whereArgs = new String[]{
                    iBusinessDate,
                    iScheduleNo,
                    String.valueOf(iImageNo)
            };
            c = db.rawQuery(sbs.toString(), whereArgs);
            // The file name must be read before the row is deleted, since the path below is built
            // from it. If several rows match, only the first one's file is removed. If none match,
            // AttachFilename stays null and no file is touched.
            if (c.moveToFirst()) {
                AttachFilename = c.getString(c.getColumnIndex("AttachFilename"));
            }

            // 画像ファイルを削除
            if (!TextUtils.isEmpty(AttachFilename)) {
                ApplicationInfo applicationInfo = iContext.getPackageManager().getApplicationInfo(iContext.getPackageName(), 0);
                String dataDir = applicationInfo.dataDir;  // データディレクトリ取得
                String FilePath = dataDir + "/" + "PHOTO" + "/" + "SCH" + "/" + iBusinessDate.replaceAll("/", "") + "/" + iScheduleNo + "/" + AttachFilename;
                File attachFile = new File(FilePath);
                // A missing file is skipped, so the database rows are still removed when the file
                // is already gone.
                if (attachFile.exists()) {
                    attachFile.delete();
                }
            }

            StringBuilder DeleteScheduleAttach = new StringBuilder();
            DeleteScheduleAttach.append("DELETE FROM\n");
            DeleteScheduleAttach.append("    T_SCHEDULE_ATTACH\n");
            DeleteScheduleAttach.append("WHERE\n");
            DeleteScheduleAttach.append("    BusinessDate = ?\n");
            DeleteScheduleAttach.append("AND ScheduleNo = ?\n");
            DeleteScheduleAttach.append("AND ImageNo = ?;");
            // Runs after the file removal, with the same bound values as the SELECT.
            db.execSQL(DeleteScheduleAttach.toString(), whereArgs);

            // 添付画像件数を更新する
            StringBuilder sb = new StringBuilder();
            // Recounts rather than decrements, so the stored total matches the rows left even if
            // it was off before. When the last image is removed, the count becomes 0. Only the
            // schedule with the given date and number is updated.
            sb.append("UPDATE T_SCHEDULE\n");
            sb.append("SET AttachEntryAmount = (\n");
            sb.append("    SELECT\n");
            sb.append("    \t  COUNT(*)\n");
            sb.append("    FROM\n");
            sb.append("    \t  T_SCHEDULE_ATTACH\n");
            sb.append("    WHERE\n");
            sb.append("    \t  T_SCHEDULE_ATTACH.BusinessDate = T_SCHEDULE.BusinessDate\n");
            sb.append("    AND T_SCHEDULE_ATTACH.ScheduleNo   = T_SCHEDULE.ScheduleNo\n");
            sb.append(")\n");
            sb.append("WHERE\n");
            sb.append("    T_SCHEDULE.BusinessDate = ?\n");
            sb.append("AND T_SCHEDULE.ScheduleNo   = ?");
            db.execSQL(sb.toString(), new String[]{
                    iBusinessDate,
                    iScheduleNo
            });
        } catch (Exception e) {
            throw e;
        } finally {
            // The cursor is closed before the database, on every path, including a failure partway
            // through.
            if (c != null && !c.isClosed()) {
                c.close();
            }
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
