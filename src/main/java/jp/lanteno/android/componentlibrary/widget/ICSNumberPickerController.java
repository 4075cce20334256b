/*
 * Uses reflection to reach TimePicker's private minute spinner and replace its range and labels
 * with the minute steps from createMinItems(unit). It then sets the picker's hour and minute from
 * the calendar.
 */
package jp.lanteno.android.componentlibrary.widget;

import android.annotation.TargetApi;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * <p>
 * Android API level 11（Android 3.0，Honeycomb）以上の場合の UI コンポーネント {@link UITimePicker} の補助クラスです。
 * </p>
 * 
 */
@TargetApi(11)
public class ICSNumberPickerController extends UITimePickerController {

	@Override
	public void overrideTimePicker(final UITimePicker picker,
			final Calendar calendar) {
		try {
			// Reads the framework TimePicker field, so the picker must be a TimePicker subclass.
			Field privateField = TimePicker.class
					.getDeclaredField("mMinuteSpinner");
			privateField.setAccessible(true);
			NumberPicker minuteSpinner = (NumberPicker) privateField
					.get(picker);
			String[] items = createMinItems(unit);
			// Spinner values are indices into items, so twelve items give a maximum of 11.
			maxIdx = items.length - 1;
			// Narrows the range before setDisplayedValues, because NumberPicker rejects a label
			// array shorter than max minus min plus one.
			minuteSpinner.setMinValue(0);
			minuteSpinner.setMaxValue(maxIdx);
			minuteSpinner.setDisplayedValues(items);
			minuteSpinner.setWrapSelectorWheel(true);
			picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			picker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		} catch (IllegalArgumentException e) {
			// Reflection failures are only printed, and the spinner keeps whatever settings were
			// already applied.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
}
