/*
 * Shows the rows of T_SYSTEM_LOG one at a time in text fields, paging through them by _id. The ID
 * field holds the _id of the row on screen. setDrawRecord runs one query for the row just before
 * or just after that _id, fills every field from it, and moves ID forward. onCreate loads the
 * newest row, and the two buttons call setDrawRecord to step backward or forward. Each step opens
 * and closes its own readable database.
 */
package com.caldavo.system.CALDAVOLocationService.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;

public class ActApplicationLog extends Activity implements View.OnClickListener {

	/**
	 * The _id of the row on screen. It starts at Integer.MAX_VALUE so that the first backward
	 * query (_id < MAX, DESC) returns the row with the highest _id.
	 */
	private Integer ID = Integer.MAX_VALUE;

	/**
	 * アクティビティ起動時に呼び出されるライフサイクルメソッド。
	 * Activityクラスのメンバ変数を初期化する。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.act_application_log);

			// Keeps the soft keyboard hidden when the screen opens, even though the screen is made
			// of EditText fields.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			((Button)findViewById(R.id.btn_back)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_next)).setOnClickListener(this);

			// The first load goes backward from Integer.MAX_VALUE. With ids 1 to 5, it shows row
			// 5.
			setDrawRecord(false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * アクティビティがフォーカスを取得した時に呼び出されるライフサイクルメソッド。
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * アクティビティが中断状態に入った時に呼び出されるライフサイクルメソッド。
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * アクティビティが不可視状態に入った時に呼び出されるライフサイクルメソッド。
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * アクティビティが破壊される時に呼び出されるライフサイクルメソッド。
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * デバイスのキーイベント押下を受信した時に呼び出される。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * StartActivityForResultメソッド呼び出し時に使用される。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * ボタンが押された時に呼び出される。
	 */
	public void onClick (View v) {
		try {
			// btn_back steps to the next smaller _id and btn_next to the next larger one. For
			// example, from row 5, back shows 4 and next shows 5 again.
			switch(v.getId()) {
			case R.id.btn_back:
				setDrawRecord(false);
				break;
			case R.id.btn_next:
				setDrawRecord(true);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 処理概要：
	 *  ・オプションメニューの新規作成
	 *　　(画面右上、またはメニューキー押下に実行)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 処理概要：
	 *  ・オプションメニュー項目の選択イベント
	 *　　　(画面右上、またはメニューキー押下時に操作)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    return super.onOptionsItemSelected(item);
	}

	//---------------------------------------------------
	// ユーザ関数
	//---------------------------------------------------
	private void setDrawRecord(boolean next) {

		SQLiteDatabase dbr = null;
		Cursor crs = null;

		try {

			// DB接続
            dbr = new ComSQLite(getApplicationContext()).getReadableDatabase();

            // Both queries return rows in the paging direction, so the first row of the cursor is
            // always the nearest neighbour of ID.
            if (next) {
            	//次へ
            	crs = dbr.rawQuery(
            				"SELECT" + "\n"
            				+ "    *" + "\n"
            				+ "FROM" + "\n"
            				+ "    T_SYSTEM_LOG" + "\n"
            				+ "WHERE" + "\n"
        					+ "    _id > ?" + "\n"
        					+ "ORDER BY" + "\n"
        					+ "    _id ASC" + ";"
        				, new String[] {ID.toString()});
            } else {
            	//前へ
            	crs = dbr.rawQuery(
            				"SELECT" + "\n"
            				+ "    *" + "\n"
            				+ "FROM" + "\n"
            				+ "    T_SYSTEM_LOG" + "\n"
            				+ "WHERE" + "\n"
        					+ "    _id < ?" + "\n"
        					+ "ORDER BY" + "\n"
        					+ "    _id DESC" + ";"
        				, new String[] {ID.toString()});
            }

			// Only the first row is read. When the cursor is empty, at either end of the log, ID
			// and the fields stay as they were, so the press does nothing.
			if (crs.moveToNext()) {

				// ID is updated first so that the next button press pages relative to this row.
				ID = crs.getInt(crs.getColumnIndex("_id"));
				((EditText)findViewById(R.id.txt_LogDatetime)).setText(crs.getString(crs.getColumnIndex("LogDatetime")));
				((EditText)findViewById(R.id.txt_ScreenId)).setText(crs.getString(crs.getColumnIndex("ScreenId")));
				((EditText)findViewById(R.id.txt_ProcessName)).setText(crs.getString(crs.getColumnIndex("ProcessName")));
				((EditText)findViewById(R.id.txt_LogType)).setText(crs.getString(crs.getColumnIndex("LogType")));
				((EditText)findViewById(R.id.txt_MessageNo)).setText(crs.getString(crs.getColumnIndex("MessageNo")));
				((EditText)findViewById(R.id.txt_LogText)).setText(crs.getString(crs.getColumnIndex("LogText")));
				((EditText)findViewById(R.id.txt_ExceptionText)).setText(crs.getString(crs.getColumnIndex("ExceptionText")));
				((EditText)findViewById(R.id.txt_StackTraceText)).setText(crs.getString(crs.getColumnIndex("StackTraceText")));
				((EditText)findViewById(R.id.txt_SqlText)).setText(crs.getString(crs.getColumnIndex("SqlText")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Both handles are null-checked because an exception can occur before either one is
			// assigned.
			if (dbr != null && dbr.isOpen()) {
				dbr.close();
			}
			if (crs != null && !crs.isClosed()) {
				crs.close();
			}
		}
	}
}
