/*
 * Keeps temperature readings in a SQLite table, temp_log, with one row per branch number, serial
 * number and date. insertTempLog writes a TempLog's readings in one transaction, getTempLogs reads
 * a branch back and regroups its rows into TempLog objects, and deleteTempLog removes a log's rows
 * by date span. Each public method opens the database through the helper and closes it before
 * returning.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TempSensorDb {

    private static final String TAG = TempSensorDb.class.getSimpleName();

    /** データベース名 */
    private static final String DATABASE_NAME = "temp_sensor.db";
    /** バージョン */
    private static final int DATABASE_VERSION = 1;

    private final DbHelper helper;

    /**
     * The full path from getDatabasePath is passed as the helper's name, so the database file is
     * created at exactly that path.
     */
    public TempSensorDb(Context context) {
        File file = context.getDatabasePath(DATABASE_NAME);
        Log.i(TAG, "database file:" + file);
        helper = new DbHelper(context, file.toString(), DATABASE_VERSION);
    }

    /**
     * 温度取得ログの挿入
     *
     * @param log
     *            温度取得ログ
     */
    public void insertTempLog(TempLog log) {
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            // トランザクション開始
            database.beginTransaction();
            // 温度取得ログの挿入
            ContentValues values = log.createKeyContentValues();
            for (TempData data : log.eachTempData()) {
                // A row with the same branch, serial and date is replaced instead of failing, so
                // inserting an already stored reading overwrites it.
                data.fillContentValues(values);
                // 既にデータが存在する場合は置き換える
                database.insertWithOnConflict(
                        "temp_log", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // コミット
            database.setTransactionSuccessful();
        } finally {
            // トランザクション終了
            database.endTransaction();
            // If an insert throws, the transaction ends without being marked successful, so none
            // of the log's rows are kept.
            database.close();
        }
    }

    private static boolean isSameLog(TempLog log, Cursor cursor) {
        return log.getBranchNo() == cursor.getInt(cursor.getColumnIndex("branch_no"))
                && log.getSerialNo() == cursor.getLong(cursor.getColumnIndex("serial_no"));
    }

    /**
     * 温度取得ログの一覧取得
     *
     * @param branchNo
     *            枝番号
     * @return 温度取得ログ一覧
     */
    public List<TempLog> getTempLogs(int branchNo) {
        List<TempLog> result = new ArrayList<>();
        SQLiteDatabase database = helper.getReadableDatabase();
        // Sorting by branch, serial and date keeps each serial's rows adjacent and in date order,
        // which the grouping below depends on.
        try (Cursor cursor = database.query("temp_log",
                null,
                "branch_no=?",
                new String[] {branchNo + ""},
                null,
                null,
                "branch_no, serial_no, date")) {
            // １件以上データが存在する場合
            if (cursor.moveToFirst()) {
                // The first row seeds the first log; in the loop that row matches the log, which
                // is still empty, so it becomes the log's first reading.
                TempLog log = new TempLog(cursor);
                result.add(log);
                for (; ; ) {
                    // シリアルNoが異なる or １件のTempLogの取得件数が５０件以上の場合
                    if (!isSameLog(log, cursor)
                            || log.getDataCount() >= 50) {
                        // A new log starts when the serial changes or the current log holds 50
                        // readings, so 120 rows of one serial give logs of 50, 50 and 20.
                        log = new TempLog(cursor);
                        result.add(log);
                    }
                    log.addTempData(new TempData(cursor));
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            database.close();
        }
        return result;
    }

    /**
     * 温度取得ログの削除
     *
     * @param log
     *            温度取得ログ
     */
    public void deleteTempLog(TempLog log) {
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            // トランザクション開始
            database.beginTransaction();
            // Dates are stored as epoch milliseconds and between is inclusive, so every row of
            // this branch and serial from the first to the last date is removed.
            database.delete(
                    "temp_log",
                    "branch_no=? and serial_no=? and date between ? and ?",
                    new String[] {"" + log.getBranchNo(),
                            "" + log.getSerialNo(),
                            "" + log.getFirstDate().getTime(),
                            "" + log.getLastDate().getTime()});
            // コミット
            database.setTransactionSuccessful();
        } finally {
            // トランザクション終了
            database.endTransaction();
            database.close();
        }
    }

    /**
     * ＤＢヘルパー
     */
    private static class DbHelper extends SQLiteOpenHelper {

        private DbHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // テーブル作成
            createTable(database);
        }

        private void createTable(SQLiteDatabase database) {
            String sql = new StringBuilder()
                    .append("create table temp_log ( ")
                    .append("branch_no integer,")
                    .append("serial_no integer,")
                    .append("date integer,")
                    .append("raw_value integer,")
                    .append("primary key (branch_no, serial_no, date)")
                    .append(")")
                    .toString();
            database.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            for (int version = oldVersion; version < newVersion; ++version) {
            }
        }
    }
}
