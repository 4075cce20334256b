/*
 * Callback receiving a chosen hour and minute along with a panel number.
 */
package com.caldavo.system.CALDAVOLocationService.common;

public interface OnTimePickerListener {
	void onTimePickerSettingClick(int hour, int minute, int panelNumber);
}
