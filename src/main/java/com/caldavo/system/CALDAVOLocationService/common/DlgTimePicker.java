/*
 * Shows a modal time picker whose minute wheel steps by 1 or 10 minutes, then passes the chosen
 * hour and minute, with the caller's id, to the context's OnTimePickerListener. showTimePicker
 * stores the listener and the step in static fields and adjusts the start time. It then builds
 * either a library UITimePicker dialog below API 21, or two NumberPicker wheels from API 21 on.
 * The minute helpers read the static step, so they give the right result only after showTimePicker
 * has set it for the current call. Set reports the time and Cancel reports nothing, but both clear
 * the listener.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.caldavo.system.CALDAVOLocationService.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.lanteno.android.componentlibrary.widget.UITimePicker;

/**
 * TimePickerダイアログ
 *
 */
public class DlgTimePicker {

    /**
     * 時刻リスナー
     */
    private static OnTimePickerListener mListener;

    /**
     * 分間隔
     */
    private static int mUnit = 1;

    /**
     * 分時間
     */
    private static final int MINUTES_MAX = 60;

    /**
     * 間隔
     */
    public enum UNIT {
        /**
         * ONE makes the minute wheel 60 one-minute slots (00 to 59). TEN makes it 6 slots: 00, 10,
         * 20, 30, 40 and 50.
         */
        ONE,
        TEN
    }

