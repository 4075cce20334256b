/*
 * Keeps the app's local copy of server data in step with a web service. Each download method reads
 * the service URL and key from AppSettings, builds a serverapi client, calls Execute (most of them
 * pass the category's last saved download stamp), writes the returned rows through the client's
 * Insert, and only then stores the response's DownloadDate as the new stamp. deleteDownloadData
 * runs the reverse path: in one SQLite transaction it empties the downloaded tables and attachment
 * folders and resets the stamps, so the next round of downloads starts again from the oldest
 * stamp. getWarningCount and initializeSensor read the M_WARNING rows that deleteDownloadData
 * clears. Any exception is rethrown to the caller, and the boolean results tell apart the
 * service's answers.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadAccount;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadCompany;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadGroup;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationFileAttachItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadLocationLeast;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadMessage;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadOtherUser;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadPhoto;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadPhotoAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleFileAttachItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleTemplate;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadStatus;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadSystem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadTerminalSetting;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadWarning;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * ダウンロードクラス
 *
 */
public class Download {

    /* TAG */
    private static final String TAG = "Download";

    /**
     * ダウンロードデータ削除
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean deleteDownloadData(Context context) throws Exception {

        // Every exception is rethrown, so the caller gets either true after a commit or an
        // exception; false is never actually returned.
        boolean flag = false;
        SQLiteDatabase db = null;

        try {

            // Only dataDir from this lookup is used: it is the root of the PHOTO folders emptied
            // below.
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),0);

            ComSQLite comSQLite = new ComSQLite(context);
            db = comSQLite.getWritableDatabase();
            // All DELETE and SQLITE_SEQUENCE statements commit together in the finally block. A
            // throw from any statement, from deleteFolder or from saveDownloadDatetime rolls them
            // all back, but files already deleted from disk stay deleted.
            db.beginTransaction();

            // システム情報
            db.execSQL("DELETE FROM M_SYSTEM;");

            // 企業情報
            db.execSQL("DELETE FROM M_COMPANY;");

            // アカウント一覧
            db.execSQL("DELETE FROM M_ACCOUNT;");

            // 他担当者一覧
            db.execSQL("DELETE FROM T_OTHER_USER;");
            // Resetting the SQLITE_SEQUENCE row makes AUTOINCREMENT ids start again at 1. If the
            // table has no sequence row yet, the UPDATE changes nothing and is harmless.
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_OTHER_USER';");

            // 他担当者グループ関連
            db.execSQL("DELETE FROM T_OTHER_USER_GROUP;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_OTHER_USER_GROUP';");

            // ステータス一覧
            db.execSQL("DELETE FROM M_STATUS;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_STATUS';");

            // 警報設定
            db.execSQL("DELETE FROM M_WARNING;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_WARNING';");

            // 品目情報
            db.execSQL("DELETE FROM M_ITEM;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_ITEM';");

            // 地点情報
            db.execSQL("DELETE FROM M_LOCATION;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_LOCATION';");

            // 地点情報添付画像
            db.execSQL("DELETE FROM M_LOCATION_ATTACH;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_LOCATION_ATTACH';");

            // 地点情報添付画像フォルダ
            File foderLocAttach = new File(applicationInfo.dataDir + "/PHOTO/LOC");
            // deleteFolder removes only files. The LOC folder and any subfolders stay in place,
            // empty, so later file downloads still find the directory tree.
            deleteFolder(foderLocAttach);

            // 地点情報添付ファイル
            db.execSQL("DELETE FROM M_LOCATION_FILE_ATTACH;");
            // File attachments live under the log storage path, not under dataDir like the images.
            // A missing folder makes deleteFolder return without error.
            File foderLocFileAttach = new File(LOG.getStoragePath() + "/pls/FILE/LOC");
            deleteFolder(foderLocFileAttach);

            // 写真情報
            db.execSQL("DELETE FROM T_PHOTO;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_PHOTO';");

            // 写真情報添付画像
            db.execSQL("DELETE FROM T_PHOTO_ATTACH;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_PHOTO_ATTACH';");
            File foderPhotoAttach = new File(applicationInfo.dataDir + "/PHOTO/MAP");
            deleteFolder(foderPhotoAttach);

            // スケジュール管理
            db.execSQL("DELETE FROM T_SCHEDULE;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_SCHEDULE';");

            // スケジュール添付画像
            db.execSQL("DELETE FROM T_SCHEDULE_ATTACH;");
            File foderScheAttach = new File(applicationInfo.dataDir + "/PHOTO/SCH");
            deleteFolder(foderScheAttach);

            // スケジュール添付ファイル
            db.execSQL("DELETE FROM T_SCHEDULE_FILE_ATTACH;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_SCHEDULE_FILE_ATTACH';");
            File foderScheFileAttach = new File(LOG.getStoragePath() + "/pls/FILE/SCH");
            deleteFolder(foderScheFileAttach);

            // スケジュール作業項目
            db.execSQL("DELETE FROM T_SCHEDULE_ITEM;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_SCHEDULE_ITEM';");

            // スケジュールテンプレート
            db.execSQL("DELETE FROM M_SCHEDULE_TEMPLATE;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'M_SCHEDULE_TEMPLATE';");

            // 他担当者スケジュール管理
            db.execSQL("DELETE FROM T_SCHEDULE_OTHER_USER;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_SCHEDULE_OTHER_USER';");

            // 他担当者スケジュール添付画像
            db.execSQL("DELETE FROM T_SCHEDULE_OTHER_USER_ATTACH;");

            // 他担当者スケジュール添付ファイル
            db.execSQL("DELETE FROM T_SCHEDULE_OTHER_USER_FILE_ATTACH;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_SCHEDULE_OTHER_USER_FILE_ATTACH';");

            // 他担当者スケジュール作業項目
            db.execSQL("DELETE FROM T_SCHEDULE_OTHER_USER_ITEM;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_SCHEDULE_OTHER_USER_ITEM';");

            // メッセージ情報
            db.execSQL("DELETE FROM T_MESSAGE;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_MESSAGE';");

            // ステータス履歴データ
            db.execSQL("DELETE FROM T_STATUS_HISTORY;");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME = 'T_STATUS_HISTORY';");

            // ダウンロード通信結果ステータス履歴データ(送信済みを削除する。)
            db.execSQL("DELETE FROM T_RESULT_STATUS_HISTORY WHERE SendFlag = '1';");
            // The counter is set to the largest remaining _id plus one, so the next insert gets
            // two above that. Example: ids 3 and 7 remain → SEQ 8 → next id 9. With the table
            // empty, IFNULL gives -1+1 = 0 and the next id is 1.
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=(SELECT IFNULL(MAX(_id),-1)+1 FROM T_RESULT_STATUS_HISTORY) WHERE NAME = 'T_RESULT_STATUS_HISTORY';");

            // ダウンロード日時保存
            saveDownloadDatetime(context);

            // This only marks the transaction. The commit itself happens in endTransaction in the
            // finally block.
            db.setTransactionSuccessful();
            flag = true;

        } catch (Exception e) {
            throw e;

        } finally {
            // The same block commits or rolls back and then closes. It is skipped when db was
            // never opened because ComSQLite or getWritableDatabase threw.
            if (db != null) {
                if (db.isOpen()) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        return flag;
    }

    /**
     * システムログ削除
     *
     * @param context
     * @param retentionPeriod
     * @return
     * @throws Exception
     */
    public static boolean deleteSystemLog(Context context, String retentionPeriod) throws Exception {

        boolean flag = false;
        SQLiteDatabase db = null;

        try {

            // Integer.valueOf throws NumberFormatException for null or non-numeric text, and that
            // exception goes to the caller. The parsed value is subtracted as days: "7" gives a
            // cutoff seven days before now.
            int week = Integer.valueOf(retentionPeriod);

            // The locale affects only calendar rules; the time zone is the device default, so the
            // cutoff is in local time.
            Calendar cal = Calendar.getInstance(Locale.JAPAN);
            cal.add(Calendar.DATE, week * -1);

            // The comparison below is on text. It orders dates correctly only if
            // ComOther.toDateFormat uses the same fixed-width format as the stored LogDatetime
            // values.
            String strDate = ComOther.toDateFormat(cal.getTime());

            // システムログ削除
            ComSQLite comSQLite = new ComSQLite(context);
            db = comSQLite.getWritableDatabase();

            // This is a single statement without an explicit transaction. Rows stamped exactly at
            // the cutoff are deleted too, because of <=.
            db.execSQL(
                    "DELETE\n" +
                            "FROM\n" +
                            "    T_SYSTEM_LOG\n" +
                            "WHERE\n" +
                            "    LogDatetime <= ? ",
                    new String[]{strDate});

            // Reached only if the DELETE did not throw, so this method too returns true or throws.
            flag = true;

        } catch (Exception e) {
            throw e;

        } finally {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }

        return flag;
    }

