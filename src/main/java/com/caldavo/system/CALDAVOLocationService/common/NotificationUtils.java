/*
 * Posts app notifications and records each posted id with its action and data in a static map, so
 * that later calls can dismiss related ones. setNotice picks the channel-based path on API 26 and
 * above, or the legacy Notification.Builder path below that. Both paths draw ids from one shared
 * counter, which is used as the notification id, the PendingIntent request code and the map key.
 * Taps are broadcast to RecNotificationTap with the id and data as extras. The NotificationManager
 * is cached on the first post, so every cancel method does nothing until something has been
 * posted.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.receiver.RecNotificationTap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationUtils {

	private static final String TAG = NotificationUtils.class.getSimpleName();

	/**
	 * Fixed id of the group summary on the API 26+ path; the counter is incremented before each
	 * post, so item ids start at 1 and stay clear of it.
	 */
	private static final int NOTIFICATION_SUMMARY_ID = 0;

	/**
	 * Action names, used as the intent action and as the key that exists and the cancel overloads
	 * match on.
	 */
	public class Action {
		public static final String MESSAGE = "Message";
		public static final String WORKER_EMERGENCY = "WorkerEmergency";
		public static final String TEMPERATURE_RISE = "TemperatureRise";
		public static final String TEMPERATURE_BULK_TRANS = "TemperatureBulkTrans";
		public static final String LONGSTOP = "LongStop";
		public static final String SCHEDULE = "Schedule";
		public static final String WARNING = "Warning";
	}

	/**
	 * What the map keeps for each posted id: the action and data it was posted with.
	 */
	private static class Item {
		String mAction;
		String mData;

		Item(String action, String data) {
			mAction = action;
			mData = data;
		}

		String getAction() {
			return mAction;
		}

		String getData() {
			return mData;
		}
	}

	/**
	 * Set on the first post; the API 26+ path also creates its channel at that moment.
	 */
	private static NotificationManager mNotificationManager = null;
	/**
	 * Guards the map scans in the cancel overloads, cancelGroupSummary and exists.
	 */
	private static final Object mSync = new Object();
	/**
	 * Last id handed out, shared by both posting paths and getNextNotificationId.
	 */
	private static int mNotificationId = 0;
	/**
	 * Posted id to Item; entries leave through the action-based cancel overloads or when a post
	 * fails.
	 */
	private static HashMap<Integer,Item> mNotificationList = new HashMap<>();

	/**
	 * Returns the posted id, or -1 when the post is suppressed, deduplicated or fails.
	 */
	public static int setNotice(Context con, String messageTitle, String messageText, int icon, String action, boolean ongoing, String data) {
		// Build.VERSION_CODES.O
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= android.os.Build.VERSION_CODES.O) {
			return setNotice26(con, messageTitle, messageText, icon, action, ongoing, data);
		}
		else {
			return setNotice25(con, messageTitle, messageText, icon, action, ongoing, data);
		}
	}

	public static int setNotice26(Context con, String messageTitle, String messageText, int icon, String action, boolean ongoing, String data) {
		int ret = -1;

		try {
			if (!isNotificationsEnabled() ) return ret;

			// exists only reports true for TEMPERATURE_BULK_TRANS, so at most one such notice is
			// tracked at a time.
			if(exists(action)){
				return ret;
			}
			// Incremented before anything is built, so the extra, the request code and the map key
			// all carry the same id.
			mNotificationId++;

			// The channel id given here must match the id passed to the builder, or the
			// notification has no channel to post to.
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel channel = new NotificationChannel("CALDAVO LocationService Message", "CALDAVO LocationService \u30e1\u30c3\u30bb\u30fc\u30b8", NotificationManager.IMPORTANCE_DEFAULT);
				// Alternating off and on durations in milliseconds, starting with a zero wait:
				// eight 200 ms pulses with 100 ms gaps, 8×200+7×100 = 2300 ms in total.
				long[] vibrationPattern = new long[]{
							/*wait:*/ 0 ,
							/*vibration:*/ 200 , /*wait:*/ 100 ,
							/*vibration:*/ 200 , /*wait:*/ 100 ,
							/*vibration:*/ 200 , /*wait:*/ 100 ,
							/*vibration:*/ 200 , /*wait:*/ 100 ,
							/*vibration:*/ 200 , /*wait:*/ 100 ,
							/*vibration:*/ 200 , /*wait:*/ 100 ,
							/*vibration:*/ 200 , /*wait:*/ 100 ,
							/*vibration:*/ 200 ,
				};
				//チャネルに各種パラメータを設定します。
				channel.setVibrationPattern(vibrationPattern);
				channel.enableVibration(true);
				//チャネルをシステムに登録します。
				mNotificationManager.createNotificationChannel(channel);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(con, "CALDAVO LocationService Message");
			builder.setGroup("CALDAVO LocationService Message");
			builder.setWhen( System.currentTimeMillis() );
			builder.setTicker(messageTitle);
			builder.setSmallIcon(icon);
			builder.setContentTitle(messageTitle);
			builder.setContentText(messageText);
			// setNotice only dispatches here on O or later, so the large-icon branch runs only
			// when this method is called directly.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
			}
			else {
				builder.setLargeIcon(BitmapFactory.decodeResource(con.getResources(), icon));
			}

			builder.setAutoCancel(true);
			builder.setOngoing(ongoing);

			Intent intent = new Intent(con, RecNotificationTap.class);
			intent.putExtra("NotificationId", mNotificationId);
			intent.putExtra("Data" , data);
			intent.setAction(action);
			// A request code per id keeps each PendingIntent distinct; FLAG_UPDATE_CURRENT
			// refreshes the extras if a code is reused.
			PendingIntent pIntent = PendingIntent.getBroadcast(con, mNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pIntent);

			// Recorded before notify so the catch block can drop the entry if posting fails.
			addNotificationId(action, mNotificationId, data);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(con);
			notificationManager.notify(mNotificationId, builder.build());
			ret = mNotificationId;

			// The summary is reposted on every call and groups the items under id 0 with the same
			// group key.
			NotificationCompat.Builder summrBuilder = new NotificationCompat.Builder(con, "CALDAVO LocationService Message");
			summrBuilder.setContentTitle("CALDAVO LocationService Message");
			summrBuilder.setSmallIcon(R.drawable.ic_dialog_alert);
			summrBuilder.setGroup("CALDAVO LocationService Message");
			summrBuilder.setGroupSummary(true);

			notificationManager = NotificationManagerCompat.from(con);
			notificationManager.notify(NOTIFICATION_SUMMARY_ID, summrBuilder.build());
		}
		catch(Exception ex) {
			LOG.ErrorLog(TAG, "\u901a\u77e5", ex);	//通知
			// ret stays -1 only if the item itself was not shown; a failure while posting the
			// summary keeps the entry, because the item is already visible.
			if (ret == -1) {
				mNotificationList.remove(mNotificationId);
			}
		}

		return ret;
	}

	/**
	 * Legacy path: vibration is set on the builder, and no channel or group summary is used.
	 */
	public static int setNotice25(Context con, String messageTitle, String messageText, int icon, String action, boolean ongoing, String data)
	{
		int ret = -1;

		try
		{
			if (!isNotificationsEnabled() ) return ret;

			if(exists(action)){
				return ret;
			}
			mNotificationId++;

			Notification.Builder builder = new Notification.Builder(con);
			builder.setWhen( System.currentTimeMillis() );
			builder.setTicker(messageTitle);
			builder.setSmallIcon(icon);
			builder.setContentTitle(messageTitle);
			builder.setContentText(messageText);
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				builder.setPriority(Notification.PRIORITY_MAX);
			}
			else {
				builder.setLargeIcon(BitmapFactory.decodeResource(con.getResources(), icon));
			}
			long[] vibrationPattern = new long[]{
					/*wait:*/ 0 ,
					/*vibration:*/ 200 , /*wait:*/ 100 ,
					/*vibration:*/ 200 , /*wait:*/ 100 ,
					/*vibration:*/ 200 , /*wait:*/ 100 ,
					/*vibration:*/ 200 , /*wait:*/ 100 ,
					/*vibration:*/ 200 , /*wait:*/ 100 ,
					/*vibration:*/ 200 , /*wait:*/ 100 ,
					/*vibration:*/ 200 , /*wait:*/ 100 ,
					/*vibration:*/ 200 ,
			};
			builder.setVibrate(vibrationPattern);

			builder.setAutoCancel(true);
			builder.setOngoing(ongoing);

			Intent intent = new Intent(con, RecNotificationTap.class);
			intent.putExtra("NotificationId", mNotificationId);
			intent.putExtra("Data" , data);
			intent.setAction(action);
			PendingIntent pIntent = PendingIntent.getBroadcast(con, mNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pIntent);

			addNotificationId(action, mNotificationId, data);

			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.notify(mNotificationId, builder.build());
			ret = mNotificationId;
		}
		catch(Exception ex)
		{
			LOG.ErrorLog(TAG, "\u901a\u77e5", ex);	//通知
			// ret is assigned last in the try, so any exception here means the item was not
			// posted.
			mNotificationList.remove(mNotificationId);
		}

		return ret;
	}

	/**
	 * Dismisses only; the map entry stays, so exists and the summary logic still count it.
	 */
	public static void cancel(int id) {
		try {
			if (mNotificationManager != null) {
				mNotificationManager.cancel(id);
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "\u901a\u77e5\u6d88\u53bb\uff08ID\u6307\u5b9a\uff09", e);	//通知消去（ID指定）
		}
	}

	/**
	 * Clears every notification, including the summary, but leaves the map as it is.
	 */
	public static void cancelAll() {
		try {
			if (mNotificationManager != null) {
				mNotificationManager.cancelAll();
			}
		}
		catch(Exception ex) {
			LOG.ErrorLog(TAG, "\u901a\u77e5\u6d88\u53bb\uff08\u3059\u3079\u3066\uff09", ex);	//通知消去（すべて）
		}
	}

	private static void addNotificationId(String action, int id, String data) {
		mNotificationList.put(id, new Item(action, data));
	}

	/**
	 * Removes every map entry whose action and data match, and dismisses all of them except id.
	 * For example, with {1:(Schedule,"a"), 2:(Schedule,"a"), 3:(Warning,"b")}, cancel("Schedule",
	 * 2, "a") dismisses 1 and removes 1 and 2, and the summary stays for 3. A null action or data
	 * throws inside the try and is only logged.
	 */
	public static void cancel(String action, int id, String data) {
		try {
			if (mNotificationManager != null) {
				synchronized (mSync) {
					List<Integer> cts = new ArrayList<>();
					for (int cid : mNotificationList.keySet()) {
						if (action.equals(mNotificationList.get(cid).getAction()) &&
								data.equals(mNotificationList.get(cid).getData())) {
							if ( cid != id )
								mNotificationManager.cancel(cid);
							// Ids are collected and removed after the loop, because removing while
							// iterating keySet would throw ConcurrentModificationException.
							cts.add(cid);
						}
					}
					for (int cid : cts) {
						mNotificationList.remove(cid);
					}
					if (mNotificationList.size() == 0) {
						mNotificationManager.cancel(NOTIFICATION_SUMMARY_ID);
					}
				}
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "\u901a\u77e5\u6d88\u53bb", e);	//通知消去
		}
	}

	/**
	 * Same as the overload above, but matches on action alone.
	 */
	public static void cancel(String action, int id ) {
		try {
			if (mNotificationManager != null) {
				synchronized (mSync) {
					List<Integer> cts = new ArrayList<>();
					for (int cid : mNotificationList.keySet()) {
						if (action.equals(mNotificationList.get(cid).getAction())) {
							if (cid != id)
								mNotificationManager.cancel(cid);
							cts.add(cid);
						}
					}
					for (int cid : cts) {
						mNotificationList.remove(cid);
					}
					if (mNotificationList.size() == 0) {
						mNotificationManager.cancel(NOTIFICATION_SUMMARY_ID);
					}
				}
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "\u901a\u77e5\u6d88\u53bb", e);	//通知消去
		}
	}

	/**
	 * Dismisses the summary when no tracked id other than id remains; the map itself is not
	 * changed.
	 */
	public static void cancelGroupSummary(int id) {
		try {
			if (mNotificationManager != null) {
				synchronized (mSync) {
					int cnt = 0;
					for (int cid : mNotificationList.keySet()) {
						if ( cid != id )
							cnt++;
					}
					if ( cnt == 0 ) {
						mNotificationManager.cancel(NOTIFICATION_SUMMARY_ID);
					}
				}
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "\u901a\u77e5\u30b5\u30de\u30ea\u30fc\u6d88\u53bb", e);	//通知サマリー消去
		}
	}

	/**
	 * Returns true only for TEMPERATURE_BULK_TRANS when an entry with that action is still in the
	 * map; every other action returns false.
	 */
	private static boolean exists(String action) {
		boolean ret = false;

		try {
			if (Action.TEMPERATURE_BULK_TRANS.equals(action)) {

				synchronized (mSync) {
					for (int cid : mNotificationList.keySet()) {
						if (action.equals(mNotificationList.get(cid).getAction())) {
							ret = true;
							break;
						}
					}
				}

			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 * Shares the counter with the posting paths; an id taken here is not put in the map.
	 */
	public static int getNextNotificationId() {
		return ++mNotificationId;
	}

	/**
	 * Always true, so the enabled check in both posting paths never suppresses a post.
	 */
	public static boolean isNotificationsEnabled() { return true; };

}
