/*
 * Uploads every file in the image work folder for one of three targets (location, schedule or
 * photo) and, when the server answers with result code "0", stores the response locally and copies
 * each uploaded file into a per-target folder under the app's data directory. Each public method
 * builds the image list, calls its web service with values read from the ComImage singleton, then
 * calls Insert and CopyIamgeFiles. The copy step picks its destination from the singleton's image
 * type, so the singleton must describe the same target for the whole call. Exceptions are logged
 * and turned into false.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.schedule.ComSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadLocationAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadPhotoAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleAttach;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 画像のアップロード関連処理
 *
 */
public class UploadImagefile {
    private static final String TAG = "UploadImagefile";
    /**
     * Static and shared by all three uploads: cleared to "" at the start of each, and set only
     * when a schedule upload gets code "12" and the schedule re-download succeeds, so callers read
     * it after the call returns.
     */
    public static String MessageCode = "";

    /**
     * 画像アップロード（地点画像）
     * 
     * @param context コンテキスト
     * @param ImageTitle 画像タイトル
     * @return 成功した場合はtrue
     */
    public static boolean UploadLocationImage(Context context, String ImageTitle) {
        try {
            // メッセージコード
            MessageCode = "";

            LOG.ProcessLog(TAG, "画像リストの作成", "", "");
            // Every file in the work folder goes into the list with the same title, and
            // CopyIamgeFiles later pairs this list with the server's list by index.
            List<ComImage.ImageList> imageList = getUploadImageList(ImageTitle);

            LOG.ProcessLog(TAG, "アップロード（地点画像）", "", "");
            AppSettings appSetting = new AppSettings(context);
            UploadLocationAttach uploadLocationAttach = new UploadLocationAttach(
                    appSetting.WebServiceUrl(), appSetting.PlsKey());

            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
            UploadLocationAttach.Response responseData = uploadLocationAttach.Execute(ComImage.getInstance()
                    .getLocationId(), imageList);
            // A null response or result code ends the upload with false, before anything is stored
            // or copied.
            if (responseData == null)
                return false;

            if (responseData.ResultCode == null)
                return false;

            // Only "0" counts as success; Insert runs before the copy, so if the copy throws, the
            // catch below returns false even though the local record has already been written.
            if (responseData.ResultCode.equals("0")) {
                LOG.ProcessLog(TAG, "内部データ登録", "", "");
                uploadLocationAttach.Insert(context, ComImage.getInstance().getLocationId(),
                        responseData);

                LOG.ProcessLog(TAG, "アップロード画像の転写", "", "");
                CopyIamgeFiles(context, imageList, responseData.list);

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            // The error is logged and reported only as false; MessageCode stays "".
            LOG.ErrorLog(TAG, "画像アップロード（地点画像）", e);
            return false;
        }
    }

    /**
     * 画像アップロード（スケジュール画像）
     * 
     * @param context コンテキスト
     * @param ImageTitle 画像タイトル
     * @return 成功した場合はtrue
     */
    public static boolean UploadScheduleImage(Context context, String ImageTitle) {
        try {
            // メッセージコード
            MessageCode = "";

            LOG.ProcessLog(TAG, "画像リストの作成", "", "");
            List<ComImage.ImageList> imageList = getUploadImageList(ImageTitle);

            LOG.ProcessLog(TAG, "アップロード（スケジュール画像）", "", "");
            AppSettings appSetting = new AppSettings(context);
            UploadScheduleAttach uploadScheduleAttach = new UploadScheduleAttach(
                    appSetting.WebServiceUrl(), appSetting.PlsKey());

            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
            UploadScheduleAttach.Response responseData = uploadScheduleAttach.Execute(ComImage.getInstance().getBusinessDate(),
                    ComImage.getInstance().getScheduleNo(), imageList);

            // Success needs a non-null response with code "0", after which the response is stored
            // and the files copied, as in the location upload.
            if (responseData != null && responseData.ResultCode.equals("0")) {
                LOG.ProcessLog(TAG, "内部データ登録", "", "");
                uploadScheduleAttach.Insert(context, ComImage.getInstance().getBusinessDate(), ComImage
                        .getInstance().getScheduleNo(), responseData);

                LOG.ProcessLog(TAG, "アップロード画像の転写", "", "");
                CopyIamgeFiles(context, imageList, responseData.list);

                return true;
            }
            else if (responseData.ResultCode.equals("12")) {
                LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "");
                if (ComSchedule.downloadSchedule(context, ComImage.getInstance().getBusinessDate())) {
                    // メッセージの設定
                    MessageCode = "PD00A05001I";
                }
                return false;
            } else {
                return false;
            }

        }
        catch (Exception e) {
            LOG.ErrorLog(TAG, "画像アップロード（スケジュール画像）", e);
            return false;
        }
    }

