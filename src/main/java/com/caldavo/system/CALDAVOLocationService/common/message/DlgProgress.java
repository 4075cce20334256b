/*
 * Wraps a spinner ProgressDialog in a non-cancelable DialogFragment. newInstance looks up the
 * message text up front and stores the title and text in the arguments. onCreateDialog builds the
 * ProgressDialog from them once and keeps it in a field, which getDialog, setProgressMessage,
 * isShowing and close use until onDestroy drops it.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance holds its own ProgressDialog.
 */
public class DlgProgress extends DialogFragment {

	// プログレスダイアログ
	private ProgressDialog progressDialog;
	private final static String TAG = DlgProgress.class.getSimpleName();
	
	// プログレスダイアログ インスタンス生成
	public static DlgProgress newInstance(Context context, String title, String messageNo, String addMessage, String... replaceString) {
		
		// Returns null, not the new instance, when messageNo is empty or the lookup throws.
		DlgProgress instance = null;
		
		try {
			
			// プログレスダイアログ インスタンス生成
			instance = new DlgProgress();
			
			// メッセージ編集
			if (StringUtils.isEmpty(messageNo)) return null;
			String message = Msg.GetMessage(context, messageNo, addMessage, replaceString);
			
			Bundle bundle = new Bundle();
			bundle.putString("TITLE", title);
			bundle.putString("MESSAGE", message);
			instance.setArguments(bundle);
			
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "newInstance", e);
			return null;
		}
		
		return instance;
	}
	
	// メッセージ表示
	public final void setProgressMessage(Context context, String messageNo) throws Exception {

		try {
			
			// Before onCreateDialog or after onDestroy the field is null, so the text change is
			// skipped.
			if (progressDialog != null) {
				String message = Msg.GetMessage(context, messageNo, null, null);
				progressDialog.setMessage(message);
			}

		} catch(Exception e) {
			LOG.ErrorLog(TAG, "setProgressMessage", e);
			throw e;
		}
	}

	public boolean isShowing() {
		
		boolean rtn = false;
		
		// False before the dialog is created or after the fragment is destroyed.
		if (progressDialog != null) {
			rtn = progressDialog.isShowing();
		}
		
		return rtn;
	}
	
	public void close() {
		
		try {
			// Dismisses only a dialog that is showing. The field is kept, so a later
			// onCreateDialog returns the same object.
			if (progressDialog != null ) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
		} catch(Exception e) {
			LOG.ErrorLog(TAG, "close", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		try {
			
			if (progressDialog != null) {
				// Reuses this instance's dialog.
				return progressDialog;
			}
			
			// パラメータ受け取り
			String title = getArguments().getString("TITLE");
			String message = getArguments().getString("MESSAGE");
			
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	// ぐるぐる
			setCancelable(false);

		} catch(Exception e) {
			LOG.ErrorLog(TAG, "onCreateDialog", e);
		}
		
		return progressDialog;
	}

	@Override
	public Dialog getDialog() {
		// Returns this instance's dialog.
		return progressDialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		progressDialog = null;
	}
}
