/*
 * Uploads locally stored records that have not been sent yet to the web service, with one static
 * method per kind of data. Each method returns false on a failed response or on any exception.
 * Most methods build a sender from the service URL and key in AppSettings, read the unsent rows
 * through it and call Execute. Only when ResultCode is "0" do they ask the same sender to mark
 * those rows as sent, so a failed upload leaves its rows flagged unsent. Result statuses go up in
 * chunks of five built by SplitRequestData, and attachments go up one key at a time. Terminal
 * settings and the log file instead set flags in AppSettings. A single static listener is shared
 * by every caller and is notified after a message upload while the message list screen is on top.
 */
package com.caldavo.system.CALDAVOLocationService.receiver;

import android.app.ActivityManager;
import android.content.Context;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.image.ComImage;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.message.ActMessageList;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendForcedLogfile;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendLocation;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendMessage;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendOpenMessage;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendReplyMessage;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendResultStatus;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendStatus;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadTerminalSetting;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadLocationAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleItem;

import java.util.ArrayList;
import java.util.List;

/** 一時保存データ送信クラス */
public class SerSendTempStore {

	// #region フィールド

	/** 実行中処理結果通知リスナー */
	public interface OnSendTempStoreListener {
		/**
		 * Called from sendMessage on the thread that ran the upload, and only when that upload
		 * succeeded and ActMessageList was the top activity.
		 */
		public void onSendTempStore();
	}
	/** 画面ID */
	private final static String SCREEN_ID = "PLSA07210";
	/** ログタグ */
	private final static String TAG = "SerSendTempStore";

	/** リスナー */
	private static OnSendTempStoreListener listener;

	// #endregion フィールド

	// #region メソッド

	/**
	 * 地点情報送信Web通信を行う。送信成功した場合、地点情報管理テーブルの送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendLocation(Context context) {
		try {
			// Web通信（地点情報送信）
			AppSettings settings = new AppSettings(context);
			// URL and key are read from AppSettings on every call, so a changed setting takes
			// effect on the next call without any reset here.
			SendLocation sender = new SendLocation(settings.WebServiceUrl(), settings.PlsKey());
			// 地点情報管理テーブルから未送信データを取得
			List<SendLocation.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "地点情報　未送信データ0件");
				// An empty table counts as success, so callers see true both when there was
				// nothing pending and when everything was sent.
				return true;
			}

			// Web通信（地点情報送信）を実行
			SendLocation.Response response = sender.Execute(list);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、地点情報管理テーブルの送信済みフラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "地点情報　送信データ" + list.size() + "件");
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "地点情報　送信データ更新");
				// The sent flag is written only after a "0" result, so an upload that fails or is
				// never answered leaves the rows flagged unsent.
				sender.UpdateSent(context, list);

				return true;

			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "地点情報　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			// Any exception, including one thrown by UpdateSent after the server has already
			// accepted the data, ends up as false here.
			return false;
		}
	}

	/**
	 * 地点情報（添付画像）送信Web通信を行う。送信成功した場合、地点情報（添付画像）管理テーブル
	 * の送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendLocationAttach(Context context) {
		try {
			// Web通信（地点情報添付画像送信）
			AppSettings settings = new AppSettings(context);
			UploadLocationAttach sender = new UploadLocationAttach(settings.WebServiceUrl(), settings.PlsKey());
			// 地点情報管理テーブルから未送信データを取得（ロケーションID単位）
			List<UploadLocationAttach.SelectKey> keys = sender.SelectUnSentKey(context);
			// 未送信データがない場合、処理終了
			if (keys.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "地点情報（添付画像）　未送信データ0件");
				return true;
			}

			// キー単位の未送信データを送信
			for (int i = 0; i < keys.size(); i++) {
				// Images are read per location ID, so each key in the outer list becomes one
				// separate web request.
				List<ComImage.ImageList> list = sender.SelectUnSent(context, keys.get(i).LocationId);
				if (list.size() <= 0) {
					LOG.WarningLog(TAG, "一時保存データ送信", "",
							"地点情報（添付画像）　未送信データ未存在　LocationId=" + keys.get(i).LocationId);
					return true;
				}

				// Web通信（地点情報添付画像送信）を実行
				UploadLocationAttach.Response response = sender.Execute(keys.get(i).LocationId, list);

				// レスポンスを確認
				if (response != null && response.ResultCode != null && response.ResultCode.equals("0")) {
					// 送信成功の場合、地点情報（添付画像）管理テーブルの送信済みフラグを更新
					LOG.ProcessLog(TAG, "一時保存データ送信", "", "地点情報（添付画像）　送信データ" + list.size() + "件");
					LOG.ProcessLog(TAG, "一時保存データ送信", "", "地点情報（添付画像）　送信データ更新");
					// UpdateSent gets both the images that were sent and the server's per-image
					// list from the response, keyed by the same location ID.
					sender.UpdateSent(context, keys.get(i).LocationId, list, response.list);

				} else {
					LOG.WarningLog(TAG, "一時保存データ送信", "", "地点情報（添付画像）　送信失敗");
					// A failed key stops the loop at once. Keys handled earlier in this call stay
					// marked as sent, and later keys are not tried.
					return false;
				}
			}

			return true;

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * ステータス情報送信Web通信を行う。送信成功した場合、ステータス情報管理テーブルの送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信完了 true：成功、false：失敗
	 */
	public static boolean sendStatus(Context context) {
		try {
			// 一時保存データ取得
			AppSettings settings = new AppSettings(context);
			// Unlike sendResultStatus, all unsent status rows go to the server in a single
			// request.
			SendStatus sender = new SendStatus(settings.WebServiceUrl(), settings.PlsKey());
			// ステータス情報管理テーブルから未送信データを取得
			List<SendStatus.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "ステータス情報　未送信データ0件");
				return true;
			}

