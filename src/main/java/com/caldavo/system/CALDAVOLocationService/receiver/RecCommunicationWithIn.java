/*
 * On each broadcast it receives, it checks for a connected network and then, on a background
 * thread, runs the SerSendTempStore send steps for temporarily stored data if the user is logged
 * in. The static volatile SendTempStoreFlag marks a send in progress across all receiver
 * instances, so overlapping broadcasts do not start a second thread; each return and the catch
 * inside the thread clear it. The steps run in a fixed order, and the first one that returns false
 * ends the run.
 */
package com.caldavo.system.CALDAVOLocationService.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;

/**
 * 一時保存データ送信の受信クラス
 */
public class RecCommunicationWithIn extends BroadcastReceiver {
	//region 【定数】
	private static final String TAG = RecCommunicationWithIn.class.getSimpleName();
	//endregion

	//region 【変数】
	private AppSettings AppSettings = null;
	private Context context = null;
	//endregion

	//region 【static変数】
	private static volatile boolean SendTempStoreFlag = false;
	//endregion

	//region 【イベント】
	/**
	 * 一時保存データ処理
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			this.context = context;

			// 通信状態の取得
			AppSettings = new AppSettings(context);
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, so the null check below
			// must come before isConnected.
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			// 通信ONの場合
			if ((activeNetInfo != null) && (activeNetInfo.isConnected())) {
				activeNetInfo.getTypeName();

				// 2重チェック
				if (SendTempStoreFlag) {
					// A send is already running on another thread, so this broadcast does nothing.
					return;
				}
				// The flag is set before the thread starts, so a broadcast that arrives in between
				// also sees it.
				SendTempStoreFlag = true;

				// スレッド起動
				Thread tempStoreSendThread = new Thread(new Runnable() {
					public void run() {
						try {
							// 処理中フラグON
							SendTempStoreFlag = true;

							// ログインしていない場合
							if (AppSettings.LogInOut().equals("0")) {
								LOG.ProcessLog(TAG, "一時保存データ送信", "", "ログインしていないため、一時保存データ送信をスキップ。");
								SendTempStoreFlag = false;
								return;
							}

							// 各種オプション端末設定によるオプション機能対応
							ComOther.getOptionUsedOnOff(context);
							LOG.ProcessLog(TAG, "一時保存データ送信", "", "オプション機能　OPT01=" + ComOther.OptionValidOnOff1 + ",OPT02=" + ComOther.OptionValidOnOff2 + ",OPT03=" + ComOther.OptionValidOnOff3 + ",OPT04=" + ComOther.OptionValidOnOff4 + ",OPT05=" + ComOther.OptionValidOnOff5 + ",OPT06=" + ComOther.OptionValidOnOff6 + ",OPT07=" + ComOther.OptionValidOnOff7 + ",OPT08=" + ComOther.OptionValidOnOff8);

							//-------------------------------------------------------------
							// web送信（ネットワーク経由）機能
							//-------------------------------------------------------------
							// 位置情報送信
							if (!SerSendTempStore.sendLocation(context)) {
								SendTempStoreFlag = false;
								return;
							}

							// DtoD返信メッセージ送信
							if (!SerSendTempStore.sendReplyMessage(context)) {
								SendTempStoreFlag = false;
								return;
							}

							// DtoD発信メッセージ送信
								// 端末間メッセージ送信
							if (!SerSendTempStore.sendMessage(context)) {
								SendTempStoreFlag = false;
								return;
							}

							// アプリ画面表示送信
							if (!SerSendTempStore.sendOpenMessage(context)) {
								SendTempStoreFlag = false;
								return;
							}

							// 端末設定送信
							if ("0".equals(AppSettings.TerminalSettingSendFlag())) {
								if (!SerSendTempStore.sendTerminalSettings(context)) {
									SendTempStoreFlag = false;
									return;
								}
							}

							// ログ送信
							if ("0".equals(AppSettings.ForceLogSendFlag())) {
								// Example: for user id " U01 ", the path is the storage path plus
								// LOG_ESCAPE_DIR plus "/U01.zip", because trim removes the spaces.
								String zipfilename = LOG.getStoragePath() + LOG.LOG_ESCAPE_DIR + "/" + AppSettings.UserId().trim() + ".zip";
								// If the archive is missing, ForceLogSendFlag is set to "1", so
								// later runs skip the log step while it stays "1".
								if (new File(zipfilename).exists()) {
									if (!SerSendTempStore.sendLogFile(context, zipfilename)) {
										SendTempStoreFlag = false;
										return;
									}
								}
								else {
									//ログファイルが存在しない場合
									AppSettings.ForceLogSendFlag("1");
								}
							}

							// 車両ステータス送信
							if (ComOther.OptionValidOnOff1.equals("1")) {
								// Option 1 gates the status send; option 2 gates the result,
								// schedule and schedule-item sends, which run in that order.
								if (!SerSendTempStore.sendStatus(context)) {
									SendTempStoreFlag = false;
									return;
								}
							}

							// 各種オプション端末設定によるオプション機能対応
							if (ComOther.OptionValidOnOff2.equals("1")) {
								// オプション機能要求作業指示結果送信
								if (!SerSendTempStore.sendResultStatus(context)) {
									SendTempStoreFlag = false;
									return;
								}

								// スケジュール送信
								if (!SerSendTempStore.sendSchedule(context)) {
									SendTempStoreFlag = false;
									return;
								}

								// スケジュール項目送信
								if (!SerSendTempStore.sendScheduleItem(context)) {
									SendTempStoreFlag = false;
									return;
								}
							}

							// 処理中フラグOFF
							SendTempStoreFlag = false;
						}
						catch (Exception e) {
							LOG.ErrorLog(TAG, "一時保存データ送信", e);
							SendTempStoreFlag = false;
						}
					}
				});

				// スレッド開始
				tempStoreSendThread.start();
			}

		}
		catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
		}
	}
	//endregion
}
