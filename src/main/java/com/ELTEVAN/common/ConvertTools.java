/*
 * Static helpers that turn text into an Integer or Long, returning null instead of throwing when
 * the text is null, empty or not a number, and that print epoch milliseconds as an ISO 8601
 * date-time string through Joda-Time.
 */
package com.ELTEVAN.common;

import android.text.TextUtils;
import android.util.Log;

import org.joda.time.format.ISODateTimeFormat;

/**
 * 各変換ツールクラス
 */
public class ConvertTools {
    private static final String TAG = ConvertTools.class.getSimpleName();

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private ConvertTools() {
    }

    /**
     * 文字列を数値(Integer)に変換します。<br>
     * 引数の文字列が数値に変換できない場合、nullを返します。
     *
     * @param str 変換対象文字列
     * @return 変換した数値（変換失敗の場合はnull）
     */
    public static Integer toIntegerOrNull(String str) {
        // TextUtils.isEmpty treats null and "" alike, so callers get the same null for an absent
        // value as for a malformed one.
        if (TextUtils.isEmpty(str)) {
            Log.d(TAG, "toIntegerOrNull: str is null");
            return null;
        }
        try {
            // "12a", or "2147483648" (above the int range), throws NumberFormatException and so
            // yields null.
            return Integer.valueOf(str);
        } catch (NumberFormatException e) {
            Log.w(TAG, "toIntegerOrNull: format error: [" + str + "]");
            return null;
        }
    }

    /**
     * 文字列を数値(Long)に変換します。<br>
     * 引数の文字列が数値に変換できない場合、nullを返します。
     *
     * @param str 変換対象文字列
     * @return 変換した数値（変換失敗の場合はnull）
     */
    public static Long toLongOrNull(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.d(TAG, "toLongOrNull: str is null");
            return null;
        }
        try {
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            Log.w(TAG, "toLongOrNull: format error: [" + str + "]");
            return null;
        }
    }

    /**
     * long値を時刻文字列（RFC 3339形式)へ変更します。
     *
     * @param mills 時刻情報（long型）
     * @return 時刻文字列（RFC 3339形式)
     */
    public static String toRFC3339(long mills) {
        // With a zero time zone offset, 0 prints as "1970-01-01T00:00:00.000Z".
        return ISODateTimeFormat.dateTime().print(mills);
    }
}
