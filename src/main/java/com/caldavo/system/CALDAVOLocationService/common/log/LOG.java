/*
 * Writes tab-separated log lines through Trace into one file per day, gated by the AppSettings log
 * switch and, in most methods, the level setting. start must run first: it stores the Context,
 * builds AppSettings and picks the storage root and the day's file name, and every output method
 * dereferences AppSettings. Each output method then calls checkLogFiles before writing. That call
 * prunes old files, frees space, creates the log directory when it is missing, and moves to a new
 * file when the date changes. All state is static and shared by every caller.
 */
package com.caldavo.system.CALDAVOLocationService.common.log;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import com.ELTEVAN.tracking.Trace;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class LOG {

    //----------------------------------------------------
    // 定数定義
    //----------------------------------------------------
    // ログレベル定義
    public static final String LOG_LEVEL_FATAL   = "F";  // ログレベル Fatalレベル
    public static final String LOG_LEVEL_ERROR   = "E";  // ログレベル Errorレベル
    public static final String LOG_LEVEL_WARNING = "W";  // ログレベル Warningレベル
    public static final String LOG_LEVEL_INFO    = "I";  // ログレベル Infoレベル

    public static final String LOG_LEVEL_DEBUG   = "D";  // ログレベル デバッグレベル

    // 開始終了種別定義
    public static final String LOG_FUNCTION_START = "start";    // 関数開始
    public static final String LOG_FUNCTION_END   = "end";      // 関数終了

    // ログ有効定義
    public static final String LOG_VALID_ON   = "1"; // ログ有効ON

    // ログディレクトリ定義
    public static String LOG_DIR = "/pls/log";    // ログディレクトリ

    public static String LOG_ESCAPE_DIR = "/pls/log/save";    // ログ待避ディレクトリ

    // ログ容量定義
    public static final int FREE_SPACE = 50000;
    /**
     * This holds the current day's file name in the form yyyyMMdd.log. start sets it, and
     * checkLogFiles replaces it when the date changes while the previous file still exists.
     */
    public static String LOGFILE_NAME = "";

    //----------------------------------------------------
    // メンバ定義
    //----------------------------------------------------
    // strage path
    private static String mStoragePath = "";
    // log path
    private static String mLogPath = "";

    /**
     * This field has the same name as its type, and Java resolves AppSettings.X() here to the
     * field, so every settings call goes through this instance. It is null until start runs, so an
     * earlier output call throws NullPointerException.
     */
    private static AppSettings AppSettings;
    /**
     * Kept for the storage permission check and for the ComOther memory and connection reports.
     */
    private static Context mContext;

    /**
     * ロガーの開始
     *
     * @param context
     */
    public static void start(Context context) {
        mContext = context;
        AppSettings = new AppSettings(mContext);

        // Only the storage root is fixed here. The log directory is created later by
        // initializeLogDirectory, which is called directly or from checkFreeSpace when the
        // directory is missing.
        makeStoragePath();
        // The date is formatted in the default time zone. Locale.JAPAN affects only formatting
        // symbols, so the name is always eight digits plus .log, which the listing pattern
        // matches.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        final long now = System.currentTimeMillis();
        final String nowdate = sdf.format(now);
        LOGFILE_NAME = nowdate + ".log";
    }

    //----------------------------------------------------
    // ディレクトリ処理
    //----------------------------------------------------
    /**
     * ロギングのディレクトリ初期化処理
     */
    public static void initializeLogDirectory() {
        // makeLogPath must set mLogPath before Trace.start builds its path from getLogPath().
        // Trace.stop runs first because this is also reached from checkFreeSpace after logging may
        // already have started.
        makeLogPath();
        Trace.stop();
        Trace.start(getLogPath() + "/" + LOGFILE_NAME);
    }

    private static void makeStoragePath() {
        // External storage is preferred; if that path does not exist, the data directory becomes
        // the root. LOG_DIR is appended to whichever root is chosen.
        File tmp = new File(Environment.getExternalStorageDirectory().getPath());
        if (!tmp.exists()) {
            tmp = new File(Environment.getDataDirectory().getPath());
        }
        setStoragePath(tmp.getPath());
    }

    private static void setStoragePath(String path) {
        mStoragePath = path;
    }

    public static String getStoragePath() {
        return mStoragePath;
    }

    private static void makeLogPath() {
        // Creates the root plus /pls/log, including any missing parent directories.
        File dir = new File(getStoragePath() + LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        setLogPath(dir.getPath());
    }

    private static void setLogPath(String path) {
        mLogPath = path;
    }

    /**
     * This is empty until initializeLogDirectory runs, either directly or through checkFreeSpace.
     */
    public static String getLogPath() {
        return mLogPath;
    }


    //----------------------------------------------------
    // ログ出力
    //----------------------------------------------------
    /**
     * 処理ログを出力する。(INFO)
     *
     * @param UserID          実行ユーザID
     * @param ProcessName     処理名(クラス名)
     * @param ProcessDetail   処理詳細内容
     * @param ProcessContents 処理内容
     */
    public static void ProcessLog(final String UserID, final String ProcessName, final String ProcessDetail, final String ProcessContents) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        //ログ出力レベル設定チェック(INFO以上出力)
        final String loglevel = AppSettings.LogLevel();
        boolean pass = false;
        if (loglevel.equals(LOG_LEVEL_FATAL)) {
        } else if (loglevel.equals(LOG_LEVEL_ERROR)) {
        } else if (loglevel.equals(LOG_LEVEL_WARNING)) {
        } else if (loglevel.equals(LOG_LEVEL_INFO)) {
            pass = true;
        }
        if (!pass) {
            return;
        }

        // ログファイルチェック
        final String UserId = AppSettings.UserId();
        // checkLogFiles runs after the switch and level checks, so retention and space work
        // happens only when a line is due. A false result means there is no room or no file, and
        // the line is dropped.
        if (!checkLogFiles()) {
            return;
        }
        // Columns are: tag, stored user id, caller's UserID, an empty column, ProcessName,
        // ProcessDetail, ProcessContents.
        Trace.write("[INFO]\t" + UserId + "\t" + UserID + "\t\t" + ProcessName + "\t" + ProcessDetail + "\t" + ProcessContents);
    }

    /**
     * 開始終了の処理ログを出力する。(INFO)
     *
     * @param UserID          実行ユーザID
     * @param ProcessName     処理名(クラス名)
     * @param FunctionDiv     開始／終了
     * @param ProcessContents 処理内容
     */
    public static void FunctionLog(final String UserID, final String ProcessName, final String FunctionDiv, final String ProcessContents) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        //ログ出力レベル設定チェック(INFO以上出力)
        final String loglevel = AppSettings.LogLevel();
        // Same INFO-only gate as ProcessLog.
        boolean pass = false;
        if (loglevel.equals(LOG_LEVEL_FATAL)) {
        } else if (loglevel.equals(LOG_LEVEL_ERROR)) {
        } else if (loglevel.equals(LOG_LEVEL_WARNING)) {
        } else if (loglevel.equals(LOG_LEVEL_INFO)) {
            pass = true;
        }
        if (!pass) {
            return;
        }

        // ログファイルチェック
        final String UserId = AppSettings.UserId();
        if (!checkLogFiles()) {
            return;
        }
        // Columns are: tag, stored id, UserID, ProcessName, an empty column, FunctionDiv,
        // ProcessContents. Here the empty column follows ProcessName, unlike ProcessLog.
        Trace.write("[INFO]\t" + UserId + "\t" + UserID + "\t" + ProcessName + "\t\t" + FunctionDiv + "\t" + ProcessContents);
    }

    /**
     * デバッグログを出力する。(DEBUG)
     *
     * @param UserID          実行ユーザID
     * @param ProcessName     処理名
     * @param ProcessContents デバッグメッセージ
     */
    public static void Debug(final String UserID, final String ProcessName, final String ProcessContents) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        // ログファイルチェック
        if (!checkLogFiles()) {
            return;
        }

        // There is no level check, so with the switch on, debug lines are written at every level
        // setting. Columns are: tag, stored id, UserID, empty, ProcessName, empty, message.
        Trace.write("[DEBUG]\t" + AppSettings.UserId() + "\t" + UserID + "\t\t" + ProcessName + "\t\t" + ProcessContents);
    }

    /**
     * エラーログを出力する。(ERROR)
     *
     * @param UserId          実行ユーザID
     * @param ProcessName     処理名
     * @param ProcessContents エラーメッセージ
     */
    public static void Error(final String UserId, final String ProcessName, final String ProcessContents) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        // ログファイルチェック
        if (!checkLogFiles()) {
            return;
        }

        // Like Debug, this is gated only by the switch, not by level. It uses the same column
        // layout with an [ERROR] tag.
        Trace.write("[ERROR]\t" + AppSettings.UserId() + "\t" + UserId + "\t\t" + ProcessName + "\t\t" + ProcessContents);
    }

    /**
     * 開始終了の警告ログを出力する。(WARNING)
     *
     * @param UserID          実行ユーザID
     * @param ProcessName     処理名(クラス名)
     * @param FunctionDiv     開始／終了
     * @param ProcessContents 処理内容
     */
    public static void WarningLog(final String UserID, final String ProcessName, final String FunctionDiv, final String ProcessContents) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        //ログ出力レベル設定チェック(WARNING以上出力)
        final String loglevel = AppSettings.LogLevel();
        boolean pass = false;
        if (loglevel.equals(LOG_LEVEL_FATAL)) {
        } else if (loglevel.equals(LOG_LEVEL_ERROR)) {
        } else if (loglevel.equals(LOG_LEVEL_WARNING)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_INFO)) {
            pass = true;
        }
        if (!pass) {
            return;
        }

        // ログファイルチェック
        final String UserId = AppSettings.UserId();
        if (!checkLogFiles()) {
            return;
        }
        Trace.write("[WARNING]\t" + UserId + "\t" + UserID + "\t" + ProcessName + "\t\t" + FunctionDiv + "\t" + ProcessContents);
    }

    /**
     * 業務上のエラーを出力する
     *
     * @param UserId          実行ユーザID
     * @param ClassName       実行クラス
     * @param MethodName      実行メソッド
     * @param MsgID           メッセージID
     */
    public static void BusinessErrorLog(
            final String UserId,
            final String ClassName,
            final String MethodName,
            final String MsgID ) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        //ログ出力レベル設定チェック
        final String loglevel = AppSettings.LogLevel();
        boolean pass = false;
        if (loglevel.equals(LOG_LEVEL_FATAL)) {
        } else if (loglevel.equals(LOG_LEVEL_ERROR)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_WARNING)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_INFO)) {
            pass = true;
        }
        if (!pass) {
            return;
        }

        // ログファイルチェック
        final String userId = AppSettings.UserId();
        if (!checkLogFiles()) {
            return;
        }

        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + MethodName + "\t" + MsgID);
        // The second line repeats the same prefix and adds a memory report from ComOther, so the
        // two lines can be paired by prefix.
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + MethodName + "\t" + ComOther.getMemoryInfo(mContext));
    }

    /**
     * 警告以上のエラーログを出力する。(ERROR)
     *
     * @param UserId         実行ユーザID
     * @param ClassName      実行クラス
     * @param e              Exception例外
     */
    public static void ErrorLog(
            final String UserId,
            final String ClassName,
            final Exception e) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        //ログ出力レベル設定チェック
        final String loglevel = AppSettings.LogLevel();
        // Same gate as BusinessErrorLog: every level except F.
        boolean pass = false;
        if (loglevel.equals(LOG_LEVEL_FATAL)) {
        } else if (loglevel.equals(LOG_LEVEL_ERROR)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_WARNING)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_INFO)) {
            pass = true;
        }
        if (!pass) {
            return;
        }

        // ログファイルチェック
        final String userId = AppSettings.UserId();
        if (!checkLogFiles()) {
            return;
        }

        // If the exception has no message, string concatenation writes the text null in the last
        // column.
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + e.getClass().getName() + "\t" + e.getMessage());
        // Frames are flattened into one line as Class#method:line, joined by ", ". For example,
        // two frames give a.B#run:42, a.C#main:7. An empty meStr marks the first frame so no
        // separator precedes it, and an empty stack leaves the column empty.
        StackTraceElement[] stes = e.getStackTrace();
        String meStr = "";
        for (StackTraceElement ste : stes) {
            if (!meStr.equals("")) {
                meStr += ", ";
            }
            meStr += String.format("%s#%s:%d", ste.getClassName(), ste.getMethodName(), ste.getLineNumber());
        }
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + e.getClass().getName() + "\t" + meStr);
        // Memory and connection reports follow with the same prefix, giving four lines per
        // exception.
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + e.getClass().getName() + "\t" + ComOther.getMemoryInfo(mContext));
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + e.getClass().getName() + "\t" + ComOther.getConnectState(mContext));
    }

    /**
     * Fatal以上のエラーログを出力する。(FATAL)
     *
     * @param UserId         実行ユーザID
     * @param ClassName      実行クラス
     * @param e              Exception例外
     */
    public static void FatalErrorLog(
            final String UserId,
            final String ClassName,
            final Exception e) {

        //ログ出力設定チェック
        if (!AppSettings.LogValid().equals(LOG_VALID_ON)) {
            return;
        }

        //ログ出力レベル設定チェック
        final String loglevel = AppSettings.LogLevel();
        // Every one of the four known levels passes; only an unrecognised setting suppresses the
        // line.
        boolean pass = false;
        if (loglevel.equals(LOG_LEVEL_FATAL)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_ERROR)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_WARNING)) {
            pass = true;
        } else if (loglevel.equals(LOG_LEVEL_INFO)) {
            pass = true;
        }
        if (!pass) {
            return;
        }

        // ログファイルチェック
        final String userId = AppSettings.UserId();
        if (!checkLogFiles()) {
            return;
        }

        // Writes the message and stack lines in the same form as ErrorLog, plus memory info but no
        // connection state: three lines in all.
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + e.getClass().getName() + "\t" + e.getMessage());
        StackTraceElement[] stes = e.getStackTrace();
        String meStr = "";
        for (StackTraceElement ste : stes) {
            if (!meStr.equals("")) {
                meStr += ", ";
            }
            meStr += String.format("%s#%s:%d", ste.getClassName(), ste.getMethodName(), ste.getLineNumber());
        }
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + e.getClass().getName() + "\t" + meStr);
        Trace.write("[ERROR]\t" + userId + "\t" + UserId + "\t" + ClassName + "\t" + e.getClass().getName() + "\t" + ComOther.getMemoryInfo(mContext));
    }

    /**
     * ログファイルのチェック
     */
    private static boolean checkLogFiles() {
        // ログディレクトリを取得
        final String basepath = getLogPath();

        // LHT残容量の確認
        deleteOldFile(basepath);
        // Old files are pruned before space is measured, so the space check sees the state after
        // retention. checkFreeSpace also creates the directory when it is missing, which is why it
        // precedes the file handling below.
        if (!checkFreeSpace(basepath)) {
            return false;
        }

        // Today's name is recomputed on every write so that a date change is noticed on the first
        // write of the new day.
        final long time = System.currentTimeMillis();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        final String nowdate = sdf.format(time);
        final String nowfile = nowdate + ".log";

        File flog = new File(basepath + "/" + LOGFILE_NAME);
        if (!flog.exists()) {
            try {
                // Creates an empty file when it is absent; an IOException drops the line by
                // returning false.
                flog.createNewFile();
            } catch (IOException e) {
                return false;
            }
        } else if (!LOGFILE_NAME.equals(nowfile)) {
            // On a date change, Trace moves to today's name. For example, if start ran the
            // previous day, the first write after midnight switches files.
            Trace.stop();
            LOGFILE_NAME = nowfile;
            Trace.start(getLogPath() + "/" + LOGFILE_NAME);
        }

        return true;
    }

    /**
     * ログファイルの世代管理ファイルの削除
     *
     * @param basepath ログファイルが格納されているルートパス
     */
    private static void deleteOldFile(String basepath) {
        String keepday = AppSettings.LogSaveDays();
        int keep = 0;
        if (!keepday.equals("")) {
            // A non-numeric setting makes Integer.valueOf throw NumberFormatException, which
            // propagates to the calling output method.
            keep = Integer.valueOf(keepday).intValue();
        }
        final String[] filelist = getFileListDesc(basepath);
        // The list is newest first, so deleting from the end down to index keep leaves the keep
        // newest files. With keep 3 and five files, indices 4 and 3, the two oldest, are removed.
        for (int count = filelist.length - 1; count >= keep; count--) {
            deleteFile(filelist[count]);
        }
    }

    /**
     * ファイル名からフルパスを指定し、ファイルを削除する
     *
     * @param filename フルパスファイル名
     */
    private static void deleteFile(String filename) {
        File delfile = new File(filename);
        // The boolean result is ignored, so a file that cannot be deleted simply remains.
        delfile.delete();
    }

    /**
     * 指定のディレクトリにあるファイル名の一覧を取得する。 但し、以下の条件にしたがってファイル名の一覧を作成する。
     * ・YYYYMMDD.logに合致した検索をする
     * ・ファイル名で昇順(Asc)にソートを行う。
     *
     * @param basepath
     *            [in] 対象のフォルダ
     * @return ファイル名の一覧
     */
    private static String[] getFileList(final String basepath) {
        final File targetFolder = new File(basepath);

        // The pattern must match the whole name: eight digits, any one character (an unescaped dot
        // matches anything), then log and any suffix.
        final File[] srcFileList = targetFolder.listFiles(getFileRegexFilter("[0-9]{8}.log.*"));

        // listFiles returns null when the directory is missing or unreadable; returning an empty
        // array lets callers loop without a null check.
        if (srcFileList == null) {
            return new String[0];
        }

        final FileWrapperAsc[] srcAryList = new FileWrapperAsc[srcFileList.length];
        for (int count = 0; count < srcFileList.length; count++) {
            srcAryList[count] = new FileWrapperAsc(srcFileList[count]);

        }
        // Names start with yyyyMMdd, so ascending order is oldest first, and checkFreeSpace relies
        // on this to delete the oldest files first.
        Arrays.sort(srcAryList);

        final String[] dstAryList = new String[srcFileList.length];
        for (int count = 0; count < srcFileList.length; count++) {
            dstAryList[count] = srcAryList[count].getFile().getAbsolutePath();
        }

        return dstAryList;
    }

    /**
     * 指定のディレクトリにあるファイル名の一覧を取得する。 但し、以下の条件にしたがってファイル名の一覧を作成する。
     * ・YYYYMMDD.logに合致した検索をする
     * ・ファイル名で降順(Des)にソートを行う。
     *
     * @param basepath
     *            [in] 対象のフォルダ
     * @return ファイル名の一覧
     */
    private static String[] getFileListDesc(final String basepath) {
        final File targetFolder = new File(basepath);
        final File[] srcFileList = targetFolder.listFiles(getFileRegexFilter("[0-9]{8}.log.*"));
        if (srcFileList == null) {
            return new String[0];
        }

        final FileWrapper[] srcAryList = new FileWrapper[srcFileList.length];
        for (int count = 0; count < srcFileList.length; count++) {
            srcAryList[count] = new FileWrapper(srcFileList[count]);

        }
        // Descending order puts the newest first, which is the order deleteOldFile counts from.
        Arrays.sort(srcAryList);

        final String[] dstAryList = new String[srcFileList.length];
        for (int count = 0; count < srcFileList.length; count++) {
            dstAryList[count] = srcAryList[count].getFile().getAbsolutePath();
        }

        return dstAryList;
    }

    /**
     * ファイルフィルター
     *
     * @param regex
     *            [in] フィルタに合致する正規表現
     * @return FilenameFilter 正規表現フィルター
     */
    public static FilenameFilter getFileRegexFilter(final String regex) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // String.matches requires the whole file name to match; dir is not used.
                return filename.matches(regex);
            }

        };
    }

    /**
     * 空き残り容量のチェック 空き残り容量を以下のように求める。
     * ・LOG_DIR値をもとに、空き残り容量を取得し、FREE_SPACEから計算する
     *
     * @param basepath
     *            [in] ベースパス
     * @return true:OK false:NG
     */
    private static boolean checkFreeSpace(String basepath) {
        final File targetFolder = new File(basepath);
        String path = basepath;
        File target = targetFolder;
        // A missing directory is rebuilt only when the write-external-storage permission is
        // granted; otherwise the line is dropped. After initialization the path is re-read from
        // getLogPath, because basepath may have been empty before.
        if (!target.exists()) {
            final int perm = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            initializeLogDirectory();
            path = getLogPath();
        }

        final String[] files = getFileList(path);

        final StatFs stat = new StatFs(path);
        // Free space is computed in KB. For example, 10000 free blocks of 4096 bytes give 40960000
        // / 1024 = 40000 KB, which is below FREE_SPACE of 50000, so cleanup starts.
        final double avail = (double) stat.getAvailableBlocks() * stat.getBlockSize() / 1024;

        if (avail < FREE_SPACE) {
            // Space is re-measured before each deletion, oldest file first. The method returns
            // true as soon as space reaches FREE_SPACE. It returns false when the next candidate
            // is the current log file, and false once the list is exhausted.
            for (int count = 0; count < files.length; count++) {
                final StatFs statcount = new StatFs(path);
                final double availcount = (double) statcount.getAvailableBlocks() * statcount.getBlockSize() / 1024;

                if (availcount < FREE_SPACE) {
                    // getFileList returns absolute paths, so only the last path segment is
                    // compared with LOGFILE_NAME.
                    final int slash = files[count].lastIndexOf('/');
                    final String filename = files[count].substring(slash + 1, files[count].length());

                    if (filename.equals(LOGFILE_NAME)) {
                        return false;
                    }

                    deleteFile(files[count]);
                } else {
                    return true;
                }
            }
            return false;
        }

        return true;
    }
}
