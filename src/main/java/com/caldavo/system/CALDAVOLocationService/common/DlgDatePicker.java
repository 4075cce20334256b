package com.caldavo.system.CALDAVOLocationService.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.caldavo.system.CALDAVOLocationService.R;

import java.util.Calendar;
import java.util.Date;

/**
 * DatePickerダイアログ
 */
public class DlgDatePicker {
    /**
     * Shared across calls. Each call takes it from its context, so a dialog closed without its
     * buttons (or lost with a recreated activity) leaves no stale listener behind. It is cleared
     * once a date is confirmed (or on Cancel in the API 16+ dialog).
     */
    private static OnDatePickerListener mListener;

    /**
     * 日付を設定
     * @param context コンテキスト
     * @param id 識別ID
     * @param date 初期表示日付
     * @throws Exception 例外
     */
    public static void showDatePicker(final Context context, final int id, final Date date) throws Exception {
        try {
            // The context must implement OnDatePickerListener; otherwise the cast throws
            // ClassCastException, which is rethrown to the caller.
            mListener = (OnDatePickerListener) context;

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            // MONTH is zero-based (0 = January) and is passed on unchanged. The listener also gets
            // a zero-based month from both dialog paths.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Below API 16 the stock DatePickerDialog is used. From 16 on, a plain DatePicker sits
            // inside an AlertDialog whose title follows the selected date.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                /**
                 * API16未満
                 */
                under16(context, id, year, month, day);
            } else {
                /**
                 * API16以降
                 */
                over16(context, id, year, month, day);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 日付設定
     * @param context コンテキスト
     * @param id 識別ID
     * @param year 年
     * @param month 月
     * @param day 日
     * @throws Exception 例外
     * @see OnDatePickerListener
     */
    private static void under16(final Context context, final int id, final int year, final int month, final int day) throws Exception {
        try {
            DatePickerDialog dialog = new DatePickerDialog(context,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker objPicker, int pintYear, int pintMonthOfYear, int pintDayOfMonth) {
                            // 選択内容を設定
                            mListener.onDatePickerSettingClick(id, pintYear, pintMonthOfYear, pintDayOfMonth);
                            // 不要
                            mListener = null;
                        }
                    }, year, month, day);
            // Back presses and outside touches do not close the dialog.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 日付設定
     * @param context コンテキスト
     * @param id 識別ID
     * @param year 年
     * @param month 月
     * @param day 日
     * @throws Exception 例外
     * @see OnDatePickerListener
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void over16(final Context context, int id, final int year, final int month, final int day) throws Exception {
        try {
            // レイアウト作成
            final LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            // スピナーを取得
            final DatePicker mDateSpinner = new DatePicker(context);
            // スピナーサイズを設定
            mDateSpinner.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            // Keeps the picker's inner fields from taking focus, so the date is changed with the
            // wheels rather than typed.
            mDateSpinner.setDescendantFocusability(
                    DatePicker.FOCUS_BLOCK_DESCENDANTS);
            // レイアウトにスピナーを追加
            layout.addView(mDateSpinner);
            // ダイアログ作成
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dialog;
            builder.setTitle(dateFormat(year, month, day));
            builder.setView(layout);
            builder.setCancelable(false);
            // The picker's month is zero-based, the same as the month passed to the listener from
            // under16.
            builder.setPositiveButton(context.getString(R.string.MsgButtonSetting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 選択内容を設定
                            mListener.onDatePickerSettingClick(id,
                                    mDateSpinner.getYear(),
                                    mDateSpinner.getMonth(),
                                    mDateSpinner.getDayOfMonth());
                            // ダイアログを閉じる
                            dialog.dismiss();
                            // 不要
                            mListener = null;
                        }
                    });
            builder.setNegativeButton(context.getString(R.string.MsgButtonCancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mListener = null;
                        }
                    });
            // The dialog must exist before init below, because the date-change listener updates
            // its title. init also sets the wheels to the starting date.
            dialog = builder.create();
            dialog.show();
            // 選択日付変更イベント
            mDateSpinner.init(year, month, day,
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker objPicker, int pintYear, int pintMonthOfYear, int pintDayOfMonth) {
                            dialog.setTitle(dateFormat(pintYear, pintMonthOfYear, pintDayOfMonth));
                        }
                    });
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 日付書式変換
     * @param year 年
     * @param month 月
     * @param day 日
     * @return String 日付表示用
     */
    private static String dateFormat(int year, int month, int day) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus one indexes this Sunday-first array. The
        // month is zero-based and printed plus one, so month 0 shows as 01.
        String[] strDayOfWeek = {"日", "月", "火", "水", "木", "金", "土"};
        Calendar cal = Calendar.getInstance();
        // Calendar.set is lenient, so an out-of-range day rolls over and the title shows the
        // normalized date, e.g. day 32 of month 0 prints as 02月01日.
        cal.set(year, month, day);
        return String.format("%04d年%02d月%02d日(%s)", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), strDayOfWeek[cal.get(Calendar.DAY_OF_WEEK) - 1]);

    }

}