    /**
     * 1分または10分単位で時刻を設定
     * @param context コンテキスト
     * @param id 識別ID
     * @param date 初期表示日付
     * @param unit 1/10
     * @throws Exception 例外
     */
    public static void showTimePicker(final Context context, final int id, final Date date, final UNIT unit) throws Exception {
        try {
            // The context must implement OnTimePickerListener, otherwise the cast throws. Each
            // call takes its context's listener; the Set and Cancel buttons clear it.
            mListener = (OnTimePickerListener) context;

            /* 分の設定を取得 */
            mUnit = (unit == UNIT.ONE ? 1 : 10);

            // Only the hour of day and the minute are used. The date part of the given Date is
            // dropped, and the values come from the default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);
            // 計10分単位で計算する場合...
            if (unit == UNIT.TEN) {
                // 分が最後の区切りを超える場合は
                // 分を0にして時刻を＋１する
                if (minutes > (MINUTES_MAX-mUnit)){
                    // In TEN mode the last slot is 50, so minutes 51 to 59 have no slot to round
                    // up to and become 00 of the next hour. For example, 14:55 opens at 15:00, and
                    // 23:57 opens at 0:00; no date is carried.
                    minutes = 0;
                    if( (++hour) > 23) {
                        hour = 0;
                    }
                }
            }
            // Below API 21 the raw minute goes to UITimePicker unchanged. From API 21 on, over20
            // rounds it up to a slot index through getMintItemIndex.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                /**
                 * API21未満
                 */
                under20(context, id, hour, minutes);
            } else {
                /**
                 * API21以降
                 */
                over20(context, id, hour, minutes);
            }
        } catch (Exception e) {
            // Exceptions reach the caller unchanged, for example a failed listener cast, or a
            // NullPointerException from Calendar.setTime when date is null.
            throw e;
        }
    }

    /**
     * 1分または10分単位で時刻を設定
     * @param context コンテキスト
     * @param id 識別ID
     * @param hour 時
     * @param minutes 分
     * @throws Exception 例外
     * @see OnTimePickerListener
     */
    private static void under20(final Context context, final int id, final int hour, final int minutes) throws Exception {
        try {
            /* レイアウト作成（スピナー） */
            final LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // The picker is centered in a full-size horizontal row that becomes the dialog's view.
            layout.setGravity(Gravity.CENTER);
            /* 時刻 */
            final UITimePicker mTimePicker = new UITimePicker(context);
            mTimePicker.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(mTimePicker);
            /* 初期値設定 */
            // 分単位
            mTimePicker.setIncrementTimeUnit(mUnit);
            // 時刻を24H表示に設定
            mTimePicker.setIs24HourView(true);
            // 時刻初期値を設定
            mTimePicker.setCurrentHour(hour);
            // 分初期値を設定
            mTimePicker.setCurrentMinute(minutes);
            // タイムピッカの分単位を変更
            mTimePicker.overrideTimePicker(hour, minutes);
            // フォーカスが当たらないよう設定
            mTimePicker.setDescendantFocusability(
                    NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            /* ダイアログ作成 */
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.MsgTitleTimePicker));
            builder.setView(layout);
            // Back and outside touches cannot close the dialog, so only Set or Cancel end it. Both
            // of those clear mListener.
            builder.setCancelable(false);
            builder.setPositiveButton
                    (context.getString(R.string.MsgButtonSetting),
                            new DialogInterface.OnClickListener() {
                                // Reports the picker's current hour and minute as they stand when
                                // Set is pressed, then dismisses the dialog and drops the listener
                                // reference.
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // 選択内容設定
                                    mListener.onTimePickerSettingClick
                                            (id, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                                    // ダイアログを閉じる
                                    dialog.dismiss();
                                    // 不要
                                    mListener = null;
                                }
                            });
            // Cancel closes the dialog without calling the listener and only clears the stored
            // reference.
            builder.setNegativeButton
                    (context.getString(R.string.MsgButtonCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // ダイアログを閉じる
                                    dialog.dismiss();
                                    // 不要
                                    mListener = null;
                                }
                            });
            // ダイアログを表示
            builder.create().show();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 1分または10分単位で時刻を設定
     * @param context コンテキスト
     * @param id 識別ID
     * @param hour 時
     * @param minutes 分
     * @throws Exception 例外
     * @see OnTimePickerListener
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void over20(final Context context, final int id, final int hour, final int minutes) throws Exception {
        try {
            /* レイアウト作成（スピナー） */
            final LinearLayout layout  = new LinearLayout(context);
            layout.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            /* 時間 */
            final NumberPicker  mHourSpinner =
                    new NumberPicker(context);
            mHourSpinner.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            // Hour wheel on the left and minute wheel on the right; both wheel values are array
            // indexes, not times.
            layout.addView(mHourSpinner);
            /* 分間隔 */
            final NumberPicker  mMinuteSpinner  =
                    new NumberPicker(context);
            mMinuteSpinner.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(mMinuteSpinner);
            /* 時間の初期値を設定 */
            // 時間配列を作成
            final String[] mHourItems = createHourItems();
            // 時間最終インデックス
            int hourMaxIndex = mHourItems.length - 1;
            // 時間最小値
            mHourSpinner.setMinValue(0);
            // 時間最大値
            mHourSpinner.setMaxValue(hourMaxIndex);
            // スピナー表示に時間表示を追加
            mHourSpinner.setDisplayedValues(mHourItems);
            // 現在の時間を選択
            mHourSpinner.setValue(hour);
            // スピナーを長押しした際の処理間隔を変更
            mHourSpinner.setOnLongPressUpdateInterval(100);
            // 表示書式
            mHourSpinner.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%d", value);
                }
            });
            //選択値の循環を許可
            mHourSpinner.setWrapSelectorWheel(true);
            // フォーカスが当らないよう設定
            mHourSpinner.setDescendantFocusability(
                    NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            /* 分の初期値を設定 */
            // 分配列作成
            final String[] mMintItems = createMintItems();
            // 分の最終インデックス
            final int minuteMaxIndex = mMintItems.length - 1;
            // 最小値（インデックス0）
            mMinuteSpinner.setMinValue(0);
            // 最大値（最終インデックス）
            mMinuteSpinner.setMaxValue(minuteMaxIndex);
            // スピナー表示に分間隔の分を表示
            mMinuteSpinner.setDisplayedValues(mMintItems);
            // 現在の分のインデックスを設定
            mMinuteSpinner.setValue(getMintItemIndex(minutes));
            // スピナーを長押しした際の処理間隔を変更
            mMinuteSpinner.setOnLongPressUpdateInterval(100);
            // 表示書式
            mMinuteSpinner.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%02d", value);
                }
            });
            //選択値の循環を許可
            mMinuteSpinner.setWrapSelectorWheel(true);
            // フォーカスが当らないよう設定
            mMinuteSpinner.setDescendantFocusability(
                    NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // スピナー選択時の処理
            mMinuteSpinner.setOnValueChangedListener(
                    new NumberPicker.OnValueChangeListener() {
                        // Carries a minute wrap into the hour. Rolling forward from the last slot
                        // to 00 adds an hour, for example 10:50 to 11:00 in TEN mode. Rolling back
                        // from 00 to the last slot takes one away, for example 11:00 to 10:50.
                        // Moves between other slots leave the hour alone.
                        @Override
                        public void onValueChange(NumberPicker picker,
                                                  int oldVal, int newVal) {
                            // 分最小値
                            int minValue = mMinuteSpinner.getMinValue();
                            // 分最大値
                            int maxValue = mMinuteSpinner.getMaxValue();
                            // 時の値を変更
                            if (oldVal == maxValue && newVal == minValue) {
                                // 選択した時間をセット
                                int timeValue = mHourSpinner.getValue();
                                timeValue += 1;
                                mHourSpinner.setValue(timeValue);
                            } else if (oldVal == minValue && newVal == maxValue) {
                                // 選択した時間をセット
                                int timeValue = mHourSpinner.getValue();
                                timeValue -= 1;
                                mHourSpinner.setValue(timeValue);
                            }
                        }
                    });
            /* ダイアログ作成 */
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.MsgTitleTimePicker));
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton
                    (context.getString(R.string.MsgButtonSetting),
                            new DialogInterface.OnClickListener() {
                                // Each wheel value is an index, so it is mapped back through its
                                // label array and parsed. For example, "05" parses to 5, and in
                                // TEN mode minute index 3 gives "30", which becomes 30. The hour
                                // index equals the hour because the labels run 0 to 23.
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // 選択内容設定
                                    int hour = Integer.valueOf(mHourItems[mHourSpinner.getValue()]);
                                    int minute = Integer.valueOf(mMintItems[mMinuteSpinner.getValue()]);
                                    mListener.onTimePickerSettingClick(id, hour, minute);
                                    // ダイアログを閉じる
                                    dialog.dismiss();
                                    // 不要
                                    mListener = null;
                                }
                            });
            // Cancel behaves as in the API-below-21 dialog: no callback, just dismiss and clear
            // the listener.
            builder.setNegativeButton
                    (context.getString(R.string.MsgButtonCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // ダイアログを閉じる
                                    dialog.dismiss();
                                    // 不要
                                    mListener = null;
                                }
                            });
            // ダイアログを表示
            builder.create().show();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 時間配列を作成
     * @return String[] 時間出力用
     */
    private static String[] createHourItems() {
        List<String> mItems = new ArrayList<>();

        // The labels run unpadded from "0" to "23", so index i is hour i. This is what lets over20
        // pass the hour straight to setValue and parse it back on Set.
        for (int i = 0; i < 24; i++) {
            mItems.add(String.valueOf(i));
        }
        // 配列に格納して返却
        return mItems.toArray(new String[mItems.size()]);
    }

    /**
     * 分間隔配列を作成
     * 1つの時間単位を区切って
     * 配列にして返却
     * @return String[] 分出力用
     */
    private static String[] createMintItems() {
        List<String> mItems = new ArrayList<>();

        // 60 / mUnit slots: 60 when the step is 1, 6 when it is 10.
        int count = MINUTES_MAX / mUnit;
        for (int i = 0; i < count; i++) {
            int unit = i * mUnit;
            // Single digits are zero-padded, so the labels read "00" to "59" for a step of 1, or
            // "00", "10" up to "50" for a step of 10. Set parses these back to ints.
            if (unit < 10) {
                mItems.add("0" + String.valueOf(unit));
            } else {
                mItems.add(String.valueOf(unit));
            }
        }
        // 配列に格納して返却
        return mItems.toArray(new String[mItems.size()]);
    }

    /**
     * 分インデックスを取得
     * 分を分間隔で割り、端数があれば次のインデックスに繰り上げる
     * 繰り上げで配列サイズに達した場合は0に戻す
     * @param minutes 分
     * @return int インデックス値
     */
    private static int getMintItemIndex(int minutes) {
        // Rounds up to the next slot. With a step of 10, 45 gives index 4 with remainder 5, so it
        // becomes index 5, which is "50"; 40 stays at index 4. With a step of 1 the remainder is
        // always 0, so the index is the minute itself.
        int index = minutes / mUnit;
        int devide = minutes % mUnit;
        if (devide > 0) {
            index += 1;
            // 最大値以上に超える場合は0にする
            if (getMintItemLength() == index) {
                // A round-up past the last slot wraps to 00. The hour wheel is not advanced here.
                index = 0;
            }
        }
        return index;
    }

    /**
     * 分間隔の配列サイズを取得
     * @return int 分間隔配列サイズ
     */
    private static int getMintItemLength() {
        // Must match the count built by createMintItems, since both divide 60 by the same mUnit.
        return (MINUTES_MAX / mUnit);
    }

}