    /**
     * ダウンロード日時保存
     *
     * @param context
     * @throws Exception
     */
    private static void saveDownloadDatetime(Context context) throws Exception {

        try {

            AppSettings appSet = new AppSettings(context);

            // Each category stamp is set to the oldest value, so the next incremental request for
            // that category starts from the very beginning. The group stamp is not among them;
            // downloadGroup empties its table before every fetch.
            appSet.DownloadDate("");
            appSet.DownloadDateSystem("1900/01/01 00:00:00.000");
            appSet.DownloadDateCompany("1900/01/01 00:00:00.000");
            appSet.DownloadDateAccount("1900/01/01 00:00:00.000");
            appSet.DownloadDateStatus("1900/01/01 00:00:00.000");

            // Warning and item stamps are reset alongside their tables M_WARNING and M_ITEM.
            appSet.DownloadDateWarning("1900/01/01 00:00:00.000");
            appSet.DownloadDateItem("1900/01/01 00:00:00.000");

            appSet.DownloadDateLocation("1900/01/01 00:00:00.000");
            appSet.DownloadDateLocationImage("1900/01/01 00:00:00.000");
            appSet.DownloadDateLocationFileAttachItem("1900/01/01 00:00:00.000");

            appSet.DownloadDatePhoto("1900/01/01 00:00:00.000");
            appSet.DownloadDatePhotoImage("1900/01/01 00:00:00.000");

            // All four schedule stamps go back together, matching the schedule tables and folders
            // cleared in deleteDownloadData.
            appSet.DownloadDateSchedule("1900/01/01 00:00:00.000");
            appSet.DownloadDateScheduleImage("1900/01/01 00:00:00.000");
            appSet.DownloadDateScheduleFileAttachItem("1900/01/01 00:00:00.000");
            appSet.DownloadDateScheduleItem("1900/01/01 00:00:00.000");

            // Stamps for other users' data are reset here, although downloadOtherUser also empties
            // its own table each time it runs.
            appSet.DownloadDateOtherUser("1900/01/01 00:00:00.000");
            appSet.DownloadDateScheduleOtherUser("1900/01/01 00:00:00.000");
            appSet.DownloadDateScheduleImageOtherUser("1900/01/01 00:00:00.000");
            appSet.DownloadDateScheduleOtherUserFileAttachItem("1900/01/01 00:00:00.000");
            appSet.DownloadDateScheduleOtherUserItem("1900/01/01 00:00:00.000");

            appSet.DownloadDateMessage("1900/01/01 00:00:00.000");

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * フォルダ内一括削除処理
     *
     * @param dir
     * @throws Exception
     */
    private static void deleteFolder(File dir) throws Exception {

        try {
            // listFiles returns null when the path does not exist or is not a directory, so a
            // missing folder is a silent no-op.
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                // The exists() check skips entries removed since the listing was taken.
                if (file.exists()) {

                    if (file.isDirectory()) {
                        // The recursion empties subfolders but never deletes a directory itself.
                        deleteFolder(file);

                    } else if (file.isFile()) {
                        deleteFile(file);
                    }
                }
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * ファイル削除処理
     *
     * @param file
     * @throws Exception
     */
    private static void deleteFile(File file) throws Exception {

        try {

            if (file.exists()) {
                // The boolean from delete() is ignored, so a file that cannot be removed is
                // skipped without an error.
                file.delete();
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * ダウンロード処理　システム情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadSystem(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadSystem download = new DownloadSystem(appSet.WebServiceUrl(), appSet.PlsKey());
            // The saved system stamp is sent as the starting point of the request. After
            // deleteDownloadData it is the 1900 value.
            DownloadSystem.Response res = download.Execute(appSet.DownloadDateSystem());
            // Success means a non-null response with ResultCode "0". Any other code logs a failure
            // and returns false. A null ResultCode throws NullPointerException here, because
            // equals is called on it.
            if (res != null && res.ResultCode.equals("0")) {
                // An empty list still counts as success (flag is set below), but the stamp is not
                // advanced, so the next call asks from the same point.
                if (res.SYSTEM != null && res.SYSTEM.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "システム情報　データ" + res.SYSTEM.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "システム情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.SYSTEM);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "システム情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateSystem(res.DownloadDate);

                    // ログの設定値を保存
                    appSet.LogValid(res.SYSTEM.get(0).LogValid);
                    appSet.LogLevel(res.SYSTEM.get(0).LogLevel);

                } else {
                    LOG.Error(TAG, "ダウンロード", "システム情報　データ0件");
                }

                // Reached for both the data and the empty-list branches, so only a bad response
                // returns false.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "システム情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　企業情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadCompany(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadCompany download = new DownloadCompany(appSet.WebServiceUrl(), appSet.PlsKey());
            // The same request–insert–stamp pattern as downloadSystem, using the company stamp.
            DownloadCompany.Response res = download.Execute(appSet.DownloadDateCompany());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.COMPANY != null && res.COMPANY.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "企業情報　データ" + res.COMPANY.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "企業情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.COMPANY);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "企業情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateCompany(res.DownloadDate);

                } else {
                    LOG.Error(TAG, "ダウンロード", "企業情報　データ0件");
                }

                // An empty list is logged as an error but still returns true. Only a failed
                // response returns false.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "企業情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　アカウント情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadAccount(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadAccount download = new DownloadAccount(appSet.WebServiceUrl(), appSet.PlsKey());
            // The account stamp is sent. The result follows the downloadSystem rules: true for "0"
            // with or without rows.
            DownloadAccount.Response res = download.Execute(appSet.DownloadDateAccount());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.ACCOUNT != null && res.ACCOUNT.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "アカウント情報　データ" + res.ACCOUNT.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "アカウント情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.ACCOUNT);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "アカウント情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateAccount(res.DownloadDate);

                } else {
                    LOG.Error(TAG, "ダウンロード", "アカウント情報　データ0件");
                }

                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "アカウント情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　ステータス情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadStatus(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadStatus download = new DownloadStatus(appSet.WebServiceUrl(), appSet.PlsKey());
            // Same pattern. An empty status list is logged as a normal process entry rather than
            // an error.
            DownloadStatus.Response res = download.Execute(appSet.DownloadDateStatus());
            if (res != null && res.ResultCode.equals("0")) {

                if (res.STATUS != null && res.STATUS.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "ステータス情報　データ" + res.STATUS.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "ステータス情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.STATUS);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "ステータス情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateStatus(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "ステータス情報　データ0件");
                }

                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "ステータス情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　地点情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadLocation(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            String result = "0";
            // The stamp is read once before the loop. Every page asks from that same stamp even
            // though the saved stamp is updated after each page, which keeps the offsets
            // consistent.
            String date = appSet.DownloadDateLocation();
            int index = 0;

            do {
                // A new client is built for each page request.
                DownloadLocationLeast download = new DownloadLocationLeast(appSet.WebServiceUrl(), appSet.PlsKey());
                DownloadLocationLeast.Response res = download.Execute(date, index);
                // Unlike most methods here, a null ResultCode is treated as a failure instead of
                // throwing.
                if (res != null && res.ResultCode != null) {
                    result = res.ResultCode;

                    if (result.equals("0")) {
                        if (res.LOCATION != null && res.LOCATION.size() > 0) {

                            LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報　データ" + res.LOCATION.size() + "件");

                            LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報　内部データ登録");

                            // データ登録
                            download.Insert(context, res.LOCATION);

                            // The stamp is saved after each page, so if a later page fails, the
                            // pages already stored are not asked for again from the old stamp.
                            LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報　ダウンロード日時=" + res.DownloadDate);

                            // プリファレンス書き込み
                            appSet.DownloadDateLocation(res.DownloadDate);

                            // 1000件未満なら最終ページ
                            if (res.LOCATION.size() < 1000) {
                                break;
                            }

                            // The offset steps by the page size, so the next request starts at the
                            // next unread row.
                            index = index + 1000;

                        } else {
                            LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報　データ0件");
                            break;
                        }

                    } else {
                        LOG.Error(TAG, "ダウンロード", "地点情報　失敗");
                        break;
                    }

                } else {
                    LOG.Error(TAG, "ダウンロード", "地点情報　失敗");
                    break;
                }

            } while (result.equals("0"));

            // Reached after every break, including the failure ones, so this method returns true
            // unless an exception is thrown.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　地点情報（添付画像）
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadLocationAttach(Context context, String locCode) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadLocationAttach download = new DownloadLocationAttach(appSet.WebServiceUrl(), appSet.PlsKey());
            // The request is scoped to one location code and uses the shared location-image stamp,
            // so calls for different codes advance the same stamp.
            DownloadLocationAttach.Response res = download.Execute(locCode, appSet.DownloadDateLocationImage());
            // A null ResultCode throws here. Any other non-"0" code is only logged, and the method
            // still returns true below.
            if (res != null && res.ResultCode.equals("0")) {
                if (res.LOCATION_ATTACH != null && res.LOCATION_ATTACH.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付画像）　データ" + res.LOCATION_ATTACH.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付画像）　内部データ登録");

                    // データ登録
                    download.Insert(context, res.LOCATION_ATTACH);

                    // Rows are registered before their image files are fetched.
                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付画像）　画像ファイルダウンロード");

                    // 画像ファイルダウンロード
                    download.FileDownload(context, res.LOCATION_ATTACH);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付画像）　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateLocationImage(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付画像）　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "地点情報（添付画像）　失敗");
            }

            // Set on every path that does not throw, including the failure branch.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　地点情報（添付ファイル）
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadLocationFileAttachItem(Context context, String locCode) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadLocationFileAttachItem download = new DownloadLocationFileAttachItem(appSet.WebServiceUrl(), appSet.PlsKey());
            // The same per-location scoping and shared stamp as downloadLocationAttach, but with
            // no file download step here.
            DownloadLocationFileAttachItem.Response res = download.Execute(locCode, appSet.DownloadDateLocationFileAttachItem());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.LOCATION_FILEATTACHITEM != null && res.LOCATION_FILEATTACHITEM.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付ファイル）　データ" + res.LOCATION_FILEATTACHITEM.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付ファイル）　内部データ登録");

                    // データ登録
                    download.Insert(context, res.LOCATION_FILEATTACHITEM);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付ファイル）　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateLocationFileAttachItem(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "地点情報（添付ファイル）　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "地点情報（添付ファイル）　失敗");
            }

            // Returns true even when the service reported failure. Only an exception signals an
            // error.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　写真情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadPhoto(Context context, String userId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadPhoto download = new DownloadPhoto(appSet.WebServiceUrl(), appSet.PlsKey());
            // The request is scoped by userId and starts from the saved photo stamp.
            DownloadPhoto.Response res = download.Execute(userId, appSet.DownloadDatePhoto());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.PHOTO != null && res.PHOTO.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報　データ" + res.PHOTO.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.PHOTO);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDatePhoto(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "写真情報　失敗");
            }

            // As with the location methods, a failure code is logged and true is still returned.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　写真情報（添付画像）
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadPhotoAttach(Context context, String groupId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadPhotoAttach download = new DownloadPhotoAttach(appSet.WebServiceUrl(), appSet.PlsKey());
            // The request is scoped by groupId. Rows are inserted, then their image files are
            // downloaded, then the photo-image stamp is saved.
            DownloadPhotoAttach.Response res = download.Execute(groupId, appSet.DownloadDatePhotoImage());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.PHOTO_ATTACH != null && res.PHOTO_ATTACH.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報（添付画像）　データ" + res.PHOTO_ATTACH.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報（添付画像）　内部データ登録");

                    // データ登録
                    download.Insert(context, res.PHOTO_ATTACH);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報（添付画像）　画像ファイルダウンロード");

                    // 画像ファイルダウンロード
                    download.FileDownload(context, res.PHOTO_ATTACH);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報（添付画像）　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDatePhotoImage(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "写真情報（添付画像）　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "写真情報（添付画像）　失敗");
            }

            // Set regardless of the ResultCode branch taken.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　メッセージ情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadMessage(Context context, String userId, String groupId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadMessage download = new DownloadMessage(appSet.WebServiceUrl(), appSet.PlsKey());
            // The third argument is an empty string, not the saved message stamp. The stamp
            // written below is not read by this method.
            DownloadMessage.Response res = download.Execute(userId, groupId, "");
            if (res != null && res.ResultCode.equals("0")) {
                if (res.MESSAGE != null && res.MESSAGE.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "メッセージ情報　データ" + res.MESSAGE.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "メッセージ情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.MESSAGE);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "メッセージ情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateMessage(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "メッセージ情報　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "メッセージ情報　失敗");
            }

            // A failure code is logged but still returns true.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　スケジュール情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadSchedule(Context context, String userId, String groupId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadSchedule download = new DownloadSchedule(appSet.WebServiceUrl(), appSet.PlsKey());
            // The request is scoped by user and group and starts from the saved schedule stamp.
            DownloadSchedule.Response res = download.Execute(userId, groupId, appSet.DownloadDateSchedule());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.SCHEDULE != null && res.SCHEDULE.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報　データ" + res.SCHEDULE.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.SCHEDULE);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateSchedule(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "スケジュール情報　失敗");
            }

            // Returns true for both success and failure codes.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　スケジュール情報（添付画像）
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadScheduleAttach(Context context, String userId, String groupId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadScheduleAttach download = new DownloadScheduleAttach(appSet.WebServiceUrl(), appSet.PlsKey());
            // Same user and group scoping with the schedule-image stamp. Unlike the location and
            // photo image methods, Insert also receives userId and groupId.
            DownloadScheduleAttach.Response res = download.Execute(userId, groupId, appSet.DownloadDateScheduleImage());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.SCHEDULE_ATTACH != null && res.SCHEDULE_ATTACH.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付画像）　データ" + res.SCHEDULE_ATTACH.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付画像）　内部データ登録");

                    // データ登録
                    download.Insert(context, userId, groupId, res.SCHEDULE_ATTACH);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付画像）　画像ファイルダウンロード");

                    // 画像ファイルダウンロード
                    download.FileDownload(context, res.SCHEDULE_ATTACH);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付画像）　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateScheduleImage(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付画像）　データ0件");
                }

                // Inside the success branch: a failure code returns false here, unlike the other
                // attachment methods.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "スケジュール情報（添付画像）　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　スケジュール情報（添付ファイル）
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadScheduleFileAttachItem(Context context, String userId, String groupId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadScheduleFileAttachItem download = new DownloadScheduleFileAttachItem(appSet.WebServiceUrl(), appSet.PlsKey());
            // Same user and group scoping, using the schedule file-attachment stamp. No files are
            // fetched here, only rows.
            DownloadScheduleFileAttachItem.Response res = download.Execute(userId, groupId, appSet.DownloadDateScheduleFileAttachItem());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.SCHEDULE_FILEATTACHITEM != null && res.SCHEDULE_FILEATTACHITEM.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付ファイル）　データ" + res.SCHEDULE_FILEATTACHITEM.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付ファイル）　内部データ登録");

                    // データ登録
                    download.Insert(context, res.SCHEDULE_FILEATTACHITEM);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付ファイル）　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateScheduleFileAttachItem(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（添付ファイル）　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "スケジュール情報（添付ファイル）　失敗");
            }

            // Set whatever the ResultCode, so a failure code still returns true.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　スケジュール情報（集荷・配送）
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadScheduleItem(Context context, String userId, String groupId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadScheduleItem download = new DownloadScheduleItem(appSet.WebServiceUrl(), appSet.PlsKey());
            // User and group scoped, using the schedule-item stamp.
            DownloadScheduleItem.Response res = download.Execute(userId, groupId, appSet.DownloadDateScheduleItem());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.SCHEDULE_ITEM != null && res.SCHEDULE_ITEM.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（集荷・配送）　データ" + res.SCHEDULE_ITEM.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（集荷・配送）　内部データ登録");

                    // データ登録
                    download.Insert(context, res.SCHEDULE_ITEM);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（集荷・配送）　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateScheduleItem(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュール情報（集荷・配送）　データ0件");
                }

            } else {
                LOG.Error(TAG, "ダウンロード", "スケジュール情報（集荷・配送）　失敗");
            }

            // Returns true for both success and failure codes.
            flag = true;

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　スケジュールテンプレート情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadTemplate(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadScheduleTemplate download = new DownloadScheduleTemplate(appSet.WebServiceUrl(), appSet.PlsKey());

            LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュールテンプレート情報　内部データ削除");

            // データ削除
            download.Delete(context);

            // No date stamp is used. The request is keyed by company, user and group IDs from
            // preferences, and the response replaces the whole set.
            DownloadScheduleTemplate.Response res = download.Execute(appSet.CompanyId(), appSet.UserId(), appSet.GroupId());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.TEMPLATE != null && res.TEMPLATE.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュールテンプレート情報　データ" + res.TEMPLATE.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュールテンプレート情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.TEMPLATE);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "スケジュールテンプレート情報　データ0件");
                }

                // True only for ResultCode "0", whether or not any templates came back.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "スケジュールテンプレート情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　警報設定情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadWarning(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadWarning download = new DownloadWarning(appSet.WebServiceUrl(), appSet.PlsKey());
            // Incremental request from the saved warning stamp.
            DownloadWarning.Response res = download.Execute(appSet.DownloadDateWarning());
            if (res != null && res.ResultCode.equals("0")) {
                if (res.WARNING != null && res.WARNING.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "警報設定情報　データ" + res.WARNING.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "警報設定情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.WARNING);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "警報設定情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateWarning(res.DownloadDate);

                    // 警報フラグ更新
                    appSet.WarningFlag("1");

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "警報設定情報　データ0件");
                }

                // Success with zero rows still returns true.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "警報設定情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * 警報設定数取得
     *
     * @param context
     * @return 警報設定数
     * @throws Exception
     */
    public static Integer getWarningCount(Context context) throws Exception {

        Integer warningCount = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            ComSQLite comSQLite = new ComSQLite(context);
            db = comSQLite.getReadableDatabase();

            // Counts only rows with WarningNo 26 and ValidFlag "1", the same filter
            // initializeSensor uses for its branch numbers.
            cursor = db.rawQuery(
                    "SELECT\n" +
                            "    COUNT(*) AS WarningCount\n" +
                            "FROM\n" +
                            "    M_WARNING\n" +
                            "WHERE\n" +
                            "    WarningNo = ?\n" +
                            "AND ValidFlag = ?",
                    new String[]{String.valueOf(26), "1"});

            // COUNT(*) yields exactly one row, so the loop assigns once.
            while (cursor.moveToNext()) {
                warningCount = cursor.getInt(cursor.getColumnIndex("WarningCount"));
            }

        } catch (Exception e) {
            // 取得失敗時は0件とする
            warningCount = 0;

        } finally {
            // Both the cursor and the database are closed whether or not the query succeeded.
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }
        return warningCount;
    }

    /**
     * 警報設定データより分岐番号を抽出し、センサー種類別設定内にセットする。
     *
     * @param context
     * @throws Exception
     */
    public static void initializeSensor(Context context) throws Exception {

        // Gathers the branch numbers of the valid warnings, which are the only values a sensor may
        // keep.
        List<Integer> branchNoList = new ArrayList<Integer>();

        ComSQLite comSQLite = new ComSQLite(context);
        // This opens outside the try, so a failure here reaches the caller without the cleanup
        // below.
        SQLiteDatabase db = comSQLite.getReadableDatabase();

        Cursor c = null;

        try {

            c = db.rawQuery(
                    "SELECT\n" +
                            "    WarningBranchNo\n" +
                            "FROM\n" +
                            "    M_WARNING\n" +
                            "WHERE\n" +
                            "    WarningNo = ?\n" +
                            "AND ValidFlag = ?",
                    new String[]{String.valueOf(26), "1"});

            // moveToFirst returns false on an empty result, so the body never runs and the list
            // stays empty.
            for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
                branchNoList.add(c.getInt(c.getColumnIndex("WarningBranchNo")));
            }

        } catch (Exception e) {
            throw e;

        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }

            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }

        // This step starts only after the cursor and database are closed, so no database handle
        // stays open while preferences are rewritten.
        try {

            AppSettings appSet = new AppSettings(context);
            // A map of saved devices keyed by address. Only the values are changed while
            // iterating, so the key-set loop is not disturbed.
            LinkedHashMap<String, AppSettings.DeviceAttr> sensorConnected = appSet.BluetoothLeDevice();

            for (String address : sensorConnected.keySet()) {

                Integer branchNo = null;

                // Linear search for the device's current branch number. equals is called on the
                // list element, so a null device value never matches.
                for (Integer info : branchNoList) {
                    if (info.equals(sensorConnected.get(address).WarningBranchNo)) {
                        branchNo = info;
                        break;
                    }
                }

                // 分岐番号を設定
                sensorConnected.get(address).WarningBranchNo = branchNo;
            }
            // The whole map is written back, so every device entry is saved, changed or not.
            appSet.BluetoothLeDevice(sensorConnected);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * ダウンロード処理　品目情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadItem(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadItem download = new DownloadItem(appSet.WebServiceUrl(), appSet.PlsKey());
            // Incremental request from the saved item stamp.
            DownloadItem.Response res = download.Execute(appSet.DownloadDateItem());
            if (res != null && res.ResultCode.equals("0")) {

                if (res.ITEM != null && res.ITEM.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "品目情報　データ" + res.ITEM.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "品目情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.ITEM);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "品目情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateItem(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "品目情報　データ0件");
                }

                // True for ResultCode "0" with or without rows, false otherwise.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "品目情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * スケジュールテンプレート件数取得
     *
     * @param context
     * @return テンプレート件数
     * @throws Exception
     */
    public static Integer getTemplcateCount(Context context) throws Exception {

        Integer templateCount = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            ComSQLite comSQLite = new ComSQLite(context);
            db = comSQLite.getReadableDatabase();

            // Counts every template row with no filter. The leading space and trailing semicolon
            // do not change the query.
            cursor = db.rawQuery(
                    " SELECT\n" +
                            "    COUNT(*) AS TemplateCount\n" +
                            "FROM\n" +
                            "    M_SCHEDULE_TEMPLATE\n" +
                            ";",
                    null);

            // A single COUNT row, read once.
            while (cursor.moveToNext()) {
                templateCount = cursor.getInt(cursor.getColumnIndex("TemplateCount"));
            }

        } catch (Exception e) {
            // 取得失敗時は0件とする
            templateCount = 0;

        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }
        return templateCount;
    }

    /**
     * ダウンロード処理　グループ情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadGroup(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadGroup download = new DownloadGroup(appSet.WebServiceUrl(), appSet.PlsKey());

            // The group stamp is read before the delete and is the only stamp here that
            // saveDownloadDatetime never resets.
            String date = appSet.DownloadDateGroup();

            LOG.ProcessLog(TAG, "ダウンロード", "", "グループ情報　内部データ削除");

            // データ削除
            download.Delete(context);

            DownloadGroup.Response res = download.Execute(date);
            // A null response or null ResultCode is treated as failure rather than throwing.
            if (res != null && res.ResultCode != null && res.ResultCode.equals("0")) {
                if (res.GROUP != null && res.GROUP.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "グループ情報　データ" + res.GROUP.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "グループ情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.GROUP);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "グループ情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateGroup(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "グループ情報　データ0件");
                }

                // Returns true for "0" with or without rows, and false for any other outcome that
                // does not throw.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "グループ情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　他担当者情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadOtherUser(Context context, String groupId) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadOtherUser download = new DownloadOtherUser(appSet.WebServiceUrl(), appSet.PlsKey());

            // データ削除
            LOG.ProcessLog(TAG, "ダウンロード", "", "他担当者情報　内部データ削除");

            // 全件削除
            download.Delete(context);

            // Note the argument order: the saved stamp comes first and groupId second, unlike the
            // scoped calls above, which put IDs first.
            DownloadOtherUser.Response res = download.Execute(appSet.DownloadDateOtherUser(), groupId);
            if (res != null && res.ResultCode.equals("0")) {

                if (res.UserInfo != null && res.UserInfo.size() > 0) {

                    LOG.ProcessLog(TAG, "ダウンロード", "", "他担当者情報　データ" + res.UserInfo.size() + "件");

                    LOG.ProcessLog(TAG, "ダウンロード", "", "他担当者情報　内部データ登録");

                    // データ登録
                    download.Insert(context, res.UserInfo);

                    LOG.ProcessLog(TAG, "ダウンロード", "", "他担当者情報　ダウンロード日時=" + res.DownloadDate);

                    // プリファレンス書き込み
                    appSet.DownloadDateOtherUser(res.DownloadDate);

                } else {
                    LOG.ProcessLog(TAG, "ダウンロード", "", "他担当者情報　データ0件");
                }

                // True only when ResultCode is "0".
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "他担当者情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }

    /**
     * ダウンロード処理　端末設定値情報
     *
     * @param context
     * @return
     * @throws Exception
     */
    public static boolean downloadTerminalSettings(Context context) throws Exception {

        boolean flag = false;

        try {

            // プリファレンス読み込み
            AppSettings appSet = new AppSettings(context);

            // ダウンロード
            DownloadTerminalSetting download = new DownloadTerminalSetting(appSet.WebServiceUrl(), appSet.PlsKey());
            // No stamp or scope is sent. The response carries the settings themselves.
            DownloadTerminalSetting.Response res = download.Execute();
            if (res != null && res.ResultCode.equals("0")) {

                LOG.ProcessLog(TAG, "ダウンロード", "", "端末設定情報　成功");

                // The whole response is handed to SaveAppSettings to persist. Nothing is written
                // when the code is not "0".
                download.SaveAppSettings(context, res);

                // Only a "0" result returns true. Any other response is logged and returns false.
                flag = true;

            } else {
                LOG.Error(TAG, "ダウンロード", "端末設定情報　失敗");
            }

        } catch (Exception e) {
            throw e;
        }

        return flag;
    }
}