			// Web通信（ステータス情報送信）を実行
			SendStatus.Response response = sender.Execute(list);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、ステータス情報管理テーブルの送信済みフラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "ステータス情報　送信データ" + list.size() + "件");
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "ステータス情報　送信データ更新");
				sender.UpdateSent(context, list);

			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "ステータス情報　送信失敗");
				return false;
			}

			return true;

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * 実績ステータス情報送信Web通信を行う。送信成功した場合、実績ステータス情報管理テーブルの送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信完了 true：成功、false：失敗
	 */
	public static boolean sendResultStatus(Context context) {
		try {
			// Web通信（実績ステータス情報送信）
			AppSettings settings = new AppSettings(context);
			// Pending result statuses are sent in chunks of five rather than in one request.
			SendResultStatus sender = new SendResultStatus(settings.WebServiceUrl(), settings.PlsKey());
			// 実績ステータス情報テーブルから未送信データを取得
			List<SendResultStatus.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "実績ステータス情報　未送信データ0件");
				return true;
			}

			// 5件単位に分割
			List<List<SendResultStatus.RequestData>> lists = SplitRequestData(list);
			// 分割リスト毎に送信処理を実行
			for (int i = 0; i < lists.size(); i++) {
				// Web通信（実績ステータス情報送信）を実行
				SendResultStatus.Response response = sender.Execute(lists.get(i));
				// レスポンスを確認
				if (response != null && response.ResultCode.equals("0")) {
					// 送信成功の場合、実績ステータス情報管理テーブルの送信済みフラグを更新
					LOG.ProcessLog(TAG, "一時保存データ送信", "", "実績ステータス情報　送信データ" + lists.get(i).size() + "件");
					LOG.ProcessLog(TAG, "一時保存データ送信", "", "実績ステータス情報　送信データ更新");
					// Each chunk is marked sent as soon as its own request succeeds. With 12
					// pending rows the chunks are 5, 5 and 2; if the second one fails, only the
					// first five are marked and the method returns false.
					sender.UpdateSent(context, lists.get(i));

				} else {
					LOG.WarningLog(TAG, "一時保存データ送信", "", "実績ステータス情報　送信失敗");
					return false;
				}
			}

			return true;

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * スケジュール情報送信Web通信を行う。送信成功した場合、スケジュール情報管理テーブルの送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信完了 true：成功、false：失敗
	 */
	public static boolean sendSchedule(Context context) {
		try {
			// Web通信（スケジュール送信）
			AppSettings settings = new AppSettings(context);
			UploadSchedule sender = new UploadSchedule(settings.WebServiceUrl(), settings.PlsKey());
			// スケジュール情報管理テーブルから未送信データを取得
			List<UploadSchedule.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール情報　未送信データ0件");
				return true;
			}

			// Web通信（スケジュール送信）を実行
			UploadSchedule.Response response = sender.Execute(list);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、スケジュール情報管理テーブルの送信済みフラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール情報　送信データ" + list.size() + "件");
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール情報　送信データ更新");
				// The sent flags are updated from the request list together with the SCHEDULE part
				// of the server response.
				sender.UpdateSent(context, list, response.SCHEDULE);
				return true;
			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "スケジュール情報　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * スケジュール情報（添付画像）送信Web通信を行う。送信成功した場合、スケジュール情報（添付画像）管理テーブル
	 * の送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendScheduleAttach(Context context) {
		try {
			// Web通信（スケジュール添付画像送信）
			AppSettings settings = new AppSettings(context);
			UploadScheduleAttach sender = new UploadScheduleAttach(settings.WebServiceUrl(), settings.PlsKey());
			// スケジュール情報管理テーブルから未送信データを取得（業務日付・スケジュールNo単位）
			List<UploadScheduleAttach.SelectKey> keys = sender.SelectUnSentKey(context);
			// 未送信データがない場合、処理終了
			if (keys.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール（添付画像）　未送信データ0件");
				return true;
			}

			// キー単位の未送信データを送信
			for (int i = 0; i < keys.size(); i++) {
				// Attachments are grouped by business date and schedule number, and one request is
				// made per group.
				List<ComImage.ImageList> list = sender.SelectUnSent(context, keys.get(i).BusinessDate,
						keys.get(i).ScheduleNo);
				if (list.size() <= 0) {
					LOG.WarningLog(TAG, "一時保存データ送信", "", "スケジュール（添付画像）　未送信データ未存在　BusinessDate=" + keys.get(i).BusinessDate
							+ ", ScheduleNo=" + keys.get(i).ScheduleNo);
					return true;
				}

				// Web通信（スケジュール添付画像送信）を実行
				LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
				UploadScheduleAttach.Response response = sender.Execute(keys.get(i).BusinessDate, keys.get(i).ScheduleNo,
						list);

				// レスポンスを確認
				if (response != null && response.ResultCode != null && response.ResultCode.equals("0")) {
					// 送信成功の場合、スケジュール情報（添付画像）管理テーブルの送信済みフラグを更新
					LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール（添付画像）　送信データ" + list.size() + "件");
					LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール（添付画像）　送信データ更新");
					// The business date, schedule number, images sent and the server's per-image
					// list all go to UpdateSent for this one group.
					sender.UpdateSent(context, keys.get(i).BusinessDate, keys.get(i).ScheduleNo, list, response.list);

				} else {
					LOG.WarningLog(TAG, "一時保存データ送信", "", "スケジュール（添付画像）　送信失敗");
					return false;
				}
			}

			return true;

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * スケジュール情報（集荷配送）送信Web通信を行う。送信成功した場合、スケジュール情報（集荷配送項目）管理テーブル
	 * の送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendScheduleItem(Context context) {
		try {
			// Web通信（スケジュール集荷配送送信）
			AppSettings settings = new AppSettings(context);
			// Pickup and delivery items are sent as one request per call, with no chunking.
			UploadScheduleItem sender = new UploadScheduleItem(settings.WebServiceUrl(), settings.PlsKey());
			// スケジュール情報管理テーブルから未送信データを取得
			List<UploadScheduleItem.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール（集荷配送）　未送信データ0件");
				return true;
			}

			// Web通信（スケジュール集荷配送送信）を実行
			UploadScheduleItem.Response response = sender.Execute(list);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、スケジュール情報（集荷配送項目）管理テーブルの送信済みフラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール（集荷配送）　送信データ" + list.size() + "件");
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "スケジュール（集荷配送）　送信データ更新");
				sender.UpdateSent(context, list);
				return true;
			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "スケジュール（集荷配送）　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * メッセージ通知情報送信Web通信を行う。送信成功した場合、メッセージ管理テーブルの送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendMessage(Context context) {
		try {
			// Web通信（メッセージ通知情報送信）
			AppSettings settings = new AppSettings(context);
			SendMessage sender = new SendMessage(settings.WebServiceUrl(), settings.PlsKey());
			// メッセージ管理テーブルから未送信データを取得
			List<SendMessage.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ情報　未送信データ0件");
				return true;
			}

			// Web通信（メッセージ通知情報送信）を実行
			SendMessage.Response response = sender.Execute(list);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、メッセージ管理テーブルの送信済みフラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ情報　送信データ" + list.size() + "件");
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "地点情報　送信データ更新");
				// Rows are marked from the MESSAGE part of the response rather than from the
				// request list, so the server reply decides which rows change.
				sender.UpdateSent(context, response.MESSAGE);
				// メッセージ一覧表示中の場合、メッセージ一覧を自動更新する。

				final ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				// getRunningTasks(1) asks for at most one task, the most recent. If the list came
				// back empty, get(0) would throw, and the catch below would return false after
				// UpdateSent had already run.
				final List<ActivityManager.RunningTaskInfo> recentTaskInfos = activityManager
						.getRunningTasks(1);
				final ActivityManager.RunningTaskInfo recentTaskInfo = recentTaskInfos
						.get(0);

				// The top activity's class name is compared with the canonical name of
				// ActMessageList. Without a registered listener there is nothing to notify, so the
				// screen is not refreshed.
				if (recentTaskInfo.topActivity.getClassName().equals(ActMessageList.class
						.getCanonicalName()) && listener != null) {
					LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ一覧の再表示通知");
					// ActMessageListへ再表示を通知
					listener.onSendTempStore();
				}

				return true;

			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "メッセージ情報　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * メッセージ返信情報送信Web通信を行う。送信成功した場合、メッセージ返信管理テーブルの送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendReplyMessage(Context context) {
		try {
			// 一時保存データ取得
			AppSettings settings = new AppSettings(context);
			// Reply data is selected, sent and marked in one request, the same way as sendMessage
			// but without the screen refresh.
			SendReplyMessage sender = new SendReplyMessage(settings.WebServiceUrl(), settings.PlsKey());
			// メッセージ管理テーブルから未送信データを取得
			List<SendReplyMessage.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ返信情報　未送信データ0件");
				return true;
			}

			// Web通信（メッセージ返信情報送信）を実行
			SendReplyMessage.Response response = sender.Execute(list);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、メッセージ管理テーブルの送信済みフラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ返信情報　送信データ" + list.size() + "件");
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ返信情報　送信データ更新");
				sender.UpdateSent(context, list);
				return true;

			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "メッセージ返信情報　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * メッセージ開封通知情報送信Web通信を行う。送信成功した場合、メッセージ開封通知テーブルの送信済みフラグを更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendOpenMessage(Context context) {
		try {
			// Web通信（メッセージ開封通知情報送信）
			AppSettings settings = new AppSettings(context);
			// Open notifications are handled the same way: one request for all unsent rows, then
			// the whole list is marked.
			SendOpenMessage sender = new SendOpenMessage(settings.WebServiceUrl(), settings.PlsKey());
			// メッセージ開封通知テーブルから未送信データを取得
			List<SendOpenMessage.RequestData> list = sender.SelectUnSent(context);
			// 未送信データがない場合、処理終了
			if (list.size() <= 0) {
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ開封通知情報　未送信データ0件");
				return true;
			}

			// Web通信（メッセージ開封通知情報送信）を実行
			SendOpenMessage.Response response = sender.Execute(list);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、メッセージ開封通知テーブルの送信済みフラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ開封通知情報　送信データ" + list.size() + "件");
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "メッセージ開封通知情報　送信データ更新");
				sender.UpdateSent(context, list);
				return true;

			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "メッセージ開封通知情報　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * 端末設定情報送信Web通信を行う。送信成功した場合、設定ファイルの端末設定送信フラグを"1"に更新する。
	 * @param context アプリケーションコンテキスト
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendTerminalSettings(Context context) {
		// There is no unsent-data check here; every call sends the current settings values.
		try {
			AppSettings settings = new AppSettings(context);

			// 送信用リクエストデータを作成
			UploadTerminalSetting.RequestData request = new UploadTerminalSetting.RequestData();
			// The four request fields are copied from the values held in AppSettings at call time.
			request.AutoLoginType = settings.AutoLoginOnOff();
			request.StartUpType = settings.StartUpOnOff();
			request.InitialDisplayType = settings.ScheduleInitialScreen();
			request.ResultCommentInputType = settings.ResultsCommentOnOff();

			// Web通信（端末設定情報送信）を実行
			UploadTerminalSetting sender = new UploadTerminalSetting(settings.WebServiceUrl(), settings.PlsKey());
			UploadTerminalSetting.Response response = sender.Execute(request);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、設定ファイルの端末設定送信フラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "端末設定情報　送信成功");
				// The send flag becomes "1" only on success. A failed call leaves the flag at
				// whatever value it had.
				settings.TerminalSettingSendFlag("1");
				return true;

			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "端末設定情報　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * ログ情報送信Web通信を行う。送信成功した場合、設定ファイルの強制ログ送信フラグを"1"に更新し、対象ファイルを削除する。
	 * @param context アプリケーションコンテキスト
	 * @param logname ファイル送信の対象となるログ名
	 * @return 送信結果 true：成功、false：失敗
	 */
	public static boolean sendLogFile(Context context, String logname) {
		try {
			AppSettings settings = new AppSettings(context);

			// Web通信（ログ情報送信）を実行
			SendForcedLogfile sender = new SendForcedLogfile(settings.WebServiceUrl(), settings.PlsKey());
			// The log named by logname is sent in one request. No table is read first.
			SendForcedLogfile.Response response = sender.Execute(logname);

			// レスポンスを確認
			if (response != null && response.ResultCode.equals("0")) {
				// 送信成功の場合、設定ファイルの強制ログ送信フラグを更新
				LOG.ProcessLog(TAG, "一時保存データ送信", "", "強制ログ　送信成功");
				// The flag is set before the file is deleted. If DeleteFile throws, the catch
				// returns false even though the flag is already "1".
				settings.ForceLogSendFlag("1");
				// 対象となったファイルを削除する。
				sender.DeleteFile(logname);
				return true;

			} else {
				LOG.WarningLog(TAG, "一時保存データ送信", "", "強制ログ　送信失敗");
				return false;
			}

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "一時保存データ送信", e);
			return false;
		}
	}

	/**
	 * Splits the list into consecutive chunks of five, keeping the original order. For example, 7
	 * items give chunks of 5 and 2, and 10 items give two chunks of 5.
	 */
	private static List<List<SendResultStatus.RequestData>> SplitRequestData(List<SendResultStatus.RequestData> list) {
		// 実績ステータス送信要求（複数）を5件単位に分割
		List<List<SendResultStatus.RequestData>> lists = new ArrayList<List<SendResultStatus.RequestData>>();
		List<SendResultStatus.RequestData> temp = new ArrayList<SendResultStatus.RequestData>();
		for (int i = 0; i < list.size(); i++) {
			temp.add(list.get(i));
			// Index 4, 9, 14 and so on is the fifth item of its chunk. That closes the chunk and
			// starts a new empty one.
			if (i % 5 == 4) {
				lists.add(temp);
				temp = new ArrayList<SendResultStatus.RequestData>();
			}
		}

		// 5件に満たない端数分を追加
		if (((list.size() - 1) % 5 != 4)) {
			// The remainder chunk is added unless the last index ended a full chunk. With 12
			// items, (12-1)%5 is 1, so the two leftover items are added. With 10 items, (10-1)%5
			// is 4, so the empty temp is skipped. An empty input gives -1 in Java, which adds one
			// empty chunk, but sendResultStatus returns before calling this method in that case.
			lists.add(temp);
		}

		return lists;
	}

	/**
	 * リスナーを設定します。
	 * @param listener リスナー
	 */
	public static void setOnSendTempStoreListener(OnSendTempStoreListener listener) {
		// The listener is stored in a static field, so one listener serves the whole process. Each
		// call replaces the previous listener, and passing null stops the message-list refresh
		// notice.
		SerSendTempStore.listener = listener;
	}

	// #endregion メソッド

}
