/*
 * Keeps a device's local schedule tables in step with the server, and derives keys and times from
 * local schedule rows. The local SQLite store is opened through ComSQLite; its T_SCHEDULE table is
 * read for the last schedule of a business date and for the next free schedule number and order.
 * Each download method reads the service URL and key from AppSettings and calls the matching
 * download class's Execute. A null response or a ResultCode other than "0" returns false. An empty
 * list leads to a Delete, and otherwise the list goes to Insert. Attachment downloads run only
 * while ComOther.OptionValidOnOff5 is "1"; every caught exception is rethrown unchanged.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadOtherUserSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadOtherUserScheduleAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadOtherUserScheduleFileAttachItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadOtherUserScheduleItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleAttach;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleFileAttachItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleItem;

import java.util.OptionalInt;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the class holds no state of its own besides the log TAG, so each call
 * opens its own database handle or download object.
 */
public class ComSchedule {
	//////////////////////////////////////////////////////////////////////////
	//・変数
	//////////////////////////////////////////////////////////////////////////
	private static final String TAG = ComSchedule.class
			.getSimpleName();


	//////////////////////////////////////////////////////////////////////////
	// ・クラス変数
	//////////////////////////////////////////////////////////////////////////
	public static class SchedulePkey {
		/**
		 * Holds the date text produced by ComOther.toDateFormat in getSchedulePKey; it stays null
		 * only if that method's cursor yields no first row.
		 */
		public String businessDate = null;
		/**
		 * Next free schedule number for the date, computed as the stored maximum plus one; the
		 * default 0 survives only when no row is read.
		 */
		public Integer scheduleNo = 0;
		/**
		 * Next free value of the [Order] column for the date, computed as the stored maximum plus
		 * one, with the same default rule as scheduleNo.
		 */
		public Integer order = 0;
	};


	//////////////////////////////////////////////////////////////////////////
	//・メソッド
	//////////////////////////////////////////////////////////////////////////


	/******************************************************************************
	 * getLastScheduleNo
	 *  直近のスケジュール番号を取得します。
	 * @param context
	 * @param businessDate (営業日)
	 * @return 直近のスケジュール番号
	 * @throws Exception
	 ******************************************************************************/
	public static OptionalInt getLastScheduleNo(final Context context, final String businessDate) throws Exception {

		// The try-with-resources closes the cursor and then the database on every exit path,
		// including the early return. The query keeps only schedules whose location has
		// LocationType "00" and takes the one with the highest [Order], not the highest number.
		// For example, rows (ScheduleNo 3, Order 1) and (ScheduleNo 2, Order 5) give 2.
		try (SQLiteDatabase db = new ComSQLite(context).getReadableDatabase();
			 Cursor cursor = db.rawQuery(
		 			"select s.ScheduleNo from T_SCHEDULE s inner join M_LOCATION l " +
					 " on l.LocationId = s.LocationId where s.BusinessDate =? and l.LocationType = ? order by s.[Order] desc limit 1",
					 new String[] { businessDate, "00" })) {
			// No matching schedule on that date at a type "00" location gives an empty result
			// rather than 0, so callers can tell "none" from a real number.
			if(!cursor.moveToFirst()){
				return OptionalInt.empty();
			}
			return OptionalInt.of(cursor.getInt(cursor.getColumnIndex( "ScheduleNo" )));
		} catch (Exception e) {
			// The catch rethrows the same exception, so a failure to open the database or run the
			// query reaches the caller as is.
			throw e;
		}
	}

