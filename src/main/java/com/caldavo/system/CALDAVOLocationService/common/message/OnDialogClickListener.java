/*
 * Callbacks for a dialog's OK, cancel, send-report and reboot buttons, each receiving a string
 * tag.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

public interface OnDialogClickListener {
	public void onOKClick(String tag);
	public void onCancelClick(String tag);
	public void onSendReportClick(String tag);
	public void onRebootClick(String tag);
}
