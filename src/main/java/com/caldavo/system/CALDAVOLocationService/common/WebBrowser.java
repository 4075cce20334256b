/*
 * Opens a URL in an external app and reads the help page URL from the M_SYSTEM table. isHelpUrl
 * and getHelpUrl open and close the database on each call. Both report a missing URL as an empty
 * string, never null, so callers can test it with isEmpty.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * ブラウザ（ヘルプページ）
 */
public class WebBrowser {
    /**
     * Log出力用タグ
     */
    private static final String TAG = "WebBrowser";

    /**
     * ブラウザ起動
     * @param iContext コンテキスト
     * @param iUrl URL
     */
    public static void StartUp(Context iContext, String iUrl) {
        try {
            LOG.ProcessLog(TAG, "ブラウザ起動", "", "iUrl=" + iUrl);
            // Any string is accepted. If no app can handle the view Intent, startActivity throws,
            // and the catch logs it instead of crashing.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(iUrl));
            // 新規タスクとして起動
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            iContext.startActivity(intent);
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ブラウザ起動", e);
        }
    }

    /**
     * ヘルプページのURLがあるか
     * @param iContext コンテキスト
     * @return true:あり
     */
    public static boolean isHelpUrl(Context iContext) {
        // Runs the full query each time; the URL is not cached.
        return !TextUtils.isEmpty(getHelpUrl(iContext));
    }

    /**
     * ヘルプページのURLを取得（M_SYSTEMの先頭行、取得できない場合は空文字）
     * @param iContext コンテキスト
     * @return URL
     */
    public static String getHelpUrl(Context iContext) {
        String helpUrl = "";
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = new ComSQLite(iContext).getReadableDatabase();
            cursor = db.rawQuery("SELECT\n    AndroidHelpUrl\nFROM\n    M_SYSTEM\n;", null);
            // Only the first row is used.
            if (cursor.moveToNext()) {
                // A NULL column comes back as null and is turned into an empty string at the
                // return.
                helpUrl = cursor.getString(cursor.getColumnIndex("AndroidHelpUrl"));
            }
        } catch (Exception e) {
            // Query errors are swallowed without logging, unlike StartUp.
            helpUrl = "";
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return helpUrl == null ? "" : helpUrl;
    }
}