    /**
     * 画像アップロード（写真画像）
     * 
     * @param context コンテキスト
     * @param ImageTitle 画像タイトル
     * @return 成功した場合はtrue
     */
    public static boolean UploadPhotoImage(Context context, String ImageTitle) {
        try {
            // メッセージコード
            MessageCode = "";

            LOG.ProcessLog(TAG, "画像リストの作成", "", "");
            List<ComImage.ImageList> imageList = getUploadImageList(ImageTitle);

            LOG.ProcessLog(TAG, "アップロード（写真画像）", "", "");
            AppSettings appSetting = new AppSettings(context);
            UploadPhotoAttach uploadPhotoAttach = new UploadPhotoAttach(
                    appSetting.WebServiceUrl(), appSetting.PlsKey());

            LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
            // The photo's latitude and longitude are sent with the images and passed again to
            // Insert on success.
            UploadPhotoAttach.Response responseData = uploadPhotoAttach.Execute(ComImage.getInstance().getPhotoId(),
                    ComImage.getInstance().getLatitude(), ComImage.getInstance().getLongitude(),
                    imageList);
            if (responseData == null)
                return false;

            if (responseData.ResultCode == null)
                return false;

            if (responseData.ResultCode.equals("0")) {
                LOG.ProcessLog(TAG, "内部データ登録", "", "");
                uploadPhotoAttach.Insert(context, ComImage.getInstance().getPhotoId(),
                        ComImage.getInstance().getLatitude(), ComImage.getInstance().getLongitude(),
                        responseData);

                LOG.ProcessLog(TAG, "プロパティ保持", "", "写真ID=" + responseData.PhotoId);
                // プロパティに写真IDを保存
                ComImage.getInstance().setPhotoId(responseData.PhotoId);

                LOG.ProcessLog(TAG, "アップロード画像の転写", "", "");
                CopyIamgeFiles(context, imageList, responseData.list);

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画像アップロード（写真画像）", e);
            return false;
        }
    }

    /**
     * アップロード画像のリストを作成
     *
     * @param imageTitle 画像タイトル
     * @return 作業フォルダ内の画像リスト
     */
    private static List<ComImage.ImageList> getUploadImageList(String imageTitle) throws Exception {
        try {
            // 作業フォルダ
            String workdir = ComImage.getInstance().getWorkFileDir();

            List<ComImage.ImageList> imageList = new ArrayList<ComImage.ImageList>();
            // Uses a 24-hour clock with zero padding, so a file last modified at 9:05:03 pm gets
            // the time part "21:05:03".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
            File[] list = new File(workdir).listFiles();
            for (int i = 0; i < list.length; i++) {
                File file = list[i];
                ComImage.ImageList image = new ComImage.ImageList();
                // ImageNo stays null for new uploads; Path holds the work folder, and
                // AttachFilename is the bare name within it.
                image.ImageNo = null;
                image.ImageTitle = imageTitle;
                image.PhotographyDatetime = sdf.format(new Date(file.lastModified()));
                image.AttachFilename = file.getName();
                image.Path = file.getParent();
                imageList.add(image);
            }

            return imageList;

        } catch (Exception e) {
            // Rethrown unchanged, so the caller's catch logs it and returns false.
            throw e;
        }
    }

    /**
     * Fileのコピー
     *
     * @param context コンテキスト
     * @param uploadList アップロードした画像のリスト
     * @param responseList レスポンスの画像リスト（コピー先のファイル名）
     */
    private static void CopyIamgeFiles(Context context, List<ComImage.ImageList> uploadList,
            List<ComImage.ImageList> responseList) throws Exception {
        FileChannel inFc = null;
        FileChannel outFc = null;
        try {

            // レスポンスがない場合はコピーしない
            if (responseList == null)
                return;

            // An empty or missing server list means there is nothing to copy, and the upload still
            // counts as successful.
            if(responseList.size()<=0)
                return;

            // 作業フォルダ
            String workdir = ComImage.getInstance().getWorkFileDir();

            PackageManager pm = context.getPackageManager();
            String appName = context.getPackageName();
            // dataDir of this package is the root under which every destination folder is built.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(appName, 0);
            // 格納先
            String imagedir = null;

            // 地点画像
            if (ComImage.getInstance().getImageType().equals("1")) {
                imagedir = applicationInfo.dataDir + "/PHOTO/LOC/"
                        + ComImage.getInstance().getLocationId();
            }
            // スケジュール画像
            else if (ComImage.getInstance().getImageType().equals("2")) {
                imagedir = applicationInfo.dataDir + "/PHOTO/SCH/"
                        + ComImage.getInstance().getBusinessDate().replace("/", "")
                        + "/" + ComImage.getInstance().getScheduleNo();
            }
            // 写真画像
            else if (ComImage.getInstance().getImageType().equals("3")) {
                imagedir = applicationInfo.dataDir + "/PHOTO/MAP/"
                        + ComImage.getInstance().getPhotoId();
            }

            // The i-th local file is saved under the i-th name from the response; the loop is
            // bounded by the upload list, so the response list needs at least as many entries.
            for (int i = 0; i <= uploadList.size() - 1; i++) {

                File fromImg = new File(workdir, uploadList.get(i).AttachFilename);
                File toImg = new File(imagedir, responseList.get(i).AttachFilename);

                File file = new File(imagedir);
                // A response name such as "../x" resolves outside imagedir and aborts the copy
                // with IOException, leaving files copied earlier in place.
                if (!isInsideDir(file, toImg))
                    throw new IOException("不正なファイル名: " + responseList.get(i).AttachFilename);
                // The folder is created only after the name has passed the check, so a rejected
                // name never creates a directory.
                if (!file.exists())
                    // 保存ディレクトリ作成
                    file.mkdirs();

                inFc = new FileInputStream(fromImg).getChannel();
                outFc = new FileOutputStream(toImg).getChannel();

                // Copies the whole file from position 0; FileOutputStream has already truncated
                // any existing destination, so a file with the same name is overwritten.
                inFc.transferTo(0, inFc.size(), outFc);

                // The channels are closed on every pass so one pair stays open at a time; the
                // finally block closes only the pair left open by an exception.
                inFc.close();
                outFc.close();

            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (inFc != null && inFc.isOpen()) {
                inFc.close();
            }
            if (outFc != null && outFc.isOpen()) {
                outFc.close();
            }
        }

    }

    /**
     * ファイルが指定フォルダ直下または配下にあるか判定
     *
     * @param dir フォルダ
     * @param file ファイル
     * @return フォルダ内の場合はtrue
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling folder from matching, so base ".../12/" rejects
        // ".../123/a.jpg", and the folder itself does not count as inside.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
