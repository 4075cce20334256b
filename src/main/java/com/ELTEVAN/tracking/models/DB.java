/*
 * Wraps the SQLite file tracking.db, holding a tracks table and a CenterPushs table, with insert,
 * query, update and delete helpers for Track and CenterPush objects. Each DB instance owns a
 * DbHelper that creates both tables the first time the file is opened. Every write runs in a
 * transaction committed only once setTransactionSuccessful is reached, so an exception rolls it
 * back. Tracks are fetched in ascending TrackId order and deleted by an inclusive id range; pushes
 * are looked up by id or by status, and can have their status rewritten or be removed.
 */
package com.ELTEVAN.tracking.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DB {
	/** Log tag */
	private static final String TAG = "DB";
	
	/** データベースファイル名 */
	public static final String DATABASE_NAME = "tracking.db";
	
	/** データベースのバージョン */
	// Upgrade the value of DATABASE_VERSION when making database changes.
	public static final int DATABASE_VERSION = 1;

	/**
	 * SQLiteOpenHelper opens the database lazily on the first get*Database call and reuses that
	 * connection afterwards.
	 */
	private final DbHelper mHelper;
	
	/**
	 * Deletes the file directly rather than through a helper, so the tables are recreated by
	 * onCreate when a helper next opens the path.
	 */
	public static void clear(Context context) {
		File dbFile = getDbFile(context);
		// File.delete returns false when there is no file, in which case nothing is logged.
		if (dbFile.delete()) {
			// 削除しました
			Log.i(TAG, "Delete database file");
			LOG.ProcessLog(TAG, "Delete LBS database file", "", "");
		}
	}

	/**
	 * getDatabasePath resolves the name inside the app's private database directory; the file need
	 * not exist yet.
	 */
	public static File getDbFile(Context context) {
		return context.getDatabasePath(DATABASE_NAME);
	}

	/**
	 * A null context is rejected before any file lookup; the full path string is then handed to
	 * the helper as its database name.
	 */
	public DB(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
		File dbFile = getDbFile(context);
		Log.i(TAG, "database file: " + dbFile);
		mHelper = new DbHelper(context, dbFile.toString());
	}
	
	/**
	 * VACUUM rebuilds the file to reclaim space left by deleted rows; an SQLiteException is logged
	 * rather than thrown to the caller.
	 */
	public void vacuum() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		try {
			db.execSQL("vacuum");
		} catch (SQLiteException e) {
			LOG.ErrorLog(TAG, "vacuum", e);
			
		}
	}
	
	/**
	 * 位置情報の登録.
	 * @param loc 位置情報（nullの場合は何もしない）
	 */
	public void insertTrack(Track loc) {
		if (loc == null)
			return;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// 新規登録時にIDを付加
			long trackId = db.insertOrThrow(Track.TABLE_NAME, null, loc.toContentValues());
		    // insertOrThrow returned the new rowid, which for an integer primary key column is the
		    // TrackId; writing it back makes later toContentValues calls include the id. Insert
		    // failures propagate and roll back.
		    loc.setTrackId(trackId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * TrackIdの小さい順に位置情報の一覧を取得する
	 * @return List<Track>
	 */
	public List<Track> getTracksOrderById(int limit) {
		List<Track> tracks = new ArrayList<Track>();
		// A zero or negative limit returns an empty list without opening the database.
		if (limit <= 0)
			return tracks;
		
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			// The null projection fetches every column, which Track(Cursor) needs; ordering by
			// TrackId with a limit of, say, 50 returns the 50 lowest ids, the oldest inserted
			// rows.
			c = db.query(Track.TABLE_NAME, null, null, null, null, null,
						Track.Cols.TRACK_ID, "" + limit);

		    // moveToFirst is false on an empty result, leaving the list empty.
		    if (c.moveToFirst()) {
		    	do {
		    		Track track = new Track(c);
		    		tracks.add(track);
		    	} while(c.moveToNext());
		    }
		} finally {
			// The cursor is closed even when building a Track throws partway through the loop.
			if (c != null)
				c.close();
		}
		return tracks;
	}
	
	/**
	 * 位置情報の削除.
	 */
	public void deleteTracks(long from, long to) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Both bounds are inclusive: from=3, to=7 removes ids 3 through 7, and from greater
			// than to removes nothing. The bounds are bound as text, and SQLite applies the
			// column's integer affinity, so the comparison is numeric.
			db.delete(Track.TABLE_NAME,
					"?<=" + Track.Cols.TRACK_ID + " and " + Track.Cols.TRACK_ID + "<=?",
					new String[]{ "" + from, "" + to });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * センタープッシュ情報の登録.
	 * @param centerPush センタープッシュ情報
	 */
	public void insertCenterPush(CenterPush centerPush) {
		// A null argument throws before the transaction starts; a duplicate CenterPushId makes
		// insertOrThrow throw an SQLException.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.insertOrThrow(CenterPush.TABLE_NAME, null, centerPush.toContentValues());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * センタープッシュIDで検索し、件数を取得する
	 * @param centerPushId
	 * @return
	 */
	public int getCenterPushByCenterPushId(String centerPushId) { 
		// Returns the number of rows with this id, which is 0 or 1 under the primary key, and also
		// 0 when the query throws, because any exception is logged and swallowed. Each pass of the
		// loop stores getCount, the same total every time.
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		int count = 0;
		try {
			c = db.query(CenterPush.TABLE_NAME, null, CenterPush.Cols.CENTER_PUSH_ID + "=?",
						new String[]{ "" + centerPushId }, null, null, null, null);
		    if (c.moveToFirst()) {
		    	do {
		    		count = c.getCount();
		    	} while(c.moveToNext());
		    }
		}
		catch(Exception e){
			LOG.ErrorLog(TAG, "getCenterPushByCenterPushId", e);
		} 
		finally {
			if (c != null)
				c.close();
		}
		return count;
	}
	
	/**
	 * ステータスで検索して、センタープッシュ情報を取得する
	 * @param status
	 * @return List<CenterPush>
	 */
	public List<CenterPush> getCenterPushByStatus(int status, int limit) {
		// limit below 0 means no LIMIT clause, while 0 yields an empty list. Rows come
		// oldest-received first by ReceiveDt, and unlike the count lookup, exceptions propagate.
		List<CenterPush> centerPushs = new ArrayList<CenterPush>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query(CenterPush.TABLE_NAME, null, CenterPush.Cols.STATUS + "=?",
						new String[]{ "" + status }, null, null,
						CenterPush.Cols.RECEIVE_DT, ((limit < 0) ? null : "" + limit));

		    if (c.moveToFirst()) {
		    	do {
		    		CenterPush centerPush = new CenterPush(c);
		    		centerPushs.add(centerPush);
		    	} while(c.moveToNext());
		    }
		} finally {
			if (c != null)
				c.close();
		}
		return centerPushs;
	}
	
	/**
	 * センタープッシュ情報のステータス更新.
	 * @param centerPushId センタープッシュID
	 * @param status ステータス
	 */
	public void updateCenterPushStatus(String centerPushId, int status) {
		// The log entry is written before the update runs, so it appears even if the update then
		// fails.
		LOG.ProcessLog(TAG, "センタープッシュレコードのステータス更新", "",
				"centerPushId=" + centerPushId + ", status=" + status);
		
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues val = new ContentValues();
			
			val.put(CenterPush.Cols.STATUS, status);
			
			// An id that matches no row updates zero rows without any error.
			db.update(CenterPush.TABLE_NAME, val, CenterPush.Cols.CENTER_PUSH_ID + "=?", new String[]{ centerPushId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * センタープッシュ情報の削除.
	 * @param centerPushId センタープッシュID
	 */
	public void deleteCenterPush(String centerPushId) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deleting an id that is absent leaves the table unchanged and raises no error.
			db.delete(CenterPush.TABLE_NAME,
					CenterPush.Cols.CENTER_PUSH_ID + "=?",
					new String[]{ centerPushId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String file) {
			// Using the application context keeps the helper from holding on to a shorter-lived
			// context.
			super(context.getApplicationContext(), file, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Called once when the file has no schema yet; both tables are created in the same
			// transaction the framework opens for onCreate.
			Log.i(TAG, "Create database");
			createTrackTable(db);
			createCenterPushTable(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "Update database " + oldVersion + " -> " + newVersion);
			// Upgrades run one step per version: going from 1 to 3 would call upgradeTables with 1
			// and then with 2. With DATABASE_VERSION at 1, this is not reached.
			for (int ver = oldVersion; ver < newVersion; ++ver) {
				upgradeTables(db, ver);
			}
		}
		
		private void upgradeTables(SQLiteDatabase db, int oldVersion) {
			// Only the step from version 1 is mapped; any other version falls out of the switch
			// with no action.
			switch (oldVersion) {
			case 1:
				upgrade1to2(db);
			}
		}
		
		private void createTrackTable(SQLiteDatabase db) {
		    // AUTOINCREMENT keeps SQLite from reusing ids after deletes, so ascending TrackId
		    // order stays the same as insertion order.
		    db.execSQL("create table " + Track.TABLE_NAME + " ("
		    			+ Track.Cols.TRACK_ID				+ " integer primary key AUTOINCREMENT,"
		    			+ Track.Cols.CENTERPUSH_ID			+ " text,"
		        		+ Track.Cols.OCCURS_DT				+ " integer,"
		        		+ Track.Cols.STATUS_ID				+ " integer,"
		        		+ Track.Cols.PROVIDER				+ " text,"
		        		+ Track.Cols.LOCATION_DT			+ " integer,"
		    			+ Track.Cols.LONGITUDE				+ " real,"
		    			+ Track.Cols.LATITUDE				+ " real,"
		    			+ Track.Cols.ALTITUDE 				+ " real,"
		    			+ Track.Cols.SPEED 					+ " real,"
		    			+ Track.Cols.BEARING				+ " real,"
		    			+ Track.Cols.ACCURACY				+ " text,"
		    			+ Track.Cols.MOBILE_ID				+ " text,"
		        		+ Track.Cols.TERMINAL_FLAG			+ " text,"
		    			+ Track.Cols.MILEAGE 				+ " real,"
		        		+ Track.Cols.ENGINE_SPEED			+ " integer,"
		        		+ Track.Cols.TEMPERATURE1			+ " integer,"
		        		+ Track.Cols.TEMPERATURE2			+ " integer,"
		        		+ Track.Cols.ACCELERATION_X			+ " integer,"
		        		+ Track.Cols.ACCELERATION_Y			+ " integer,"
		        		+ Track.Cols.ACCELERATION_Z			+ " integer,"
		        		+ Track.Cols.ANGULAR_VELOCITY		+ " integer,"
		        		+ Track.Cols.DOOR					+ " text,"
						+ Track.Cols.SIMPLE_EQUIPMENT 		+ " integer,"
		        		+ Track.Cols.STATE_RECORD			+ " text,"
		        		+ Track.Cols.ROTE_MODE				+ " text,"
		        		+ Track.Cols.TOLL					+ " text"
		    			+ ")");
		}
		
		private void createCenterPushTable(SQLiteDatabase db) {
		    // A text primary key on CenterPushId enforces at most one row per push id.
		    db.execSQL("create table " + CenterPush.TABLE_NAME + " ("
		    			+ CenterPush.Cols.CENTER_PUSH_ID				+ " text primary key,"
		    			+ CenterPush.Cols.COMMAND						+ " integer,"
		    			+ CenterPush.Cols.AUTY_KEY						+ " text,"
		        		+ CenterPush.Cols.CONTENTS						+ " text,"
		        		+ CenterPush.Cols.STATUS						+ " integer,"
		        		+ CenterPush.Cols.RECEIVE_DT					+ " integer"
		    			+ ")");
		}
		
		private void upgrade1to2(SQLiteDatabase db) {
		}
	}
}
