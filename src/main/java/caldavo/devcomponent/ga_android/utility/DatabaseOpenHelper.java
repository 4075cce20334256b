/*
 * Opens the SQLite file at an absolute path through SQLiteOpenHelper at a fixed version 1, so the
 * helper itself never creates or changes tables.
 */
package caldavo.devcomponent.ga_android.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 絶対パスで指定したデータベースファイルを開くヘルパーです。
 * スキーマの作成・更新は行いません(ファイルが無い場合は空のデータベースになります)。
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * コンストラクタ
	 * @param context	コンテキスト
	 * @param path		データベースファイルの絶対パス
	 */
	public DatabaseOpenHelper(Context context, String path) {
		// Because the name is an absolute path, the helper opens that file directly; a null
		// factory gives default cursors.
		super(context, path, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
