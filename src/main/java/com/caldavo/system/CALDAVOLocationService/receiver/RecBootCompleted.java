/*
 * Reacts to the boot-completed broadcast: when the stored startup setting is "1" it opens the
 * application start screen, and otherwise it only logs. LbsStartFlag is a public static flag that
 * no code here reads or writes.
 */
package com.caldavo.system.CALDAVOLocationService.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.login.ActStartApplication;

/**
 * 電源ONの受信クラス
 */
public class RecBootCompleted extends BroadcastReceiver {
	//region 【定数】
	// 自身のクラス名
	private static final String TAG = RecBootCompleted.class.getSimpleName();
	//endregion

	//region 【static変数】
	// LBSフラグ
	public static Boolean LbsStartFlag = false;
	//endregion

	//region 【イベント】
	/**
	 * 電源ON受信
	 * @param context コンテキスト
	 * @param intent データ
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.FunctionLog(TAG, "電源ON受信", "", "start");

		String action = intent.getAction();
		// An intent with no action is ignored, and the closing log entry is then skipped as well.
		if (action == null) {
			return;
		}

		// 電源ON受信
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// 設定値取得
			AppSettings appSettings = new AppSettings(context);

			// スタートアップONの場合
			if (appSettings.StartUpOnOff().equals("1")) {
				LOG.ProcessLog(TAG, "スタートアップON", "", "");

				// 「アプリケーション起動」画面の表示
				LOG.ProcessLog(TAG, "「アプリケーション起動」画面の表示", "", "");
				Intent intentStartApp = new Intent(Intent.ACTION_MAIN);
				intentStartApp.setClass(context, ActStartApplication.class);
				// A receiver's context has no activity task, so NEW_TASK is needed for
				// startActivity to succeed; the MAIN action, the launcher category and
				// RESET_TASK_IF_NEEDED make the intent match a normal launcher start.
				intentStartApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentStartApp.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intentStartApp.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(intentStartApp);
			}
			else {
				LOG.ProcessLog(TAG, "スタートアップOFF", "", "");
			}

		}

		LOG.FunctionLog(TAG, "電源ON受信", "", "end");

	}
	//endregion
}
