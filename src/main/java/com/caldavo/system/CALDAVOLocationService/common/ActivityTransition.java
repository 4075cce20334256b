/*
 * Opens the app's menu screens and picks slide animations for screen changes. Each show method
 * builds an Intent for its target screen and passes it to the private show. The mode number
 * decides whether the calling screen stays on the back stack or is finished, and which animation
 * plays after startActivity. The schedule and temperature-sensor screens also receive the business
 * date, read from AppSettings at call time. showLogout differs: it ignores mode and hands off to
 * ComLogout's confirmation instead of opening a screen.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.login.ActOtherUserSearch;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.logout.ComLogout;
import com.caldavo.system.CALDAVOLocationService.logout.LogoutMode;
import com.caldavo.system.CALDAVOLocationService.map.ActMap;
import com.caldavo.system.CALDAVOLocationService.message.ActMessageList;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleList;
import com.caldavo.system.CALDAVOLocationService.schedule.ActTemplateList;
import com.caldavo.system.CALDAVOLocationService.settings.ActApplicationSettings;
import com.caldavo.system.CALDAVOLocationService.tempsensor.ActTempSensor;

/**
 * 画面遷移（遷移アニメーション、メニューからの各画面表示）
 * <p>
 * 表示元 mode：1 = トップメニューから（トップメニューを残して表示）、
 * 2 = オプションメニューから（表示元の画面を閉じて表示、トップメニューは残す）、
 * 3 = メイン画面から戻る（表示元の画面を閉じてトップメニューへ）。
 */
public class ActivityTransition {

	/** Log出力用タグ */
	private static final String TAG = "ActivityTransition";

	/**
	 * 遷移アニメーションを設定します。
	 * @param activity 画面
	 * @param kind 0:なし（写真詳細） 1:進む 3:戻る 4:編集画面を開く 5:編集画面を閉じる
	 */
	public static void overridePendingTransition(Activity activity, int kind) {
		// Kinds 1, 3, 4 and 5 map to animation pairs. Any other value, including 0 and the unused
		// 2, plays no animation, because resource id 0 means none.
		switch (kind) {
			case 1:
				activity.overridePendingTransition(R.anim.move_in_right, R.anim.move_out_left);
				break;
			case 3:
				activity.overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
				break;
			case 4:
				// The new screen slides up from the bottom while the old one stays still, since
				// its exit id is 0.
				activity.overridePendingTransition(R.anim.move_in_bottom, 0);
				break;
			case 5:
				activity.overridePendingTransition(0, R.anim.move_out_bottom);
				break;
			default:
				activity.overridePendingTransition(0, 0);
				break;
		}
	}

	/** トップメニュー */
	public static void showTopMenu(FragmentActivity activity, int mode) {
		show(activity, new Intent(activity, ActTopmenu.class), mode);
	}

	/** スケジュール一覧 */
	public static void showSchedule(FragmentActivity activity, int mode) {
		Intent intent = new Intent(activity, ActScheduleList.class);
		// The business date is read when this is called, so the list opens on the date stored at
		// that moment.
		intent.putExtra("BusinessDate", new AppSettings(activity).BusinessDate());
		show(activity, intent, mode);
	}

	/** 地図 */
	public static void showMap(FragmentActivity activity, int mode) {
		show(activity, new Intent(activity, ActMap.class), mode);
	}

	/** メッセージ一覧 */
	public static void showMessage(FragmentActivity activity, int mode) {
		show(activity, new Intent(activity, ActMessageList.class), mode);
	}

	/** 温度センサー */
	public static void showTempSensor(FragmentActivity activity, int mode) {
		show(activity, ActTempSensor.createIntent(activity, new AppSettings(activity).BusinessDate()), mode);
	}

	/** 設定 */
	public static void showApplicationSettings(FragmentActivity activity, int mode) {
		show(activity, new Intent(activity, ActApplicationSettings.class), mode);
	}

	/** 他担当者検索 */
	public static void showOtherUserSearch(FragmentActivity activity, int mode) {
		show(activity, new Intent(activity, ActOtherUserSearch.class), mode);
	}

	/** コース選択（テンプレート一覧） */
	public static void showTemplateList(FragmentActivity activity, int mode) {
		show(activity, new Intent(activity, ActTemplateList.class), mode);
	}

	/** ログアウト確認 */
	public static void showLogout(FragmentActivity activity, int mode) throws Exception {
		// mode is not used here. The confirmation decides whether logout happens, and any
		// exception it throws passes to the caller.
		new ComLogout().LogoutConfirm(activity, LogoutMode.LOGOUT);
	}

	/**
	 * 表示元 mode に従って画面を表示します。
	 */
	private static void show(FragmentActivity activity, Intent intent, int mode) {
		// Logs the target's short class name and the mode before opening it.
		LOG.ProcessLog(TAG, "画面遷移", "", intent.getComponent().getShortClassName() + " mode=" + mode);
		// Mode 1 keeps the caller and its back stack as they are, and always slides forward.
		if (mode == 1) {
			activity.startActivity(intent);
			overridePendingTransition(activity, 1);
			return;
		}
		// For every other mode, CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
		// target in the task and removes the screens above it, instead of stacking a duplicate.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		// The caller is finished in mode 3, and in any other non-1 mode unless it is the top menu.
		// Example: mode 2 from ActMap finishes ActMap, but mode 2 from ActTopmenu leaves the top
		// menu open.
		if (mode == 3 || !(activity instanceof ActTopmenu)) {
			activity.finish();
		}
		// Runs after both startActivity and finish so the animation applies to this change. Mode 3
		// slides back (kind 3), and every other mode here slides forward (kind 1).
		overridePendingTransition(activity, mode == 3 ? 3 : 1);
	}
}
