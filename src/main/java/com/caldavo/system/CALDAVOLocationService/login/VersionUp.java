/*
 * Checks the server for a newer release of this app, downloads its APK and hands it to the system
 * installer. getNewVersionCode asks the web service for the latest version and stores its name and
 * download URL, and a message code on failure, in static fields. downloadApkFile and
 * getApkFileName then read that stored URL, so they depend on an earlier check. installApkFile
 * passes the APK to the installer only when its package name and signing certificates match the
 * installed app. Version codes are built from version names by removing dots and letters, both
 * from the server response and in getVersionCode.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.serverapi.GetAndroidVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class VersionUp {
    private static final String TAG = "VersionUp";
    // ダウンロードURL
    private static String mDownloadUrl = "";
    // メッセージNo
    private static String mMessageCode = "";
    // バージョンコード
    private static int mNewVersionCode;
    // バージョン名
    private static String mNewVersionName = "";

    /**
     * ダウンロードURL取得
     *
     * @return
     */
    public static String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * APKファイル名取得
     *
     * @return ダウンロードURL最後のファイル名を返す
     */
    public static String getApkFileName() {
        // ダウンロードURL
        String url = mDownloadUrl;
        // 最後のファイル名
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // For a URL ending in ".../files/app-1.2.0.apk" the name is "app-1.2.0.apk". A URL with no
        // slash yields the whole string, because lastIndexOf returns -1 and the substring starts
        // at 0.
        return fileName;
    }

    /**
     * 　メッセージNoを取得
     *
     * @return
     */
    public static String getMessageCode() {
        return mMessageCode;
    }

    /**
     * 　新しいバージョンコードを取得
     *
     * @param context アクティビティ
     * @return
     */
    public static int getNewVersionCode(Context context) {
        // Both outputs are reset first, so a failed check returns 0 and leaves the version name at
        // "0.0.0".
        try {
            // 新しいバージョンコード
            mNewVersionCode = 0;
            // バージョン名
            mNewVersionName = "0.0.0";
            // 共通設定
            AppSettings as = new AppSettings(context);
            // アンドロイド最新バージョン情報取得
            GetAndroidVersion wsGetAndroidVersion = new GetAndroidVersion(as.WebServiceUrl());
            // The request carries the BluetoothSwitchAvicViu setting. A null response is recorded
            // as the generic error PD00A00010W and returns 0.
            GetAndroidVersion.Response response = wsGetAndroidVersion.Execute(as.BluetoothSwitchAvicViu());

            if (response == null) {
                // 10 判断できないエラー
                mMessageCode = "PD00A00010W";
                return mNewVersionCode;
            }

            // レスポンス
            if (!response.ResultCode.equals("0")) {
                // A non-zero result code only chooses which warning code to store: "12" means no
                // matching version, and any other code is the generic error. The version and URL
                // below are still read from the same response.
                if (response.ResultCode.equals("12")) {
                    // 12 該当するバージョンが無い
                    mMessageCode = "PD00A00012W";
                } else {
                    // 10 判断できないエラー
                    mMessageCode = "PD00A00010W";
                }
            }

            // バージョン名を設定
            mNewVersionName = response.Version;

            // バージョンコードを取得
            if (TextUtils.isEmpty(mNewVersionName) == false) {
                // 拡張番号が存在時を考慮
                String version = mNewVersionName.replaceAll("\\.", "").replaceAll("[a-zA-Z]", ""); // "."と大文字、小文字英字を削除
                // For example, "1.2.3" and "1.2.3b" both become "123" and give 123. Any other
                // leftover character, such as a hyphen, makes parseInt throw, and the catch below
                // records the generic error code.
                if (TextUtils.isEmpty(version) == false) {
                    mNewVersionCode = Integer.parseInt(version);
                }
            }
            // ダウンロードURL
            mDownloadUrl = response.DownloadUrl;

        } catch (Exception e) {
            // 10 判断できないエラー
            mMessageCode = "PD00A00010W";
            // ログ出力
            LOG.ErrorLog(TAG, "getNewVersion", e);
        }
        return mNewVersionCode;
    }

    /**
     * 現在のアプリのバージョン名取得
     *
     * @param context アクティビティ
     * @return バージョン名
     */
    public static String getNowVersionName(Context context) {
        // 現在のバージョン name
        PackageManager pm = context.getPackageManager();
        // 初期化
        String nowVersionName = "0.0.0";
        // If the package lookup fails, the name stays "0.0.0", the same placeholder used for the
        // server version.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            nowVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return nowVersionName;
    }

    /**
     * 現在のアプリのバージョンコード取得
     *
     * @param context アクティビティ
     * @return バージョンコード
     */
    public static int getNowVersionCode(Context context) {
        // 現在のバージョン code
        PackageManager pm = context.getPackageManager();
        // 初期化
        int nowVersionCode = 0;
        // If the package lookup fails, the code stays 0.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            nowVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return nowVersionCode;
    }

    /**
     * APKファイルダウンロード
     *
     * @return 保存パス
     */
    public static String downloadApkFile() {
        // 保存パス
        String strPath = "";
        HttpURLConnection con = null;
        FileOutputStream fos = null;
        InputStream is = null;
        // Any failure is caught below and leaves strPath empty, so callers must treat "" as a
        // failed download.
        try {
            // URL読み込み
            URL url = new URL(getDownloadUrl());
            // Web接続
            con = (HttpURLConnection) url.openConnection();
            //　GET
            con.setRequestMethod("GET");
            // Web接続
            con.connect();
            // ファイル保存場所
            String dirPath = Environment.getExternalStorageDirectory() + "/download/";
            File Path = new File(dirPath);
            // mkdirs creates the download folder when it is missing. Its result is not checked
            // here; if the folder cannot be created, FileOutputStream throws an IOException.
            Path.mkdirs();
            // ファイル先名
            File file = new File(dirPath, getApkFileName());
            // FileOutputStream作成
            fos = new FileOutputStream(file);
            // InputStream作成
            is = con.getInputStream();
            // 1kBごとに処理
            byte[] buffer = new byte[1024];
            // Copies the response body in 1 KB chunks until read returns -1 at the end of the
            // stream. Each write uses the count actually read, because the last chunk is usually
            // shorter than the buffer.
            while (true) {
                // 読み込み
                int length = is.read(buffer);
                if (length == -1) {
                    break;
                } else {
                    fos.write(buffer, 0, length);
                }
            }
            // ストリームとコネクションを閉じる
            fos.close();
            is.close();
            // Web切断
            con.disconnect();

            // The path is set only after the whole body has been written and the streams closed.
            strPath = file.getAbsolutePath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block releases the streams and the connection when an exception skips
            // the explicit closes above.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return strPath;
    }

    /**
     * APKインストール
     *
     * @param context アクティビティ
     * @param apkFile apkオブジェクト
     */
    public static void installApkFile(Context context, File apkFile) {
        try {
            // APKのパッケージ名と署名が現在のアプリと一致することを確認
            if (!isSameSigner(context, apkFile)) {
                // An APK that fails the check is logged and dropped without starting the
                // installer.
                LOG.ProcessLog(TAG, "APK署名不一致", "", apkFile.getAbsolutePath());
                return;
            }
            // intentの作成
            Intent intent = new Intent(Intent.ACTION_VIEW);

            String authority = "com.caldavo.system.CALDAVOLocationService.havi.fileprovider";
            String type = "application/vnd.android.package-archive";
            // getUriForFile turns the file into a content URI under this authority. It needs a
            // matching provider declaration that covers the download folder; without one it
            // throws, and the catch below absorbs the exception.
            intent.setDataAndType(FileProvider.getUriForFile(context, authority, apkFile), type);
            // The read grant lets the installer that handles the intent open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * APKのパッケージ名と署名が現在のアプリと一致するか判定
     *
     * @param context アクティビティ
     * @param apkFile apkオブジェクト
     * @return 一致する場合true
     */
    private static boolean isSameSigner(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        // Reads the package name and signatures from the downloaded archive without installing it.
        // getPackageArchiveInfo returns null for a file it cannot parse, which is rejected here.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so their order does not matter. The archive must
            // carry exactly the same certificates as the installed app, no more and no fewer.
            return installedInfo.signatures != null
                    && new HashSet<>(Arrays.asList(installedInfo.signatures)).equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * バージョン名からコードを取得
     *
     * @param versionName バージョン名
     * @return バージョンコード
     */
    public static int getVersionCode(String versionName) {
        // A null or empty name maps to 0. Otherwise dots and letters are removed, so "2.10.1"
        // gives 2101. A name that leaves nothing, or leaves other characters, makes parseInt throw
        // to the caller.
        String version = null;
        if (TextUtils.isEmpty(versionName) == false) {
            // 拡張番号が存在時を考慮
             version = versionName.replaceAll("\\.", "").replaceAll("[a-zA-Z]", ""); // "."と大文字、小文字英字を削除
        } else {
            version = "0";
        }
        return Integer.parseInt(version);
    }
}
