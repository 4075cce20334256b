/*
 * Seeds the app's SQLite database from a bundled asset the first time it is missing. The
 * constructor registers the helper, stores the context, then runs createDataBase. That method
 * probes the database path with a read-only open. Only when that open throws SQLiteException does
 * it let getReadableDatabase create an empty file, close it, and overwrite the file byte for byte
 * with the asset of the same name. Because onCreate and onUpgrade are empty, every table comes
 * from the asset.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * SQLiteアクセスクラス<br>
 */
public class ComSQLite extends SQLiteOpenHelper{

	// ＤＢファイル
	private static String ASSET_DATABASE_FILE = Const.DATABASE_FILE;
	private static String DATABASE_NAME = Const.DATABASE_FILE;
	private static int DATABASE_VERSION = 1;

	// アクティビティ
	private Context SQLiteContext = null;

	/**
	 * コンストラクタ<br>
	 * @param  Context pContext 呼ばれ元のアクティビィティ
	 */
	public ComSQLite(Context pContext) throws Exception{
		// The superclass constructor opens nothing; the file is created later, by
		// getReadableDatabase in createDataBase or by a caller.
		super(pContext, DATABASE_NAME, null, DATABASE_VERSION );

		try {
			SQLiteContext = pContext;
			//端末のSQLite格納フォルダを確認しファイルがあるかを確認する
			createDataBase();
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ＤＢ新規作成時の処理(CreateDataBaseで行うので空とする)
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// ＤＢバージョンアップ時の処理(未使用)
	}

	/**
	 * SQLiteがあるかを確認し無ければアプリ内アセットに格納されたSQLiteファイルをアプリ領域に移動する<br>
	 */
	private void createDataBase() throws Exception{
		try {
			boolean dbExist = checkDataBaseExists();
			if (!dbExist) {
				//DBファイルが無いときなので空のDBを作成
				getReadableDatabase();
				close();
				//端末にDBファイルを追加
				copyDataBaseFromAsset();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * SQLiteファイルが端末のアプリ領域にあるかを確認<br>
	 */
	private boolean checkDataBaseExists() throws Exception {
		boolean isExist = false;

		String databaseFile;
		SQLiteDatabase checkDb;
		try {
			try {
				//DBファイルが存在しないときの例外の発生を抑えるため
				isExist = true;
				databaseFile = SQLiteContext.getDatabasePath(DATABASE_NAME).getPath();
				// A missing file makes this open throw SQLiteException, which the catch below
				// turns into false.
				checkDb = SQLiteDatabase.openDatabase(databaseFile, null, SQLiteDatabase.OPEN_READONLY);
				if (checkDb == null){
					return isExist;
				}
			} catch (SQLiteException e) {
				return false;
			} catch (Exception e) {
				throw e;
			}

			checkDb.close();
		} catch(Throwable e) {
			throw e;
		}
		return isExist;
	}

	/**
	 * アプリ内アセットに格納されたSQLiteファイルをアプリ領域に移動<br>
	 */
	private void copyDataBaseFromAsset() throws Exception {

		String databaseFile;
		FileOutputStream myOutput = null;
		InputStream myInput = null;

		try {
			try {
				myInput = SQLiteContext.getAssets().open(ASSET_DATABASE_FILE);
				databaseFile = SQLiteContext.getDatabasePath(DATABASE_NAME).getPath();
				myOutput = new FileOutputStream(databaseFile);

				byte[] buffer = new byte[1024];
			    int length;
	            // Copies in chunks of up to 1024 bytes; read returns -1 at the end of the asset,
	            // which stops the loop.
	            while ((length = myInput.read(buffer)) > 0){
	                myOutput.write(buffer, 0, length);
	            }
			} catch(Exception e) {
				throw e;
			} finally {
		        //Close the streams
				if (myOutput != null) {
					// Runs even when the copy throws, so both streams are released; the output is
					// flushed before it is closed.
					myOutput.flush();
			        myOutput.close();
				}
				if (myInput != null) {
					myInput.close();
				}
			}
		} catch(Throwable e) {
			throw e;
		}
	}
}
