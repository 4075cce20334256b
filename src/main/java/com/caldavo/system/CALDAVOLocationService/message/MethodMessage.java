package com.caldavo.system.CALDAVOLocationService.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * メッセージ共通処理クラス<br>
 */
public class MethodMessage {

	/**
	 * 未開封の受信メッセージ件数を取得します。<br>
	 * @param context コンテキスト
	 * @param rangeDays お知らせ表示期間（日数）
	 * @return 未開封件数
	 */
	public static int getUnOpendCount(Context context, String rangeDays) throws Exception {

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			// DB接続
			db = new ComSQLite(context).getReadableDatabase();

			// 受信（送受信区分 "2"）で未開封（開封区分（返信者） "0"）の件数
			cursor = db.rawQuery(
					"SELECT" + "\n" +
					"    COUNT(*) AS UnOpendCount" + "\n" +
					"FROM" + "\n" +
					"    T_MESSAGE" + "\n" +
					"WHERE" + "\n" +
					"    SendReceiveFlag = ?" + "\n" +
					"AND ReplyOpenFlag = ?" + "\n" +
					"AND SendDatetime >= ?"
					, new String[] { "2", "0", getSendDatetime(rangeDays) });

			cursor.moveToFirst();
			return cursor.getInt(cursor.getColumnIndex("UnOpendCount"));

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * お知らせ表示期間から絞込み日時（送信日時の下限）を取得します。<br>
	 * 期間が 0 以下の場合は期間を限定しません。<br>
	 * @param rangeDays お知らせ表示期間（日数）
	 * @return 絞込み日時（yyyy/MM/dd HH:mm:ss.SSS）
	 */
	public static String getSendDatetime(String rangeDays) throws Exception {

		int days = Integer.parseInt(rangeDays.trim());
		if (days <= 0) {
			return "1900/01/01 00:00:00.000";
		}

		// 本日０時から期間の日数分さかのぼる
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, -days);

		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.JAPAN).format(calendar.getTime());
	}
}
