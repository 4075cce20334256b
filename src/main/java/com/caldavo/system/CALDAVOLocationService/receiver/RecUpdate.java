/*
 * When a package-replaced broadcast names the Google Play services package, restarts the location
 * tracking service through the ComLBSOperator singleton; other packages and actions are ignored.
 */
package com.caldavo.system.CALDAVOLocationService.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 更新の受信クラス
 */
public class RecUpdate extends BroadcastReceiver {
	//region 【定数】
	private static final String TAG = RecUpdate.class.getSimpleName();
	//endregion

	//region 【イベント】
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The data string has the form "package:<name>", so stripping the prefix leaves the bare
		// package name to compare.
		String dataString = intent.getDataString().replace("package:","");
		if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			// アップデートした先がGoogle Play開発者サービスの場合
			if ("com.google.android.gms".equals(dataString)) {
				LOG.ProcessLog(TAG, "位置取得サービスの再起動", "", "");
				Log.v(TAG, "位置取得サービスの再起動");
				ComLBSOperator.getInstance().rebootTrackService();
			}
		}
	}
	//endregion
}
