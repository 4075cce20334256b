/*
 * Static helpers the screens share: date and time parsing and formatting around a few fixed
 * patterns, line-break conversion for server exchange, half-width to full-width kana, view
 * cleanup, keyboard and dialer calls, and short device-state strings for logs. It also holds eight
 * option on/off flags as public static fields, which getOptionUsedOnOff refreshes from M_ACCOUNT.
 * They stay at their initial "0" until that method runs. Every date helper builds a new
 * SimpleDateFormat in the default locale and time zone, and the shared parse turns failures into
 * IllegalArgumentException.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 共通処理（日付・文字列変換、画面、端末情報、オプション有効可否）
 */
public class ComOther {

	/** Log出力用タグ */
	private static final String TAG = "ComOther";

	/** 日付書式 */
	private static final String FORMAT_DATE = "yyyy/MM/dd";
	/** 日時書式 */
	private static final String FORMAT_DATETIME = "yyyy/MM/dd HH:mm:ss";
	/** 日時書式（ミリ秒） */
	private static final String FORMAT_DATETIME_MILS = "yyyy/MM/dd HH:mm:ss.SSS";
	/** 時刻書式 */
	private static final String FORMAT_TIME = "H:mm";

	/** サーバーとの送受信で改行コードの代わりに使う置換文字列 */
	private static final String NEWLINE_REPSTRING = "\\n";

	/** オプション有効可否_01～08（M_ACCOUNT、"1":有効 "0":無効） */
	public static String OptionValidOnOff1 = "0";
	public static String OptionValidOnOff2 = "0";
	public static String OptionValidOnOff3 = "0";
	public static String OptionValidOnOff4 = "0";
	public static String OptionValidOnOff5 = "0";
	public static String OptionValidOnOff6 = "0";
	public static String OptionValidOnOff7 = "0";
	public static String OptionValidOnOff8 = "0";

	/**
	 * オプション有効可否をM_ACCOUNT（先頭行）から読み込みます。行がなければ全て"0"。
	 * @param context コンテキスト
	 */
	public static void getOptionUsedOnOff(Context context) {
		// Every flag starts at "0". The values are copied to the static fields only after the
		// database is closed, so a failed query leaves the defaults, or whatever was read before
		// the failure.
		String[] values = new String[] {"0", "0", "0", "0", "0", "0", "0", "0"};
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new ComSQLite(context).getReadableDatabase();
			cursor = db.rawQuery("SELECT\n"
					+ "    OptionValidOnOff01, OptionValidOnOff02, OptionValidOnOff03, OptionValidOnOff04\n"
					+ ",   OptionValidOnOff05, OptionValidOnOff06, OptionValidOnOff07, OptionValidOnOff08\n"
					+ "FROM\n"
					+ "    M_ACCOUNT;", null);
			// Only the first row is read; further rows are ignored.
			if (cursor.moveToFirst()) {
				for (int i = 0; i < values.length; i++) {
					String v = cursor.getString(i);
					// A NULL or empty column counts as "0". Any other text is kept as it is and is
					// not checked to be "1".
					values[i] = TextUtils.isEmpty(v) ? "0" : v;
				}
			}
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "オプション有効可否の取得", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		// These assignments run even after a caught error, so flags from an earlier call are
		// always replaced.
		OptionValidOnOff1 = values[0];
		OptionValidOnOff2 = values[1];
		OptionValidOnOff3 = values[2];
		OptionValidOnOff4 = values[3];
		OptionValidOnOff5 = values[4];
		OptionValidOnOff6 = values[5];
		OptionValidOnOff7 = values[6];
		OptionValidOnOff8 = values[7];
	}

	// ------------------------------------------------------------------------------------------
	// 日付・時刻
	// ------------------------------------------------------------------------------------------