	/******************************************************************************
	 * getLastScheduleNote
	 *  直近のスケジュールのノートを取得します。
	 * @param context
	 * @param businessDate (営業日)
	 * @return 直近のスケジュールのノート
	 * @throws Exception
	 ******************************************************************************/
	public static String getLastScheduleNote(final Context context, final String businessDate) throws Exception {

		// Runs the same filter and ordering as getLastScheduleNo, so both read the same row. They
		// are separate queries, though, so calling one after the other reads the table twice.
		try (SQLiteDatabase db = new ComSQLite(context).getReadableDatabase();
			 Cursor cursor = db.rawQuery(
					 "select s.Note from T_SCHEDULE s inner join M_LOCATION l " +
							 " on l.LocationId = s.LocationId where s.BusinessDate =? and l.LocationType = ? order by s.[Order] desc limit 1",
					 new String[] { businessDate, "00" })) {
			if(!cursor.moveToFirst()){
				// null means no matching schedule; a stored NULL Note also comes back as null from
				// getString, so the two cases look alike to callers.
				return null;
			}
			return cursor.getString(cursor.getColumnIndex( "Note" ));
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Compares the given number as text with the decimal form of the last schedule number. With a
	 * last number of 12, "12" gives true, while "012" or " 12" give false. StringUtils.equals
	 * makes a null scheduleNo give false instead of throwing.
	 */
	public static boolean isLastSchedule(final Context context, final String businessDate, final String scheduleNo) throws Exception {
		final OptionalInt lastScheduleNo = getLastScheduleNo(context, businessDate);
		// A date with no matching schedule can have no last schedule, so any scheduleNo is
		// reported as not last.
		if(!lastScheduleNo.isPresent()){
			return false;
		}
		return StringUtils.equals(scheduleNo, String.valueOf(lastScheduleNo.getAsInt()));
	}

	/******************************************************************************
	 * downloadSchedule
	 *  スケジュールidとなるデータをサーバーからダウンロードし、端末内にインサートします。
	 *  ダウンロード後、対象画像の更新・追加・削除を行います。
	 * @param context
	 * @param businessDate (営業日)
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadSchedule(final Context context, final String businessDate  ) throws Exception {
		try {
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			/* 設定情報 */
			AppSettings appSettings = new AppSettings(context);

			////////////////////////////////////////////
			// インスタンス生成
			////////////////////////////////////////////
			DownloadSchedule downloadSchedule = new DownloadSchedule(appSettings.WebServiceUrl(), appSettings.PlsKey());

			////////////////////////////////////////////
			// WEBサービス呼び出し
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "WEBサービス呼び出し");
			// The schedule number and the third argument are both passed empty, so this call asks
			// for every schedule of the date.
			DownloadSchedule.Response response = downloadSchedule.Execute( businessDate, "", "");
			// Failure here returns before Delete runs, so the local rows survive a server error.
			if (response == null || !response.ResultCode.equals("0")) {
				/* エラー */
				return false;
			}

			////////////////////////////////////////////
			// データを削除
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "内部データ削除");
			// Local schedules for the date are deleted only once the server has answered, so a
			// failed call, an error code or an exception keeps them.
			downloadSchedule.Delete(context, businessDate);
			// An empty list still returns true. The Delete above has already run, so the date ends
			// up with no local schedules, unlike the overload below, which returns false in this
			// case.
			if ((response.SCHEDULE == null || response.SCHEDULE.size() <= 0)) {
				return true;
			}

