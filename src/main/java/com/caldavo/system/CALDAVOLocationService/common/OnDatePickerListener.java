/*
 * Callback receiving a chosen year, month and day along with a panel number.
 */
package com.caldavo.system.CALDAVOLocationService.common;

public interface OnDatePickerListener {
	void onDatePickerSettingClick(int year, int month, int day, int mPanelNumber);
}
