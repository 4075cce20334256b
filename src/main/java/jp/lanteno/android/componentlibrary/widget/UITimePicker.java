package jp.lanteno.android.componentlibrary.widget;

import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * <p>
 * 分を 1 分または 10 分などの刻みで選ぶ {@link TimePicker} です。
 * </p>
 * Once {@link #overrideTimePicker(int, int)} has replaced the minute spinner, the spinner holds
 * indexes, so the current minute is read and written as index × unit.
 */
public class UITimePicker extends TimePicker {

	private final UITimePickerController controller = new ICSNumberPickerController();

	public UITimePicker(Context context) {
		super(context);
	}

	public void setIncrementTimeUnit(int unit) {
		controller.unit = unit;
	}

	public void overrideTimePicker(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		controller.overrideTimePicker(this, calendar);
	}

	@Override
	public void setCurrentMinute(Integer currentMinute) {
		super.setCurrentMinute(isOverridden() ? currentMinute / controller.unit : currentMinute);
	}

	@Override
	public Integer getCurrentMinute() {
		Integer minute = super.getCurrentMinute();
		return isOverridden() ? minute * controller.unit : minute;
	}

	private boolean isOverridden() {
		// The field initializer has not run yet while TimePicker's constructor is running.
		return controller != null && controller.maxIdx > 0;
	}
}