			////////////////////////////////////////////
			// データ登録
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "内部データ登録");
			// Insert runs only after Delete, so the stored rows for the date are exactly the ones
			// the server returned.
			downloadSchedule.Insert(context, response.SCHEDULE);

			// The end log is written only on this path; the empty-list return above skips it.
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");

			return true;

		} catch (Exception e) {
			throw e;
		}
	}


	/******************************************************************************
	 * downloadSchedule
	 *  スケジュール idとなるデータをサーバーからダウンロードし、端末内にインサートします。
	 *  ダウンロード後、対象画像の更新・追加・削除を行います。
	 * @param context
	 * @param businessDate (営業日)
	 * @param scheduleNo
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadSchedule(final Context context, final String businessDate, final String scheduleNo ) throws Exception {

		DownloadSchedule.Response response;
		try {
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			/* 設定情報 */
			AppSettings appSettings = new AppSettings(context);

			////////////////////////////////////////////
			// WEBサービス呼び出し
			////////////////////////////////////////////
			LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報）", "", "WEBサービス呼び出し");
			DownloadSchedule ndl = new DownloadSchedule(appSettings.WebServiceUrl(), appSettings.PlsKey());
			// Unlike the date-only overload, nothing is deleted before this call, so a failed call
			// leaves local data untouched in every case.
			response = ndl.Execute( businessDate, scheduleNo, "");
			if (response == null || !response.ResultCode.equals("0")) {
				/* エラー */
				return false;
			}
			// An empty answer returns false here, not true, so callers cannot tell "nothing found"
			// from a server error by the result alone. scheduleNo must be non-null, because trim
			// is called on it. Only a blank scheduleNo clears the date; with a given number the
			// local rows stay.
			if ((response.SCHEDULE == null || response.SCHEDULE.size() <= 0)) {
				/* 対象データなし（scheduleNoが空の場合のみ削除） */
				if( TextUtils.isEmpty(scheduleNo.trim()) ){
					LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報）", "", "内部データ削除");
					ndl.Delete(context, businessDate);
				}
				return false;
			}

			////////////////////////////////////////////
			// データ削除
			////////////////////////////////////////////
			if( TextUtils.isEmpty(scheduleNo.trim()) ){
				LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報）", "", "内部データ削除");
				ndl.Delete(context, businessDate);
			}

			////////////////////////////////////////////
			// データ登録
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "内部データ登録");
			ndl.Insert(context, response.SCHEDULE);

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");
			return true;

		} catch (Exception e) {
			throw e;
		}
	}

	/******************************************************************************
	 * downloadScheduleFileAttachItem
	 *  スケジュール情報（ファイル添付）データをサーバーからダウンロードし、端末内にインサートします。
	 *  ※オプションのON/OFFで処理を行わない
	 * @param context
	 * @param businessDate (営業日)
	 * @param scheduleNo
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadScheduleFileAttachItem(final Context context, final String businessDate, final String scheduleNo ) throws Exception {

		DownloadScheduleFileAttachItem.Response response;
		try {
			// When the option is off, the method skips the server and the tables and still returns
			// true, so callers cannot tell this from a successful download.
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			////////////////////////////////////////////
			// オプションによる処理制御
			////////////////////////////////////////////
			if( ComOther.OptionValidOnOff5.equals("1")) {  //if(オプション値がONの場合)

				/* 設定情報 */
				AppSettings appSettings = new AppSettings(context);

				////////////////////////////////////////////
				// WEBサービス呼び出し
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付ファイル））", "", "WEBサービス呼び出し");
				DownloadScheduleFileAttachItem ndl = new DownloadScheduleFileAttachItem(appSettings.WebServiceUrl(), appSettings.PlsKey());
				// The third argument is passed empty here, whereas the other-user variant passes a
				// stored download date from AppSettings.
				response = ndl.Execute(businessDate, scheduleNo, "");
				if (response == null || !response.ResultCode.equals("0")) {
					/* エラー */
					return false;
				}

				////////////////////////////////////////////
				// データ取得数の判定
				////////////////////////////////////////////
				if ((response.SCHEDULE_FILEATTACHITEM == null || response.SCHEDULE_FILEATTACHITEM.size() <= 0)) {
					/* 対象データなし */
					LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付ファイル））", "", "内部データ削除");
					// An empty answer clears the local file-attachment rows for this date and
					// schedule number and counts as success, so rows removed on the server
					// disappear locally.
					ndl.Delete(context, businessDate, scheduleNo);
					return true;
				}

				////////////////////////////////////////////
				// データ登録
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付ファイル））", "", "内部データ登録");
				// Insert is reached only with a non-empty list; nothing is deleted first on this
				// path.
				ndl.Insert(context, response.SCHEDULE_FILEATTACHITEM);

			}

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");

			return true;

		} catch (Exception e) {
			throw e;
		}
	}

	/******************************************************************************
	 * downloadScheduleItem
	 *  スケジュール情報（集荷・配送）データをサーバーからダウンロードし、端末内にインサートします。
	 * @param context
	 * @param businessDate (営業日)
	 * @param scheduleNo
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadScheduleItem(final Context context, final String businessDate, final String scheduleNo ) throws Exception {

		DownloadScheduleItem.Response response;
		try {
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			/* 設定情報 */
			AppSettings appSettings = new AppSettings(context);

			////////////////////////////////////////////
			// WEBサービス呼び出し
			////////////////////////////////////////////
			LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報（集荷・配送））", "", "WEBサービス呼び出し");
			DownloadScheduleItem ndl = new DownloadScheduleItem(appSettings.WebServiceUrl(), appSettings.PlsKey());
			// No option check guards this method, so item data is fetched every time it is called.
			response = ndl.Execute( businessDate, scheduleNo, "");
			if (response == null || !response.ResultCode.equals("0")) {
				/* エラー */
				return false;
			}

			////////////////////////////////////////////
			// データ取得数の判定
			////////////////////////////////////////////
			if ((response.SCHEDULE_ITEM == null || response.SCHEDULE_ITEM.size() <= 0)) {
				/* 対象データなし */
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（集荷・配送））", "", "内部データ削除");
				// As with file attachments, an empty answer means this schedule has no items, so
				// the local rows for the date and number are deleted and true is returned.
				ndl.Delete(context, businessDate, scheduleNo);
				return true;
			}

			////////////////////////////////////////////
			// データ登録
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（集荷・配送））", "", "内部データ登録");
			ndl.Insert(context, response.SCHEDULE_ITEM);

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");

			return true;

		} catch (Exception e) {
			throw e;
		}
	}

	/******************************************************************************
	 * downloadScheduleAttach
	 *  スケジュール情報（添付画像）を取得します。
	 *  ※オプションのON/OFFで処理を行わない
	 * @param context
	 * @param businessDate
	 * @param scheduleNo
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadScheduleAttach(final Context context, final String businessDate, final String scheduleNo ) throws Exception {
		try {

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "start");

			////////////////////////////////////////////
			// オプションによる処理制御
			////////////////////////////////////////////
			if( ComOther.OptionValidOnOff5.equals("1")) {  //if(オプション値がONの場合)

				/* 設定情報 */
				AppSettings appSettings = new AppSettings(context);

				////////////////////////////////////////////
				// 差分を取得するための最終取得日時を取得
				////////////////////////////////////////////
				DownloadScheduleAttach downloadScheduleAttach = new DownloadScheduleAttach(appSettings.WebServiceUrl(), appSettings.PlsKey());
				// The value read from the local store is passed to Execute as the third argument;
				// per the heading above, it is the last fetch time used to ask only for the
				// difference.
				String downloadDate = downloadScheduleAttach.getDownloadDate(context, businessDate, scheduleNo);

				////////////////////////////////////////////
				// WEBサービス呼び出し（DB）
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "スケジュール情報（添付画像）", "", "WEBサービス呼び出し");
				DownloadScheduleAttach.Response response = downloadScheduleAttach.Execute(businessDate, scheduleNo, downloadDate);
				if (response == null || !response.ResultCode.equals("0")) {
					/* エラー */
					return false;
				}
				// An empty answer deletes every local attachment row for the date and number, as
				// the comment below says, and returns true before any file download.
				if ((response.SCHEDULE_ATTACH == null || response.SCHEDULE_ATTACH.size() <= 0)) {
					LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "内部データ削除");

					// 全件削除
					downloadScheduleAttach.Delete(context, businessDate, scheduleNo);
					return true;
				}

				////////////////////////////////////////////
				// データ登録
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "内部データ登録");
				// Rows are stored before the image files are fetched, so if FileDownload throws,
				// the inserted rows remain and the exception reaches the caller.
				downloadScheduleAttach.Insert(context, businessDate, scheduleNo, response.SCHEDULE_ATTACH);

				////////////////////////////////////////////
				// WEBサービス呼び出し（画像ファイル）
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "WEBサービス呼び出し（画像ファイルのダウンロード）");
				// Receives the same list that was just inserted, so it works on exactly the
				// attachments named in this response.
				downloadScheduleAttach.FileDownload(context, response.SCHEDULE_ATTACH);

			}

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "end");
			return true;

		} catch (Exception e) {
			throw e;
		}
	}

	/******************************************************************************
	 * downloadOtherUserSchedule
	 *  スケジュール idとなるデータをサーバーからダウンロードし、端末内にインサートします。
	 *  ダウンロード後、対象画像の更新・追加・削除を行います。
	 * @param context
	 * @param businessDate (営業日)
	 * @param userId
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadOtherUserSchedule(final Context context, final String businessDate, final String userId  ) throws Exception {
		try {
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			/* 設定情報 */
			AppSettings appSettings = new AppSettings(context);

			////////////////////////////////////////////
			// インスタンス生成
			////////////////////////////////////////////
			DownloadOtherUserSchedule downloadSchedule = new DownloadOtherUserSchedule(appSettings.WebServiceUrl(), appSettings.PlsKey());

			////////////////////////////////////////////
			// WEBサービス呼び出し
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "WEBサービス呼び出し");
			// Same as the own-user date-only download, with userId added as a fourth argument so
			// the server answers for that user.
			DownloadOtherUserSchedule.Response response = downloadSchedule.Execute( businessDate, "", "", userId);
			if (response == null || !response.ResultCode.equals("0")) {
				/* エラー */
				return false;
			}

			////////////////////////////////////////////
			// データを削除
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "内部データ削除");
			// As in the own-user overload, this user's local schedules for the date are deleted
			// only once the server has answered, so a failed call keeps them.
			downloadSchedule.Delete(context, businessDate, userId);
			// As in the own-user version, an empty list returns true after the user's rows for the
			// date were cleared.
			if ((response.SCHEDULE == null || response.SCHEDULE.size() <= 0)) {
				return true;
			}

			////////////////////////////////////////////
			// データ登録
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "内部データ登録");
			// userId is passed to Insert as well, so the stored rows are tied to the same user
			// that Delete cleared.
			downloadSchedule.Insert(context, response.SCHEDULE, userId);

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");

			return true;

		} catch (Exception e) {
			throw e;
		}
	}


	/******************************************************************************
	 * downloadOtherUserSchedule
	 *  スケジュール idとなるデータをサーバーからダウンロードし、端末内にインサートします。
	 *  ダウンロード後、対象画像の更新・追加・削除を行います。
	 * @param context
	 * @param businessDate (営業日)
	 * @param scheduleNo
	 * @param userId
	 * @return true：正常終了、false：エラーまたはデータ無し
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadOtherUserSchedule(final Context context, final String businessDate, final String scheduleNo, final String userId ) throws Exception {

		DownloadOtherUserSchedule.Response response;
		try {
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			/* 設定情報 */
			AppSettings appSettings = new AppSettings(context);

			////////////////////////////////////////////
			// WEBサービス呼び出し
			////////////////////////////////////////////
			LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報）", "", "WEBサービス呼び出し");
			DownloadOtherUserSchedule ndl = new DownloadOtherUserSchedule(appSettings.WebServiceUrl(), appSettings.PlsKey());
			// The third argument is empty and userId is the fourth. No local data has changed yet,
			// so an error return below leaves everything as it was.
			response = ndl.Execute( businessDate, scheduleNo, "", userId);

			if (response == null || !response.ResultCode.equals("0")) {
				/* エラー */
				return false;
			}

			// Returns false for an empty answer, like the own-user overload. Delete runs only for
			// a blank scheduleNo, which must be non-null because of trim.
			if ((response.SCHEDULE == null || response.SCHEDULE.size() <= 0)) {
				/* 対象データなし（scheduleNoが空の場合のみ削除） */
				if( TextUtils.isEmpty(scheduleNo.trim()) ){
					LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報）", "", "内部データ削除");
					ndl.Delete(context, businessDate, userId);
				}
				return false;
			}

			////////////////////////////////////////////
			// データ削除
			////////////////////////////////////////////
			if( TextUtils.isEmpty(scheduleNo.trim()) ){
				LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報）", "", "内部データ削除");
				ndl.Delete(context, businessDate, userId);
			}

			////////////////////////////////////////////
			// データ登録
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報）", "", "内部データ登録");
			ndl.Insert(context, response.SCHEDULE, userId);

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");
			return true;

		} catch (Exception e) {
			throw e;
		}
	}


	/******************************************************************************
	 * downloadOtherUserScheduleFileAttachItem
	 *  スケジュール情報（ファイル添付）データをサーバーからダウンロードし、端末内にインサートします。
	 *  ※オプションのON/OFFで処理を行わない
	 * @param context
	 * @param businessDate (営業日)
	 * @param scheduleNo
	 * @param userId
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadOtherUserScheduleFileAttachItem(final Context context, final String businessDate, final String scheduleNo, final String userId ) throws Exception {

		DownloadOtherUserScheduleFileAttachItem.Response response;
		try {
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			////////////////////////////////////////////
			// オプションによる処理制御
			////////////////////////////////////////////
			if( ComOther.OptionValidOnOff5.equals("1")) {  //if(オプション値がONの場合)

				/* 設定情報 */
				AppSettings appSettings = new AppSettings(context);

				////////////////////////////////////////////
				// WEBサービス呼び出し
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付ファイル））", "", "WEBサービス呼び出し");
				DownloadOtherUserScheduleFileAttachItem ndl = new DownloadOtherUserScheduleFileAttachItem(appSettings.WebServiceUrl(), appSettings.PlsKey());
				// Unlike the own-user version, the third argument is a download date kept in
				// AppSettings, not an empty string.
				response = ndl.Execute(businessDate, scheduleNo, appSettings.DownloadDateScheduleOtherUserFileAttachItem(), userId);
				if (response == null || !response.ResultCode.equals("0")) {
					/* エラー */
					return false;
				}

				////////////////////////////////////////////
				// データ取得数の判定
				////////////////////////////////////////////
				if ((response.SCHEDULE_FILEATTACHITEM == null || response.SCHEDULE_FILEATTACHITEM.size() <= 0)) {
					/* 対象データなし */
					LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付ファイル））", "", "内部データ削除");
					// Delete is called with the date and schedule number only; userId is not
					// passed here.
					ndl.Delete(context, businessDate, scheduleNo);
					return true;
				}

				////////////////////////////////////////////
				// データ登録
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付ファイル））", "", "内部データ登録");
				// Insert also takes no userId, only the list returned by the server.
				ndl.Insert(context, response.SCHEDULE_FILEATTACHITEM);

			}

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");

			return true;

		} catch (Exception e) {
			throw e;
		}
	}


	/******************************************************************************
	 * downloadOtherUserScheduleItem
	 *  スケジュール情報（集荷・配送）データをサーバーからダウンロードし、端末内にインサートします。
	 * @param context
	 * @param businessDate (営業日)
	 * @param scheduleNo
	 * @param userId
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadOtherUserScheduleItem(final Context context, final String businessDate, final String scheduleNo, final String userId ) throws Exception {

		DownloadOtherUserScheduleItem.Response response;
		try {
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "start");

			/* 設定情報 */
			AppSettings appSettings = new AppSettings(context);

			////////////////////////////////////////////
			// WEBサービス呼び出し
			////////////////////////////////////////////
			LOG.ProcessLog(TAG,"ダウンロード（スケジュール情報（集荷・配送））", "", "WEBサービス呼び出し");
			DownloadOtherUserScheduleItem ndl = new DownloadOtherUserScheduleItem(appSettings.WebServiceUrl(), appSettings.PlsKey());
			// The third argument comes from a separate AppSettings value for other-user items,
			// distinct from the one used for file attachments.
			response = ndl.Execute( businessDate, scheduleNo, appSettings.DownloadDateScheduleOtherUserItem(), userId);
			if (response == null || !response.ResultCode.equals("0")) {
				/* エラー */
				return false;
			}

			////////////////////////////////////////////
			// データ取得数の判定
			////////////////////////////////////////////
			if ((response.SCHEDULE_ITEM == null || response.SCHEDULE_ITEM.size() <= 0)) {
				/* 対象データなし */
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（集荷・配送））", "", "内部データ削除");
				// Empty answer: Delete gets the date and schedule number without userId, and the
				// method returns true.
				ndl.Delete(context, businessDate, scheduleNo);
				return true;
			}

			////////////////////////////////////////////
			// データ登録
			////////////////////////////////////////////
			LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（集荷・配送））", "", "内部データ登録");
			ndl.Insert(context, response.SCHEDULE_ITEM);

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報）", "", "end");

			return true;

		} catch (Exception e) {
			throw e;
		}
	}


	/******************************************************************************
	 * downloadOtherUserScheduleAttach
	 *  スケジュール情報（添付画像）を取得します。
	 *  ※オプションのON/OFFで処理を行わない
	 * @param context
	 * @param businessDate
	 * @param scheduleNo
	 * @param userId
	 * @return true：正常終了、false：エラー
	 * @throws Exception
	 ******************************************************************************/
	public static boolean downloadOtherUserScheduleAttach(final Context context, final String businessDate, final String scheduleNo, final String userId ) throws Exception {
		try {

			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "start");

			////////////////////////////////////////////
			// オプションによる処理制御
			////////////////////////////////////////////
			if( ComOther.OptionValidOnOff5.equals("1")) {  //if(オプション値がONの場合)

				/* 設定情報 */
				AppSettings appSettings = new AppSettings(context);

				////////////////////////////////////////////
				// 差分を取得するための最終取得日時を取得
				////////////////////////////////////////////
				DownloadOtherUserScheduleAttach downloadScheduleAttach = new DownloadOtherUserScheduleAttach(appSettings.WebServiceUrl(), appSettings.PlsKey());
				// getDownloadDate is called without userId, while Execute below receives it.
				String downloadDate = downloadScheduleAttach.getDownloadDate(context, businessDate, scheduleNo);

				////////////////////////////////////////////
				// WEBサービス呼び出し（DB）
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "スケジュール情報（添付画像）", "", "WEBサービス呼び出し");
				DownloadOtherUserScheduleAttach.Response response = downloadScheduleAttach.Execute(businessDate, scheduleNo, downloadDate, userId);
				if (response == null || !response.ResultCode.equals("0")) {
					/* エラー */
					return false;
				}
				// An empty answer removes all local attachment rows for the date and number,
				// without userId, and returns true before any file is fetched.
				if ((response.SCHEDULE_ATTACH == null || response.SCHEDULE_ATTACH.size() <= 0)) {
					LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "内部データ削除");

					// 全件削除
					downloadScheduleAttach.Delete(context, businessDate, scheduleNo);
					return true;
				}

				////////////////////////////////////////////
				// データ登録
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "内部データ登録");
				// As in the own-user version, rows are inserted first and files fetched second, so
				// a FileDownload failure leaves the new rows in place.
				downloadScheduleAttach.Insert(context, businessDate, scheduleNo, response.SCHEDULE_ATTACH);

				////////////////////////////////////////////
				// WEBサービス呼び出し（画像ファイル）
				////////////////////////////////////////////
				LOG.ProcessLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "WEBサービス呼び出し（画像ファイルのダウンロード）");
				downloadScheduleAttach.FileDownload(context, response.SCHEDULE_ATTACH);

			}

			// Reached both when the option is off and after a full download, so true alone does
			// not show that anything was fetched.
			LOG.FunctionLog(TAG, "ダウンロード（スケジュール情報（添付画像））", "", "end");
			return true;

		} catch (Exception e) {
			throw e;
		}
	}



	/******************************************************************************
	 * getDateTime
	 * 	「営業日 時刻:00」形式の文字列で返します
	 * @param businessDate
	 * @param time
	 * @return 「営業日 時刻:00」形式の文字列（いずれかが空の場合は空文字）
	 * @throws Exception
	 ******************************************************************************/
	public static String getDateTime(final String businessDate, final String time) throws Exception {
		try {
			// The blank checks use trim, so whitespace-only input also yields "", but non-blank
			// values are joined untrimmed.
			if (businessDate == null || businessDate.trim().length() <= 0) {
				return "";
			}
			if (time == null || time.trim().length() <= 0) {
				return "";
			}
			// Appends seconds to an hour:minute time. For example, time "08:30" becomes "<date>
			// 08:30:00", so time is expected without seconds.
			return  businessDate + " " + time + ":00";

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Manual close in finally is used instead of try-with-resources; both handles are closed on
	 * success and on exception. The maxima cover every schedule of the date, with no LocationType
	 * filter, unlike getLastScheduleNo.
	 */
	public static SchedulePkey getSchedulePKey(final Context context, final String businessDate) throws Exception {
		SchedulePkey ret = new SchedulePkey();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {

			// データベースの取得
			db = new ComSQLite(context).getReadableDatabase();

			// queryを実行（営業日内の最大スケジュール番号・最大順序を取得）
			cursor = db.rawQuery(
					"SELECT\n" +
							"   \tIFNULL(MAX(T_SCHEDULE.ScheduleNo),0) maxScheduleNo\n" +
							",\t\tIFNULL(MAX(T_SCHEDULE.[Order])   ,0) maxOrder\n" +
							"FROM\n" +
							"    T_SCHEDULE\n" +
							"WHERE\n" +
							"    T_SCHEDULE.BusinessDate = ?",
					new String[]{businessDate});

			// An aggregate query without GROUP BY returns one row even when no schedule matches.
			// IFNULL then turns the NULL maxima into 0, so an empty date gives scheduleNo 1 and
			// order 1. With max ScheduleNo 4 and max Order 7, the results are 5 and 8.
			if (cursor.moveToFirst()) {
				// The query used the raw businessDate, but the key stores the form returned by
				// ComOther.toDateFormat.
				ret.businessDate = ComOther.toDateFormat(businessDate);
				ret.scheduleNo = cursor.getInt(cursor.getColumnIndex("maxScheduleNo")) + 1;
				ret.order = cursor.getInt(cursor.getColumnIndex("maxOrder")) + 1;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			////////////////////
			// 後処理
			///////////////////
			// カーソルを閉じる、データベースを閉じる
			if (cursor != null && !cursor.isClosed()) {
				// The cursor is closed before the database it reads from; the isClosed check
				// avoids closing it twice.
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		// Returned after the finally block, so the caller gets a key whose database handle is
		// already closed and needs no cleanup.
		return ret;
	}

}
