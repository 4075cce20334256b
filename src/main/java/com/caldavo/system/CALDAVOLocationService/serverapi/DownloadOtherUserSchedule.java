/*
 * Fetches another user's schedule rows from the server as JSON and keeps them in the local SQLite
 * table T_SCHEDULE_OTHER_USER. It also clears the related attachment rows, item rows and photo
 * folders. Execute sends a GET request and returns the parsed Response, and Insert writes that
 * Response's SCHEDULE list in one transaction under the given other-user ID. The two Delete
 * overloads remove either one schedule or every schedule that user has on one business date. Both
 * use the photo folder layout PHOTO/SCH/<date without slashes>/<schedule number> under the app's
 * data directory, and each method opens its own database handle from ComSQLite and closes it
 * before returning.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

// 他者のスケジュール通信：取得
public class DownloadOtherUserSchedule extends BaseWebService
{
	private static final String TAG = DownloadOtherUserSchedule.class.getSimpleName();

	// Response
	public static class Response
	{
		/**
		 * Gson fills these fields from the JSON keys of the same name. A key missing from the body
		 * leaves its field null, and SCHEDULE holds the rows passed to Insert.
		 */
		public String ResultCode   = null;
		public String ResultMessage= null;
		public String DownloadDate = null;
		public List<ResponseData> SCHEDULE = null;
	}

	// ResponseData
	public static class ResponseData
	{
		/**
		 * One row of SCHEDULE. Gson runs the field initializers, so a row without SettlementAmount
		 * or DispFlag keeps 0 and false. UserId is parsed, but Insert stores its iOtherUserID
		 * argument in that column instead.
		 */
		public String	 UserId							= null;  		// 欄外情報
		public String	 BusinessDate					= null;			// 欄外情報
		public String	 ScheduleNo						= null;			// スケジュール情報
		public String	 Order							= null;			// スケジュール情報
		public String	 CarId							= null;			// スケジュール情報
		public String	 CarName						= null;			// スケジュール情報
		public String	 CarNo							= null;			// スケジュール情報
		public String	 LocationId						= null;			// スケジュール情報
		public String	 LocationName					= null;			// スケジュール情報
		public String	 TelNo							= null;			// スケジュール情報
		public String	 ResultStatusNo					= null;			// スケジュール情報
		public String	 DesignateTimeOfStart			= null;			// スケジュール情報
		public String	 DesignateTimeOfEnd 			= null;			// スケジュール情報
		public String	 EstimatedTimeOfArrival			= null;			// スケジュール情報
		public String	 EstimatedTimeOfDeparture		= null;			// スケジュール情報
		public String	 ResultsTimeOfArrival			= null;			// スケジュール情報
		public String	 ResultsCommentOfArrival		= null;			// スケジュール情報
		public String	 ResultsLatitudeOfArrival		= null;			// スケジュール情報
		public String	 ResultsLongitudeOfArrival		= null;			// スケジュール情報
		public String	 ResultsTimeOfDeparture			= null;			// スケジュール情報
		public String	 ResultsCommentOfDeparture		= null;			// スケジュール情報
		public String	 ResultsLongitudeOfDeparture	= null;			// スケジュール情報
		public String	 ResultsLatitudeOfDeparture		= null;			// スケジュール情報
		public String	 Note							= null;			// スケジュール情報
		public String	 AttachEntryAmount				= null;			// スケジュール情報
		public String	 ManageTerminalUpdateState		= null;			// スケジュール情報
		public String	 PaymentMethod					= null;			// スケジュール情報
		public double	 SettlementAmount				= 0;			// スケジュール情報
		public String	 RecoveryType					= null;			// スケジュール情報
		public Boolean   DispFlag						= new Boolean(false);
	}

	// Constructor
	public DownloadOtherUserSchedule(String apiUrl,String plsKey)
	{
		// Execute appends the page name directly after ApiUrl, so the base URL must already end
		// with its path separator.
		ApiUrl = apiUrl;
		PlsKey = plsKey;
	}

	// Execute
	public Response Execute(String iBusinessDate, String iScheduleNo, String iDownloadDate, String iOtherUserId)
			throws Exception
	{
		LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報）", "", "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo +  ", iDownloadDate=" + iDownloadDate + ", iOtherUserID=" + iOtherUserId);

		// Every query value is URL-encoded as UTF-8. URLEncoder.encode throws NullPointerException
		// for a null argument, so PlsKey and all four parameters must be non-null. The catch only
		// rethrows, so network and parse exceptions reach the caller unchanged.
		try
		{
			// HTTP GET
			String resultJson = _HttpGet(	ApiUrl + "DownloadScheduleForOtherUser.aspx" + 
											"?iPlsKey="			+ URLEncoder.encode(PlsKey, "UTF-8") +
											"&iBusinessDate="	+ URLEncoder.encode(iBusinessDate, "UTF-8") +
											"&iScheduleNo="		+ URLEncoder.encode(iScheduleNo, "UTF-8") +
											"&iDownloadDate="	+ URLEncoder.encode(iDownloadDate, "UTF-8") +
											"&iOtherUserId="	+ URLEncoder.encode(iOtherUserId, "UTF-8") );

			// A null body yields null rather than a Response, so callers must check for null
			// before reading ResultCode or SCHEDULE.
			if (resultJson == null) { return null; }

			// Gsonライブラリを使用してJSONからObjectに変換
			Gson gson = new Gson();
			// Malformed JSON makes Gson throw JsonSyntaxException, which the catch passes on.
			return gson.fromJson(resultJson, Response.class);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	// Insert
	public void Insert(Context context, List<ResponseData> data, String iOtherUserID) throws Exception
	{
		SQLiteDatabase db = null;
		SQLiteStatement sta = null;

		try
		{
			ComSQLite comDB = new ComSQLite(context);

			db = comDB.getWritableDatabase();
			// setTransactionSuccessful is reached only after the last row. An exception on any row
			// therefore makes endTransaction in the finally block roll back every insert of this
			// call.
			db.beginTransaction();

			// INSERT OR REPLACE makes a repeated download overwrite a row that clashes with an
			// existing key instead of failing. The 34 placeholders match the 34 listed columns by
			// position, so adding a column means adding a placeholder and renumbering the binds
			// below.
			sta = db.compileStatement(
					"INSERT OR REPLACE INTO										\n" +
					"    T_SCHEDULE_OTHER_USER									\n" +
					"(															\n" +
					"	UserId													\n" +
					",	BusinessDate											\n" +
					",	ScheduleNo												\n" +
					",	[Order]													\n" +
					",	CarId													\n" +
					",	CarName													\n" +
					",	CarNo													\n" +
					",	LocationId												\n" +
					",	LocationName											\n" +
					",	ResultStatusNo											\n" +
					",	DesignateTimeOfStart									\n" +
					",	DesignateTimeOfEnd										\n" +
					",	EstimatedTimeOfArrival									\n" +
					",	EstimatedTimeOfDeparture								\n" +
					",	ResultsTimeOfArrival									\n" +
					",	ResultsCommentOfArrival									\n" +
					",	ResultsLatitudeOfArrival								\n" +
					",	ResultsLongitudeOfArrival								\n" +
					",	ResultsTimeOfDeparture									\n" +
					",	ResultsCommentOfDeparture								\n" +
					",	ResultsLongitudeOfDeparture								\n" +
					",	ResultsLatitudeOfDeparture								\n" +
					",	Note													\n" +
					", AttachEntryAmount										\n" +
					", ManageTerminalUpdateState								\n" +
					", PaymentMethod											\n" +
					", SettlementAmount											\n" +
					", RecoveryType												\n" +
					",	RegistState												\n" +
					",	ChangeOrderFlag											\n" +
					",	ChangeInputFlag											\n" +
					",	ChangePositionFlag										\n" +
					",	SendFlag												\n" +
					",	[DispFlag]												\n" +
					")															\n" +
					"VALUES														\n" +
					"(															\n" +
					"    ?														\n" +	// 01
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +	// 07
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +	// 13
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +	// 19
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +	// 25
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +	// 29
					",   ?														\n" +	// 30
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					",   ?														\n" +
					")");

			// The compiled statement is reused for every row, and each index from 1 to 34 is bound
			// again on each pass, so no value carries over from the previous row.
			for(int i=0;i<data.size();i++)
			{
				ResponseData cur = data.get(i);

				// Note gets these two conversions in this order and is bound at column 23 without
				// going through parseNull.
				String	wkNote = ComOther.convRepstringToNewLine(cur.Note);

				wkNote = Conv.toSmallUrl(wkNote);

				// Every row from one call is filed under the iOtherUserID argument, whatever
				// cur.UserId holds.
				sta.bindString(	1, iOtherUserID);						// ユーザID
				sta.bindString(	2, cur.BusinessDate);
				// Long.parseLong throws NumberFormatException for a null or non-numeric
				// ScheduleNo, Order or AttachEntryAmount, and that rolls back the whole batch. For
				// example, Order "3" stores 3, while Order "3a" aborts the call.
				sta.bindLong(	3, Long.parseLong(cur.ScheduleNo));
				sta.bindLong(	4, Long.parseLong(cur.Order));
				// CarId, CarName, CarNo and LocationId are trimmed when present; a null is passed
				// to parseNull as is. The later text fields are not trimmed.
				sta.bindString(	5, parseNull(cur.CarId == null ? null : cur.CarId.trim()));
				sta.bindString(	6, parseNull(cur.CarName == null ? null : cur.CarName.trim()));
				sta.bindString(	7, parseNull(cur.CarNo == null ? null : cur.CarNo.trim()));

				sta.bindString(	8, parseNull(cur.LocationId == null ? null : cur.LocationId.trim()));
				sta.bindString(	9, parseNull(cur.LocationName));
				sta.bindString(10, parseNull(cur.ResultStatusNo));
				sta.bindString(11, parseNull(cur.DesignateTimeOfStart));
				sta.bindString(12, parseNull(cur.DesignateTimeOfEnd));
				sta.bindString(13, parseNull(cur.EstimatedTimeOfArrival));
				sta.bindString(14, parseNull(cur.EstimatedTimeOfDeparture));
				sta.bindString(15, parseNull(cur.ResultsTimeOfArrival));

				// The arrival comment goes through parseNull before the newline conversion. The
				// departure comment at index 20 uses the same order.
				sta.bindString(16, ComOther.convRepstringToNewLine(parseNull(cur.ResultsCommentOfArrival)));
				// parseDouble trims whitespace (" 35.5 " gives 35.5) and stores a missing
				// coordinate (no arrival or departure yet) as 0.
				sta.bindDouble(17, parseDouble(cur.ResultsLatitudeOfArrival));
				sta.bindDouble(18, parseDouble(cur.ResultsLongitudeOfArrival));
				sta.bindString(19, parseNull(cur.ResultsTimeOfDeparture));
				sta.bindString(20, ComOther.convRepstringToNewLine(parseNull(cur.ResultsCommentOfDeparture)));
				// For departure, the column list names longitude before latitude, the reverse of
				// arrival. Index 21 therefore takes the longitude and 22 the latitude, which keeps
				// them aligned.
				sta.bindDouble(21, parseDouble(cur.ResultsLongitudeOfDeparture));
				sta.bindDouble(22, parseDouble(cur.ResultsLatitudeOfDeparture));
				sta.bindString(23, wkNote);
				sta.bindLong	 (24, Long.parseLong(cur.AttachEntryAmount));
				sta.bindString	 (25, parseNull(cur.ManageTerminalUpdateState));

				sta.bindString(26, parseNull(cur.PaymentMethod));
				sta.bindDouble (27, cur.SettlementAmount);
				sta.bindString(28, parseNull(cur.RecoveryType));

				sta.bindString	 (29, "0");												// 29-32: 更新系は0固定
				sta.bindString(30, "0");
				sta.bindString(31, "0");
				sta.bindString(32, "0");
				// SendFlag is stored as "1" for every downloaded row, unlike the four "0" columns
				// before it.
				sta.bindString(33, "1");

				// DispFlag is a Boolean that is unboxed here and stored as the integer 1 or 0.
				if (cur.DispFlag)
					sta.bindLong(34, 1);
				else
					sta.bindLong(34, 0);

				sta.executeInsert();
			}

			db.setTransactionSuccessful();

		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// The statement is closed before the transaction ends. endTransaction runs only while
			// the handle is open: it commits if setTransactionSuccessful was reached and rolls
			// back otherwise, and then the handle is closed.
			if (sta != null)
			{
				sta.close();
			}
			if (db != null && db.isOpen())
			{
				db.endTransaction();
				db.close();
			}
		}
	}

	// Delete
	public void Delete(Context context, String iBusinessDate, String iScheduleNo, String iOtherUserID)
			throws Exception
	{
		SQLiteDatabase db = null;

		try
		{
			ComSQLite comDB = new ComSQLite(context);

			// ＤＥＬＥＴＥ（ユーザID、業務日付、スケジュールNo）
			{
				// These deletes run without a transaction, so each statement commits on its own. A
				// failure part-way leaves the earlier deletes in place.
				db = comDB.getWritableDatabase();

				// The schedule row is matched on user, trimmed date and schedule number. The
				// attachment and item deletes below match only date and schedule number, with no
				// user condition.
				db.execSQL(	"DELETE												\n" +
							"FROM												\n" +
							"    T_SCHEDULE_OTHER_USER							\n" +
							"WHERE												\n" +
							"    UserId = ?										\n" +
							"AND BusinessDate = ?								\n" +
							"AND ScheduleNo = ?;								",
							new String[]{
											iOtherUserID,
											iBusinessDate.trim(),
											iScheduleNo
										});
			}

			// ＤＥＬＥＴＥ添付画像
			db.execSQL(	"DELETE												\n" +
						"FROM												\n" +
						"    T_SCHEDULE_OTHER_USER_ATTACH					\n" +
						"WHERE												\n" +
						"    BusinessDate = ?								\n" +
						"AND ScheduleNo = ?;								",
						new String[]{	iBusinessDate.trim(),
										iScheduleNo   });

			// スケジュール添付画像フォルダ削除
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);

			// Slashes are stripped from the business date so that it forms a single folder name,
			// with the schedule number as a subfolder. This is the same path the attachment
			// download writes to.
			String dirPath = appInfo.dataDir + "/PHOTO/SCH/" + iBusinessDate.replaceAll("/", "") + "/" + iScheduleNo;
			File dir = new File(dirPath);

			if (dir.exists())
			{
				// Only the folder's direct entries are deleted. dir.delete removes the folder only
				// once it is empty, and neither delete result is checked.
				File[] files = dir.listFiles();

				for (int i=0;i<files.length;i++)
				{
					files[i].delete();
				}
				dir.delete();
			}

			// ＤＥＬＥＴＥ明細
			db.execSQL(	"DELETE												\n" +
						"FROM												\n" +
						"    T_SCHEDULE_OTHER_USER_ITEM						\n" +
						"WHERE												\n" +
						"    BusinessDate = ?								\n" +
						"AND ScheduleNo = ?;								",
						new String[]{	iBusinessDate.trim(),
										iScheduleNo   });
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (db != null && db.isOpen())
			{
				db.close();
			}
		}
	}

	// Delete
	public void Delete(Context context, String iBusinessDate, String iOtherUserID)
			throws Exception
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try
		{
			ComSQLite comDB = new ComSQLite(context);

			// 他者のスケジュールリストが存在した場合はIDを取得

			// 他者のスケジュール情報ごと削除
			db = comDB.getWritableDatabase();

			// Lists the user's schedule numbers for the date in [Order] sequence. Each one then
			// gets the same four cleanup steps as the single-schedule Delete, so when no rows
			// match, nothing is deleted.
			String	query =
					"SELECT												\n" +
					"    T_SCHEDULE_OTHER_USER.ScheduleNo				\n" +
					"FROM												\n" +
					"    T_SCHEDULE_OTHER_USER							\n" +
					"WHERE												\n" +
					"    T_SCHEDULE_OTHER_USER.UserId = ?				\n" +
					"AND T_SCHEDULE_OTHER_USER.BusinessDate = ?			\n" +
					"ORDER BY											\n" +
					"    T_SCHEDULE_OTHER_USER.[Order] ASC				";

			cursor = db.rawQuery(query, new String[]{iOtherUserID,iBusinessDate.trim()});

			// moveToFirst returns false for an empty result, which ends the loop at once.
			for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext())
			{
				String	wkScheduleNo = cursor.getString(cursor.getColumnIndex("ScheduleNo"));

				// ＤＥＬＥＴＥ（ユーザID、業務日付、スケジュールNo）
				db.execSQL(	"DELETE												\n" +
				"FROM												\n" +
				"    T_SCHEDULE_OTHER_USER							\n" +
				"WHERE												\n" +
				"    UserId = ?										\n" +
				"AND BusinessDate = ?								\n" +
				"AND ScheduleNo = ?;								",
				new String[]{	iOtherUserID,
				iBusinessDate.trim(),
				wkScheduleNo
				});

				// ＤＥＬＥＴＥ添付画像
				db.execSQL(	"DELETE												\n" +
				"FROM												\n" +
				"    T_SCHEDULE_OTHER_USER_ATTACH					\n" +
				"WHERE												\n" +
				"    BusinessDate = ?								\n" +
				"AND ScheduleNo = ?;								",
				new String[]{	iBusinessDate.trim(),
				wkScheduleNo   });

				// スケジュール添付画像フォルダ削除
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);

				String dirPath = appInfo.dataDir + "/PHOTO/SCH/" + iBusinessDate.replaceAll("/", "") + "/" + wkScheduleNo;
				File dir = new File(dirPath);

				if (dir.exists())
				{
					File[] files = dir.listFiles();

					for (int i=0;i<files.length;i++)
					{
						files[i].delete();
					}
					dir.delete();
				}

				// ＤＥＬＥＴＥ明細
				db.execSQL(	"DELETE												\n" +
				"FROM												\n" +
				"    T_SCHEDULE_OTHER_USER_ITEM						\n" +
				"WHERE												\n" +
				"    BusinessDate = ?								\n" +
				"AND ScheduleNo = ?;								",
				new String[]{	iBusinessDate.trim(),
				wkScheduleNo   });



			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// The cursor is closed before the database handle it reads from.
			if (cursor != null && !cursor.isClosed())
				cursor.close();

			if (db != null && db.isOpen())
			{
				db.close();
			}
		}
	}
}
