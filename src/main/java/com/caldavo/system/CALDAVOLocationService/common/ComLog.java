/*
 * Writes screen access records into T_SYSTEM_LOG in the app's SQLite database. ProcessName keeps a
 * name in a static field shared across the app. Each later AccessLog call records that name, so it
 * must be set before the accesses it should label.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * システムログ（T_SYSTEM_LOG）
 */
public class ComLog {

	/** Log出力用タグ */
	private static final String TAG = "ComLog";

	/** ログ種別：アクセス */
	private static final String LOG_TYPE_ACCESS = "Access";

	/** 現在の処理名 */
	private static String mProcessName = "";

	/**
	 * 現在の処理名を設定します（以後のシステムログに記録）。
	 * @param processName 処理名
	 */
	public static void ProcessName(String processName) {
		mProcessName = processName == null ? "" : processName;
	}

	/**
	 * 画面のアクセスログをシステムログに記録します。
	 * @param context コンテキスト
	 * @param screenId 画面ID
	 */
	public static void AccessLog(Context context, String screenId) {
		SQLiteDatabase db = null;
		try {
			db = new ComSQLite(context).getWritableDatabase();
			// Only the time, screen id, process name and type are bound; the message and error
			// columns get empty strings.
			db.execSQL("INSERT INTO T_SYSTEM_LOG\n"
					+ "(LogDatetime, ScreenId, ProcessName, LogType, MessageNo, LogText, ExceptionText, StackTraceText, SqlText)\n"
					+ "VALUES (?, ?, ?, ?, '', '', '', '', '');",
					new Object[] {ComOther.getNowDateTime(), screenId, mProcessName, LOG_TYPE_ACCESS});
		} catch (Exception e) {
			// Errors are logged and swallowed, so a failed insert never stops the calling screen.
			LOG.ErrorLog(TAG, "アクセスログ", e);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
