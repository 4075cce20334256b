/*
 * Records which car was selected by writing a row to the T_CAR_SELECT_HISTORY table, stamped with
 * the current local time. It then trims the table so that normally no more than five entries
 * remain. Insert, count and delete all run in one transaction on a database obtained from
 * ComSQLite. The database is ended and closed in the finally block.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;

import org.apache.commons.lang3.StringUtils;

/**
 * 車両選択履歴 <br>
 */
public class CarSelectHistory
{
	private static final String TAG = "CarSelectHistory";

	/**
	 * 車両選択履歴情報挿入 <br>
	 * @param context
	 * @param carId
	 * @param carName
	 * @param carNo
	 * @throws Exception
	 */
	public void Insert(Context context, String carId, String carName,
					   String carNo) throws Exception {

		ComSQLite DBHelper = null;
		SQLiteDatabase DB = null;
		Cursor cursor = null;

		try{
			// A blank or whitespace-only carId returns before any database is opened, so nothing
			// is written. A null carId throws here instead.
			if(TextUtils.isEmpty(carId.trim())){
				return;
			}
			// データベースの読み書き設定
			DBHelper = new ComSQLite(context);
			DB = DBHelper.getReadableDatabase();
			DB.beginTransaction();
			String aSQL =
				// 車両選択履歴情報を登録する。
				  "INSERT OR REPLACE INTO\n"
				+ "    T_CAR_SELECT_HISTORY\n"
				+ "(\n"
				+ "    CarId\n"
				+ ",   CarName\n"
				+ ",   CarNo\n"
				+ ",   SelectDatetime\n"
				+ ")\n"
				+ "VALUES\n"
				+ "(\n"
				+ "    ?\n"
				+ ",   ?\n"
				+ ",   ?\n"
				+ ",   datetime('now', 'localtime')\n"
				+ ");";
				DB.execSQL(aSQL,
						new String[]{carId, carName, carNo});

				// Counts all rows, including the one just written, and finds the oldest timestamp
				// in the same query.
				aSQL = "SELECT\n"
					+ "    Count(*) AS Count\n"
					+ ",   MIN(SelectDatetime) As SelectDatetime\n"
					+ "FROM\n"
					+ "    T_CAR_SELECT_HISTORY;";
			int count = 0;
			String date = "";
			cursor = DB.rawQuery(aSQL, null);
			if(cursor.moveToFirst()){
				count = cursor.getInt(cursor.getColumnIndex("Count"));
				date = cursor.getString(cursor.getColumnIndex("SelectDatetime"));
			}
			// 車両選択履歴情報が6件以上の場合、もっとも古いものを削除する。
			if(count > 5 && !StringUtils.isEmpty(date)){
				// With 6 rows after the insert, every row carrying the oldest SelectDatetime is
				// deleted. That usually leaves 5, but two rows stamped in the same second would
				// both go, leaving 4.
				aSQL = "DELETE FROM T_CAR_SELECT_HISTORY\n"
					+ "WHERE\n"
					+ "    SelectDatetime = ?;";
				DB.execSQL(aSQL, new String[]{date});
			}

			// Without this mark, endTransaction in finally rolls back both the insert and the
			// delete. A thrown exception skips it.
			DB.setTransactionSuccessful();

		} catch (Exception e) {
			throw e;
		} finally {

			if (cursor != null){
				if (!cursor.isClosed()){
					cursor.close();
				}
				cursor = null;
			}
			if(DB != null){
				if(DB.isOpen()){
					// Ending the transaction before closing commits it or rolls it back.
					DB.endTransaction();
					DB.close();
				}
				DB = null;
			}
		}
	}

}
