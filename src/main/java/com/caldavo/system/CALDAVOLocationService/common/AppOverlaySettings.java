/*
 * Reports whether the app may draw over other apps, and builds the Intent that opens the system
 * page where the user can grant it.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 他のアプリの上に重ねて表示（オーバーレイ）の設定
 */
public class AppOverlaySettings {

	/** オーバーレイの許可状態 */
	public enum OverlayState {
		/** 許可 */
		OVERLAY_ON,
		/** 未許可 */
		OVERLAY_OFF
	}

	/**
	 * 現在のオーバーレイの許可状態を返します。
	 */
	public static OverlayState getCurrentOverlayState(Context context) {
		// Maps the system's boolean check onto the two-state enum.
		return Settings.canDrawOverlays(context) ? OverlayState.OVERLAY_ON : OverlayState.OVERLAY_OFF;
	}

	/**
	 * このアプリのオーバーレイ設定画面を開くインテントを返します。
	 */
	public static Intent getOverlayIntent(Context context) {
		// The package: URI points the settings page at this app's own entry instead of the list of
		// all apps.
		return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + context.getPackageName()));
	}
}
