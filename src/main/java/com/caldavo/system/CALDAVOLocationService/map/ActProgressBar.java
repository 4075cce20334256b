/*
 * Shows a spinner screen that ComProgressBar.Start opens and that closes itself once
 * ComProgressBar.End clears the stop flag. onCreate shows the spinner and starts a background
 * task. The task polls the flag once a second; when the flag turns false, onPostExecute hides the
 * spinner and finishes the activity. The back key is consumed throughout, so the screen cannot be
 * left while it waits.
 */
package com.caldavo.system.CALDAVOLocationService.map;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

public class ActProgressBar extends FragmentActivity{

	// クラス名（ログ用）
	private static final String TAG = "ActProgressBar";

	/**
	 * アクティビティ初期化処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		try{
			// 親のonCreateを呼ぶ
			super.onCreate(savedInstanceState);

			// レイアウトの指定
			setContentView(R.layout.act_progressbar);

			// ＩＤ指定でのプログレスバーを取得（表示）
			ProgressBar prgBar = (ProgressBar) findViewById(R.id.progressbar);
			prgBar.setVisibility(ProgressBar.VISIBLE);

			// 画面表示スレッドの実行
			new asyncInitializing().execute();
		}catch(Exception e){
			LOG.ErrorLog(TAG,"初期処理", e);
		}
	}

	/*
	 * 物理ボタン操作制御
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;

		switch (keyCode) {
		// Returning true marks the back key as handled, so it never reaches the default close
		// behaviour.
		case KeyEvent.KEYCODE_BACK:	// バックボタン押下は無視
			retValue = true;
			break;

		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}

	// 初期表示スレッド処理用
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			try {
				// プログレスバーの表示は本体のアクティビティで行なっているので
				// ここでは何もしない。
				LOG.FunctionLog(TAG,"初期表示スレッド", "", "start");
			} catch (Exception e) {
				LOG.ErrorLog(TAG,"初期表示スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				// プログレスバーの表示処理（表示フラグを立てる）
				ComProgressBar.setDispFlag(true);

				// スレッド実行フラグが倒されるのを待つ
				while(ComProgressBar.getStopFlag()){
					// Start sets the flag before it launches this screen, so if End has already
					// cleared it, the loop exits at once.
					Thread.sleep(1000);
				}
				return true;
			} catch (Exception e) {
				LOG.ErrorLog(TAG,"初期表示スレッド", e);
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// This runs whether the wait returned true or false, so the screen also closes
				// after an interrupted wait.
				ProgressBar prgBar = (ProgressBar) findViewById(R.id.progressbar);
				prgBar.setVisibility(ProgressBar.GONE);
				finish();
				LOG.FunctionLog(TAG,"初期表示スレッド", "", "end");
			} catch (Exception e) {
				LOG.ErrorLog(TAG,"初期表示スレッド", e);
			}
		}
	}
}
