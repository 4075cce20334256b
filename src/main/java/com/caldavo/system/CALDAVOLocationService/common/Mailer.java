/*
 * Opens the device's mail composer, addressed to the MailAddress stored in the M_SYSTEM table,
 * with a given subject and body. StartUp gets the address from getEmailAddress, logs the request,
 * then starts an ACTION_SENDTO intent. Any failure while starting it is logged and not passed to
 * the caller.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * メーラー
 */
public class Mailer {
    /**
     * Log出力用タグ
     */
    private static final String TAG = "Mailer";

    /**
     * メール起動
     * @param iContext コンテキスト
     * @param iSubject 件名
     * @param iBody 本文
     */
    public static void StartUp(Context iContext, String iSubject, String iBody){
        try {
            final String emailAddress = getEmailAddress(iContext);
            LOG.ProcessLog(TAG, "メーラー起動", "", "iSubject=" + iSubject + ",iBody=" + iBody + ",emailAddress=" + emailAddress);
            // FLAG_ACTIVITY_NEW_TASK lets this intent start from a context that is not an
            // Activity, such as a service or the application context.
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            // 新規タスクとして起動
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_SENDTO with a mailto: URI targets apps that handle mail, with the stored
            // address as the recipient.
            intent.setData(Uri.parse("mailto:" + emailAddress));
            // 件名を追加
            intent.putExtra(Intent.EXTRA_SUBJECT, iSubject);
            // 本文を追加
            intent.putExtra(Intent.EXTRA_TEXT, iBody);
            // 遷移
            iContext.startActivity(intent);
        }catch (Exception e) {
            LOG.ErrorLog(TAG, "メーラー起動", e);
        }
    }

    /**
     * メールアドレスを取得
     * @param iContext コンテキスト
     * @return String  メールアドレス
     */
    private static String getEmailAddress(Context iContext){
        String emailAddress="";
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try{
            db = new ComSQLite(iContext).getReadableDatabase();
            final StringBuilder sql = new StringBuilder();
            sql.append("SELECT\n");
            sql.append("    MailAddress\n");
            sql.append("FROM\n");
            sql.append("    M_SYSTEM\n");
            sql.append(";");

            // Only the first row is read. An empty table or a NULL MailAddress leaves the empty
            // string.
            cursor = db.rawQuery(sql.toString(), null);
            // 取得できない場合は空文字にする.
            if(cursor.moveToNext() && !cursor.isNull(cursor.getColumnIndex("MailAddress"))) {
                emailAddress = cursor.getString(cursor.getColumnIndex("MailAddress"));
            }
        }catch (Exception e){
            // Any query failure, such as a missing table, also gives the empty string, so StartUp
            // still tries to open the composer.
            emailAddress="";
        } finally {
            // The cursor and the database are closed on every path, including after an exception,
            // and only if they were opened and are still open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return emailAddress;
    }
}
