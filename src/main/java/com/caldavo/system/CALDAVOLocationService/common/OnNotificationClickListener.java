/*
 * Confirm and cancel callbacks for a notification, given its action and id.
 */
package com.caldavo.system.CALDAVOLocationService.common;

public interface OnNotificationClickListener {
	void onNotificationOkClick(String action, int id);
	void onNotificationCancelClick(String action, int id);
}
