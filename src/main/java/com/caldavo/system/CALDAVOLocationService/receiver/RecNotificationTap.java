/*
 * Handles taps on the app's notifications and picks its work by the intent action. For "LongStop"
 * it reads the device's last location on a new thread, sends a SendWarningRelease request for the
 * group id in the "Data" extra, and then removes the notification. "TemperatureRise" only removes
 * its notification. "Message", "Schedule" and "TemperatureBulkTrans" remove theirs and then call
 * the static listener so a registered screen can react. "WorkerEmergency" and "Warning" are only
 * logged.
 */
package com.caldavo.system.CALDAVOLocationService.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.NotificationUtils;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendWarningRelease;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知タップの受信クラス
 */
public class RecNotificationTap extends BroadcastReceiver {
	//region 【定数】
	// 自身のクラス名
	private static final String TAG = RecNotificationTap.class.getSimpleName();
	//endregion

	//region 【共通変数】
	private static Context context = null;
	//endregion

	//region 【イベント定義】
	public static OnTapNotificationListener listener = null;
	//endregion

	//region 【イベント】
	/**
	 * 通知バータップ処理
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The context is kept in a static field that every broadcast overwrites, and the LongStop
		// worker thread reads it back from this field.
		RecNotificationTap.context = context;

		// 入力データ
		String action = intent.getAction();
		if (action == null) {
			// Without an action there is no type to dispatch on, so nothing is done.
			return;
		}

		//region 【タイプ別処理】
		//region 【LongStop：長時間停止】
		if (action.equals("LongStop")) {
			// 入力データ
			final int notificationId = intent.getIntExtra("NotificationId", 0);
			// The group id comes from the "Data" extra and is trimmed both where it goes into the
			// request and where the notification is cancelled.
			final String groupId = intent.getStringExtra("Data");

			// ログ
			LOG.ProcessLog(TAG, "通知バータップ", "", "長時間停止　id=" + notificationId + ",groupId=" + groupId);

			// スレッド起動
			Thread thread = new Thread(new Runnable() {
				public void run() {

					try {
						// 端末位置を取得
						LOG.ProcessLog(TAG, "警報解除（長時間停止）", "", "Android端末の直近位置を取得");
						RecNotificationTap recNotificationTap = RecNotificationTap.this;
						Context context = recNotificationTap.context;
						AppSettings appSettings = new AppSettings(context);
						// The last known location comes from the TerminalLocation singleton, with
						// the stored ConnectFlag setting passed in; its coordinates, accuracy,
						// bearing, speed, altitude and terminal flag fill the request.
						DeviceLocation deviceLocation = TerminalLocation.getInstance().getLastLocation(appSettings.ConnectFlag());

						// リクエストデータの作成
						LOG.ProcessLog(TAG, "警報解除（長時間停止）", "", "リクエストデータの作成");
						List<SendWarningRelease.RequestData> requestDataList = new ArrayList<SendWarningRelease.RequestData>();
						SendWarningRelease.RequestData requestData = new SendWarningRelease.RequestData();
						requestData.GroupId = groupId.trim();
						// The request carries the current time and the vehicle's id, name and
						// number from the settings, with the numeric location values converted to
						// strings.
						requestData.WorkingDateTime = ComOther.getNowDateTimeMils();
						requestData.CarId = appSettings.CarId();
						requestData.CarName = appSettings.CarName();
						requestData.CarNo = appSettings.CarNo();
						requestData.Latitude = Double.toString(deviceLocation.getLatitude());
						requestData.Longitude = Double.toString(deviceLocation.getLongitude());
						requestData.GPSAccuracy = deviceLocation.getAccuracy();
						requestData.MovementDirection = Float.toString(deviceLocation.getBearing());
						requestData.MovementSpeed = Double.toString(deviceLocation.getSpeed());
						requestData.Altitude = Double.toString(deviceLocation.getAltitude());
						requestData.TerminalFlag = deviceLocation.getTerminalFlag();
						requestDataList.add(requestData);

						// 警報解除WEBサービス呼び出し
						LOG.ProcessLog(TAG, "警報解除（長時間停止）", "", "警報解除WEBサービス呼び出し");
						String wsUrl = appSettings.WebServiceUrl();
						String plsKey = appSettings.PlsKey();
						SendWarningRelease sendWarningRelease = new SendWarningRelease(wsUrl, plsKey);
						// The notification below is cancelled after any response, including null;
						// an exception anywhere before it skips the cancel and is only logged.
						SendWarningRelease.Response responseData = sendWarningRelease.Execute(requestDataList);

						// レスポンスを取得した場合
						if (responseData != null) {
							// OKの場合
							if ((responseData.ResultCode.equals("0")) && (responseData != null)) {
							}
							// NGの場合
							else
							{
							}
						}

						// 通知バーの削除
						NotificationUtils.cancel("LongStop", notificationId, groupId.trim());
					}
					catch (Exception e) {
						LOG.ErrorLog(TAG, "警報解除（長時間停止）", e);
					}

				}
			});

			// The network call runs off the receiver's thread, and onReceive returns without
			// waiting for it.
			thread.start();
		}
		//endregion

		//region 【WorkerEmergency：作業者緊急】
		else if (action.equals("WorkerEmergency")) {
			// 入力データ
			int notificationId = intent.getIntExtra("NotificationId", 0);

			// ログ
			LOG.ProcessLog(TAG, "通知バータップ", "", "作業者緊急　id=" + notificationId);
		}
		//endregion

		//region 【TemperatureRise：温度上昇】
		else if (action.equals("TemperatureRise")) {
			// 入力データ
			int notificationId = intent.getIntExtra("NotificationId", 0);

			// ログ
			LOG.ProcessLog(TAG, "通知バータップ", "", "温度上昇　id=" + notificationId);

			// 通知バーの削除
			NotificationUtils.cancel(action, notificationId);
		}
		//endregion

		//region 【Warning：警告警報】
		else if (action.equals("Warning")) {
			// 入力データ
			int notificationId = intent.getIntExtra("NotificationId", 0);

			// ログ
			LOG.ProcessLog(TAG, "通知バータップ", "", "警告警報　id=" + notificationId);
		}
		//endregion

		//region 【Message：メッセージ受信】
		else if (action.equals("Message")) {
			// The cancel and the listener call share one try, so a failure in either is logged and
			// the broadcast still completes.
			try {
				// 入力データ
				int notificationId = intent.getIntExtra("NotificationId", 0);

				// ログ
				LOG.ProcessLog(TAG, "通知バータップ", "", "メッセージ受信　id=" + notificationId);

				// 通知バーの削除
				NotificationUtils.cancel(action, notificationId);

				// タップ後イベント
				listener.onTapNotification(notificationId, action, "");
			}
			catch (Exception e) {
				LOG.ErrorLog(TAG, "通知バータップ", e);
			}
		}
		//endregion

		//region 【Schedule：スケジュール変更】
		else if (action.equals("Schedule")) {
			try {
				// 入力データ
				int notificationId = intent.getIntExtra("NotificationId", 0);
				// For schedule notifications the "Data" extra is a business date, used both to
				// identify the notification to cancel and as the listener's data argument.
				String businessDate = intent.getStringExtra("Data");

				// ログ
				LOG.ProcessLog(TAG, "通知バータップ", "", "スケジュール変更　id=" + notificationId + ",businessDate=" + businessDate);

				// 通知バーの削除
				NotificationUtils.cancel("Schedule", notificationId, businessDate);

				// タップ後イベント
				listener.onTapNotification(notificationId, action, businessDate);
			}
			catch (Exception e) {
				LOG.ErrorLog(TAG, "通知バータップ", e);
			}
		}
		//endregion

		//region 【TemperatureBulkTrans：温度一括未送信】
		else if (action.equals("TemperatureBulkTrans")) {
			try {
				// 入力データ
				int notificationId = intent.getIntExtra("NotificationId", 0);

				// ログ
				LOG.ProcessLog(TAG, "通知バータップ", "", "温度一括未送信　id=" + notificationId);

				// 通知バーの削除
				NotificationUtils.cancel(action, notificationId);

				// タップ後イベント
				listener.onTapNotification(notificationId, action, "");
			}
			catch (Exception e) {
				LOG.ErrorLog(TAG, "通知バータップ", e);
			}
		}
		//endregion

		//endregion

	}
	//endregion

	//region 【リスナー設定】
	/**
	 * 処理終了リスナー
	 */
	public interface OnTapNotificationListener {
		/**
		 * 通知処理後イベント
		 * @param notificationId 通知ID
		 * @param noficationType Message/TemperatureBulkTrans/Schedule
		 * @param data 空文字/BusinessDate
		 */
		public void onTapNotification(int notificationId, String noficationType, String data);
	}
	//endregion
}
