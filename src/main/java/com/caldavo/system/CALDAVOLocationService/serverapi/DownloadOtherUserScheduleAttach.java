/*
 * Downloads the attachment image list of another user's schedule, stores it in
 * T_SCHEDULE_OTHER_USER_ATTACH and fetches the image files. Execute returns the parsed list.
 * Insert writes it and then recounts AttachEntryAmount in T_SCHEDULE_OTHER_USER within the same
 * transaction. FileDownload saves each entry's Url under PHOTO/SCH/<date without
 * slashes>/<schedule number> in the app's data directory. getDownloadDate reads back the latest
 * stored DownloadDate of a schedule, and Delete clears one schedule's attachment rows.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

// 他者のスケジュール添付画像通信：取得
public class DownloadOtherUserScheduleAttach extends BaseWebService
{
	private static final String TAG = DownloadOtherUserScheduleAttach.class.getSimpleName();

	// Response
	public static class Response
	{
		/**
		 * Gson fills these fields from the JSON keys of the same name. SCHEDULE_ATTACH holds the
		 * entries passed to Insert and FileDownload.
		 */
		public String ResultCode   = null;																						// 欄外情報
		public String ResultMessage= null;
		public String DownloadDate = null;
		public List<ResponseData> SCHEDULE_ATTACH = null;
}

	// ResponseData
	public static class ResponseData
	{
		public String  BusinessDate      = null;  														// スケジュール情報
		public String  ScheduleNo        = null;													// スケジュール情報
		/**
		 * ImageNo is a primitive int, so an entry without it gets 0.
		 */
		public int     ImageNo;																		// スケジュール情報
		public String  ImageTitle        = null;  														// 添付情報
		public String  PhotographyDatetime
								= null;																// 添付情報
		public String  AttachFilename    = null;														// 添付情報
		public String  DownloadDate      = null;
		/**
		 * FileDownload fetches each image from Url and saves it locally under the name
		 * AttachFilename.
		 */
		public String  Url               = null;														// 添付情報
	}

	// Constructor
	public DownloadOtherUserScheduleAttach(String apiUrl,String plsKey)
	{
		// Execute appends the page name directly after ApiUrl, so the base URL must already end
		// with its path separator.
		ApiUrl = apiUrl;
		PlsKey = plsKey;
	}

	// Execute
	public Response Execute(String iBusinessDate, String iScheduleNo, String iDownloadDate, String iOtherUserID)
			throws Exception
	{
		LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（添付画像））", "", "PlsKey=" + PlsKey + ", iBusinessDate=" + iBusinessDate + ", iScheduleNo=" + iScheduleNo +  ", iDownloadDate=" + iDownloadDate);

		// iOtherUserMode is always sent as "1". Every encoded value must be non-null, or
		// URLEncoder throws NullPointerException, and the catch rethrows any failure unchanged.
		try
		{
			// HTTP GET
			String resultJson = _HttpGet(	ApiUrl + "DownloadScheduleAttach.aspx" +
											"?iPlsKey="			+ URLEncoder.encode(PlsKey, "UTF-8") +
											"&iBusinessDate="	+ URLEncoder.encode(iBusinessDate, "UTF-8") +
											"&iScheduleNo="		+ URLEncoder.encode(iScheduleNo, "UTF-8") +
											"&iOtherUserId="	+ URLEncoder.encode(iOtherUserID, "UTF-8") +
											"&iOtherUserMode="	+ URLEncoder.encode("1", "UTF-8") +				// 1:他者のスケジュール
											"&iDownloadDate="	+ URLEncoder.encode(iDownloadDate, "UTF-8"));


			// A null body yields null rather than a Response, so callers must check before reading
			// SCHEDULE_ATTACH.
			if (resultJson == null) { return null; }

			// Gsonライブラリを使用してJSONからObjectに変換
			Gson gson = new Gson();
			return gson.fromJson(resultJson, Response.class);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	// Insert
	public void Insert(Context context, String iBusinessDate, String iScheduleNo, List<ResponseData> data)
			throws Exception
	{
		SQLiteDatabase db = null;
		SQLiteStatement sta = null;

		try
		{
			ComSQLite comDB = new ComSQLite(context);

			db = comDB.getWritableDatabase();
			// The transaction covers both the inserts and the count update below, so any exception
			// rolls back both.
			db.beginTransaction();

			sta = db.compileStatement(
					"INSERT OR REPLACE INTO																	\n" +
					"    T_SCHEDULE_OTHER_USER_ATTACH										    			\n" +
					"(																						\n" +
					"	BusinessDate,																		\n" +
					"	ScheduleNo,																			\n" +
					"	ImageNo,																			\n" +
					"	ImageTitle,																			\n" +
					"	PhotographyDatetime,																\n" +
					"	AttachFilename,																		\n" +
					"	DownloadDate,																		\n" +
					"	RegistState,																		\n" +
					"	SendFlag																			\n" +
					")																						\n" +
					"VALUES																					\n" +
					"(																						\n" +
					"    ?,																					\n" +
					"    ?,																					\n" +
					"    ?,																					\n" +
					"    ?,																					\n" +
					"    ?,																					\n" +
					"    ?,																					\n" +
					"	 ?,																					\n" +
					"    ?,																					\n" +
					"    ?																					\n" +
					")																						");

			for(int i=0;i<data.size();i++)
			{
				ResponseData cur = data.get(i);

				sta.bindString(1, cur.BusinessDate);
				// A null or non-numeric ScheduleNo throws NumberFormatException and rolls back the
				// whole batch.
				sta.bindLong(2, Long.parseLong(cur.ScheduleNo));
				sta.bindLong(3, cur.ImageNo);
				// A null ImageTitle is stored as an empty title.
				sta.bindString(4, parseNull(cur.ImageTitle).trim());
				sta.bindString(5, parseNull(cur.PhotographyDatetime));
				sta.bindString(6, parseNull(cur.AttachFilename));
				sta.bindString(7, parseNull(cur.DownloadDate));
				// RegistState "0" keeps these rows visible to getDownloadDate, which skips rows
				// whose RegistState is "3".
				sta.bindString(8, "0");
				sta.bindString(9, "1");

				sta.executeInsert();
			}

			// 添付画像テーブルを元に画像エントリ数を更新
			{
				// Sets AttachEntryAmount of each schedule on the business date to the number of
				// attachment rows with the same date and schedule number. For example, three
				// stored images for schedule 5 give 3, and a schedule with none gives 0. It runs
				// after the inserts in the same transaction, so the new rows are counted.
				String query =
						"UPDATE T_SCHEDULE_OTHER_USER\n"										+
						"SET AttachEntryAmount = (\n"											+
						"    SELECT \n"															+
						"    \t  COUNT(*) \n"													+
						"    FROM \n"															+
						"    \t  T_SCHEDULE_OTHER_USER_ATTACH \n"								+
						"    WHERE \n"															+
						"    \t  T_SCHEDULE_OTHER_USER_ATTACH.BusinessDate = T_SCHEDULE_OTHER_USER.BusinessDate \n"		+
						"    AND T_SCHEDULE_OTHER_USER_ATTACH.ScheduleNo   = T_SCHEDULE_OTHER_USER.ScheduleNo   \n"		+
						")\n"																	+
						"WHERE\n"																+
						"    T_SCHEDULE_OTHER_USER.BusinessDate = ?";

				List<Object> args = new ArrayList<>();
				args.add(iBusinessDate);

				// A null or empty iScheduleNo recounts every schedule on the date. Otherwise the
				// trimmed value is parsed as a long, and a non-numeric value throws and rolls back
				// the inserts.
				if (iScheduleNo != null && iScheduleNo.length() > 0)
				{
					query = query + "\n"	+
							"AND T_SCHEDULE_OTHER_USER.ScheduleNo   = ?";
					args.add(Long.parseLong(iScheduleNo.trim()));
				}

				db.execSQL(query, args.toArray());
			}

			db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (sta != null)
			{
				sta.close();
			}
			// endTransaction runs only while the handle is open. It commits if
			// setTransactionSuccessful was reached and rolls back otherwise.
			if (db != null && db.isOpen())
			{
				db.endTransaction();
				db.close();
			}
		}
	}

	// Delete
	public void Delete(Context context, String iBusinessDate, String iScheduleNo)
			throws Exception
	{
		SQLiteDatabase db = null;

		try
		{
			// 業務日付、スケジュールNoに紐づく添付情報を削除
			ComSQLite comDB = new ComSQLite(context);

			db = comDB.getWritableDatabase();

			// Both keys are trimmed before matching, and a null argument throws
			// NullPointerException before any delete runs.
			db.execSQL(	"DELETE FROM											\n" +
						"    T_SCHEDULE_OTHER_USER_ATTACH						\n" +
						"WHERE														\n" +
						"    BusinessDate = ?									\n" +
						"AND ScheduleNo = ?;									",
						new String[]{iBusinessDate.trim(),iScheduleNo.trim()});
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

	/**
	 * スケジュールに紐づく添付画像を取得
	 * @param context  コンテキスト
	 * @param response 前回サーバ通信の受信データ
	 */
	public void FileDownload(Context context, List<ResponseData> response)
			throws Exception
	{
		try
		{
			for (ResponseData cur : response)
			{
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);

				File baseDir = new File(appInfo.dataDir + "/PHOTO/SCH");
				String dirPath = appInfo.dataDir + "/PHOTO/SCH/" + cur.BusinessDate.replace("/", "") + "/" + cur.ScheduleNo;
				File dir = new File(dirPath);

				String		localPath = cur.AttachFilename;

				File target = new File(dirPath, localPath);

				// isInside compares canonical paths, which resolve ".." and symbolic links. A
				// date, schedule number or filename that would lead outside PHOTO/SCH, such as
				// "../x", makes the entry be skipped. An empty AttachFilename makes target equal
				// to dir, which does not count as inside, so it is skipped too.
				if (!isInside(baseDir, dir) || !isInside(dir, target)) { continue; }

				// mkdirs also creates the date folder when it is missing.
				if (!dir.exists()) { dir.mkdirs(); }

				// The target is created or truncated before the URL is opened. A failed download
				// deletes the partial file and aborts the remaining entries.
				FileOutputStream fos = new FileOutputStream(target);
				InputStream in = null;
				boolean completed = false;
				try
				{
					URL fileURL = new URL(cur.Url);

					in = fileURL.openStream();
					byte[] buf = new byte[4096];// ダウンロード時のバッファ
					int n;

					// read returns up to 4096 bytes per call, and -1 at end of stream ends the
					// loop.
					for(;(n = in.read(buf)) != -1;)
					{
						fos.write(buf, 0, n);
					}
					completed = true;
				}
				finally
				{
					// The input is closed first. The inner finally still closes fos, and removes
					// an incomplete file, even when in.close throws.
					try
					{
						if (in != null) { in.close(); }
					}
					finally
					{
						fos.close();
						if (!completed) { target.delete(); }
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	private static boolean isInside(File base, File file) throws IOException
	{
		// The appended separator keeps a sibling such as .../SCH2 from passing as inside .../SCH.
		// It also means a folder never counts as inside itself.
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * DB内から他者のスケジュールのダウンロード日付を取得
	 */
	public String getDownloadDate(Context context, String businessDate, String scheduleNo)
			throws Exception
	{
		String wkDownloadDate = "";

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try
		{
			ComSQLite comDB = new ComSQLite(context);

			db = comDB.getReadableDatabase();

			// MAX wrapped in IFNULL always returns exactly one row, so the loop reads once and
			// yields "" when no row qualifies. Rows with RegistState "3" are left out, and for
			// text values MAX picks the lexically greatest.
			String query =
					"SELECT								\n"+
					"    IFNULL(MAX(DownloadDate),'') DownloadDate								\n" +
					"FROM								\n" +
					"    T_SCHEDULE_OTHER_USER_ATTACH	\n" +
					"WHERE								\n" +
					"    BusinessDate = ?			\n" +
					"AND ScheduleNo = ?										\n" +
					"AND RegistState != ?;												";

			// Both keys are trimmed, so a null businessDate or scheduleNo throws
			// NullPointerException.
			cursor = db.rawQuery(query, new String[]{businessDate.trim(),scheduleNo.trim(),"3"});

			for(boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext())
			{
				wkDownloadDate = cursor.getString(cursor.getColumnIndex("DownloadDate"));
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();

			if (db != null && db.isOpen())
				db.close();
		}

		return wkDownloadDate;
	}
}