	/** 書式で解析します（先頭から解析し、後続の文字は無視）。解析できなければIllegalArgumentException */
	private static Date parse(String value, String format) {
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over: day 32 of
			// a 31-day month becomes the 1st of the next month. Text after the pattern is ignored.
			return new SimpleDateFormat(format).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(value, e);
		}
	}

	/** 書式で文字列にします */
	private static String format(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 「yyyy/MM/dd HH:mm:ss[.SSS]」形式の文字列を日時にします。
	 */
	public static Date toDate(String value) {
		// Any dot selects the millisecond pattern. SSS reads a plain count, so ".5" means 5 ms,
		// not 500.
		return parse(value, value.indexOf('.') >= 0 ? FORMAT_DATETIME_MILS : FORMAT_DATETIME);
	}

	/**
	 * 指定書式の文字列を日時にします。
	 */
	public static Date toDate(String value, String format) {
		return parse(value, format);
	}

	/**
	 * 本日の指定時刻（秒は0）を返します。
	 */
	public static Date toDate(int hour, int minute) {
		// Uses today's date in the default time zone. The lenient Calendar rolls out-of-range
		// values over, so hour 25 gives 1:00 the next day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** 現在日付「yyyy/MM/dd」 */
	public static String getNowDate() {
		return format(new Date(), FORMAT_DATE);
	}

	/** 現在時刻「H:mm」 */
	public static String getNowTime() {
		return format(new Date(), FORMAT_TIME);
	}

	/** 現在日時「yyyy/MM/dd HH:mm:ss」 */
	public static String getNowDateTime() {
		return format(new Date(), FORMAT_DATETIME);
	}

	/** 現在日時「yyyy/MM/dd HH:mm:ss.SSS」 */
	public static String getNowDateTimeMils() {
		return format(new Date(), FORMAT_DATETIME_MILS);
	}

	/**
	 * 日付「yyyy/MM/dd」に日数を加えます。
	 */
	public static String DateAdd(String date, int days) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries across months and years, so adding 1 to the last day of a month
		// gives the first of the next month.
		cal.setTime(parse(date, FORMAT_DATE));
		cal.add(Calendar.DATE, days);
		return format(cal.getTime(), FORMAT_DATE);
	}

	/**
	 * 日時に分を加えます。
	 */
	public static Date TimeAdd(Date date, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime();
	}

	/**
	 * 「yyyyMMdd」を「yyyy/MM/dd」にします。
	 */
	public static String DataFormat(String yyyyMMdd) {
		// Characters 0–3, 4–5 and 6–7 become year, month and day with no validation. Fewer than 8
		// characters throws StringIndexOutOfBoundsException, and characters after the eighth are
		// dropped.
		return yyyyMMdd.substring(0, 4) + "/" + yyyyMMdd.substring(4, 6) + "/" + yyyyMMdd.substring(6, 8);
	}

	/**
	 * 「yyyy/MM/dd[ HH:mm:ss]」の日付部分を「yyyy/MM/dd」で返します。
	 */
	public static String toDateFormat(String value) {
		// Parsing with the date-only pattern stops after the day, so any time part is dropped.
		// Formatting again zero-pads single-digit months and days.
		return format(parse(value, FORMAT_DATE), FORMAT_DATE);
	}

	/**
	 * 日付「yyyy/MM/dd」を指定書式で返します（例:「yyyy/MM/dd (E)」）。
	 */
	public static String toDateFormat(String date, String format) {
		return format(parse(date, FORMAT_DATE), format);
	}

	/**
	 * 年・月（0起算）・日を「yyyy/MM/dd」で返します。
	 */
	public static String toDateFormat(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// clear() zeroes the time fields, so only the date counts. The month is 0-based, so 0 is
		// January.
		cal.set(year, month, day);
		return format(cal.getTime(), FORMAT_DATE);
	}

	/**
	 * 日時を「yyyy/MM/dd HH:mm:ss」（システムログの日時と同じ書式）で返します。
	 */
	public static String toDateFormat(Date date) {
		return format(date, FORMAT_DATETIME);
	}

	/**
	 * 時刻を「H:mm」で返します。
	 */
	public static String toTimeFormat(Date date) {
		return format(date, FORMAT_TIME);
	}

	/**
	 * 「yyyy/MM/dd HH:mm[:ss]」の時刻部分を「H:mm」で返します。空の場合は空文字。
	 */
	public static String toTimeFormat(String value) {
		// Null or blank input gives empty before parsing. Text with no time part throws
		// IllegalArgumentException.
		if (value == null || value.trim().length() == 0) {
			return "";
		}
		// H:mm reads one- or two-digit hours and ignores trailing seconds. The output drops the
		// leading zero, so 09:05 becomes 9:05.
		return format(parse(value.trim(), "yyyy/MM/dd H:mm"), FORMAT_TIME);
	}

	/**
	 * 「yyyy/MM/dd HH:mm[:ss...]」の日時を表示用「yyyy/MM/dd HH:mm」で返します。空の場合は空文字。
	 */
	public static String toDateTimeFormat(String value) {
		if (value == null || value.trim().length() == 0) {
			return "";
		}
		// Parses the same way as toTimeFormat, but HH pads the hour, so an input of 9:05 is shown
		// as 09:05.
		return format(parse(value.trim(), "yyyy/MM/dd H:mm"), "yyyy/MM/dd HH:mm");
	}

	// ------------------------------------------------------------------------------------------
	// 文字列
	// ------------------------------------------------------------------------------------------

	/**
	 * 受信した置換文字列を改行コードに戻します。nullは空文字。
	 */
	public static String convRepstringToNewLine(String value) {
		if (value == null) {
			return "";
		}
		// Reverses convNewLineToRepstring: each two-character backslash-n becomes a real newline.
		return value.replace(NEWLINE_REPSTRING, "\n");
	}

	/**
	 * 改行コードを送信用の置換文字列にします。nullは空文字。
	 */
	public static String convNewLineToRepstring(String value) {
		if (value == null) {
			return "";
		}
		// CRLF and lone CR are first turned into LF, so each line break, whatever its form,
		// becomes exactly one backslash-n.
		return value.replace("\r\n", "\n").replace("\r", "\n").replace("\n", NEWLINE_REPSTRING);
	}

	/**
	 * 半角カナを全角カナに変更します。
	 * @param value 文字列
	 * @param multiLine true:複数行（改行を残す）、false:1行（改行を除く）
	 */
	public static String convHanToZen(String value, boolean multiLine) {
		if (value == null) {
			return "";
		}
		if (!multiLine) {
			// Single-line mode removes CR and LF outright rather than replacing them with spaces,
			// so the lines run together.
			value = value.replace("\r", "").replace("\n", "");
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < value.length()) {
			int j = i;
			// Collects a run of the half-width block U+FF61–U+FF9F. Only such runs are normalized,
			// so characters outside it, such as full-width letters, are not changed by NFKC.
			while (j < value.length() && value.charAt(j) >= '\uFF61' && value.charAt(j) <= '\uFF9F') {
				j++;
			}
			if (j > i) {
				// 半角カナの並び（濁点・半濁点を含む）は互換分解・合成で全角カナになる
				sb.append(Normalizer.normalize(value.substring(i, j), Normalizer.Form.NFKC));
				i = j;
			} else {
				// A character outside the block is copied unchanged.
				sb.append(value.charAt(i++));
			}
		}
		return sb.toString();
	}

	/**
	 * 電話番号として使える文字（数字、-、(、)、+）だけからなるかを返します。
	 */
	public static boolean isTelNo(String value) {
		// Needs at least one character; a space or letter makes it false. Only the character set
		// is checked, not the order, so "+-()" passes.
		return value != null && value.matches("[0-9\\-()+]+");
	}

	// ------------------------------------------------------------------------------------------
	// 画面
	// ------------------------------------------------------------------------------------------

	/**
	 * 画面破棄時にビューの画像と子ビューを解放します。
	 */
	public static void cleanupView(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			// Clearing the callback means the drawable no longer refers to this view.
			background.setCallback(null);
			view.setBackground(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				cleanupView(group.getChildAt(i));
			}
			// AdapterView does not support removeAllViews and throws, so its children are cleaned
			// but left in place.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/**
	 * ソフトキーボードを閉じます。
	 */
	public static void setKeybordOff(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 電話番号で発信画面を開きます。
	 */
	public static void callTelephone(Context context, String telNo) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNo));
		context.startActivity(intent);
	}

	// ------------------------------------------------------------------------------------------
	// 端末情報
	// ------------------------------------------------------------------------------------------

	/**
	 * メモリ使用状況の文字列（ログ用）。例外は投げません。
	 */
	public static String getMemoryInfo(Context context) {
		try {
			Runtime rt = Runtime.getRuntime();
			StringBuilder sb = new StringBuilder();
			// Integer division gives KB. max is the heap limit, total the heap claimed so far, and
			// free the unused part of total.
			sb.append("max=").append(rt.maxMemory() / 1024).append("KB");
			sb.append(",total=").append(rt.totalMemory() / 1024).append("KB");
			sb.append(",free=").append(rt.freeMemory() / 1024).append("KB");
			if (context != null) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(info);
				sb.append(",availMem=").append(info.availMem / 1024).append("KB");
				sb.append(",lowMemory=").append(info.lowMemory);
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * ネットワーク接続状態の文字列（ログ用）。例外は投げません。
	 */
	public static String getConnectState(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// No active network gives "network=none". Any exception, such as from a null context,
			// gives empty.
			if (info == null) {
				return "network=none";
			}
			return "network=" + info.getTypeName() + ",connected=" + info.isConnected();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 接続種別（Const.CONNECT_*）から端末区分（Const.TERMINAL_FLAG_*）を返します。
	 */
	public static String getTerminalFlag(String connectFlag) {
		// Any value other than the two known connect types, including null, maps to the Android
		// terminal flag.
		if (Const.CONNECT_CARNAVI.equals(connectFlag)) {
			return Const.TERMINAL_FLAG_CARNAVI;
		} else if (Const.CONNECT_VIU.equals(connectFlag)) {
			return Const.TERMINAL_FLAG_VIU;
		}
		return Const.TERMINAL_FLAG_ANDROID;
	}

	/**
	 * モバイルPC-IDを作成します（企業ID＋担当者ID）。
	 */
	public static String createMobileId(String companyId, String userId) {
		// Plain concatenation with no separator, so a null id becomes the text "null".
		return companyId + userId;
	}

	/**
	 * 外部ストレージが読み込み可能かを返します。
	 */
	public static boolean isSdCanRead() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as readable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
