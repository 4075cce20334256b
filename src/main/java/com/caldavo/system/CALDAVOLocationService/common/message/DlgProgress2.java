package com.caldavo.system.CALDAVOLocationService.common.message;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import org.apache.commons.lang3.StringUtils;

/** プログレス ダイアログ */
public class DlgProgress2  {

	/** ダイアログ */
	private ProgressDialog mProgressDialog;

	/** タイトル */
	private String mTitle = "";

	/** メッセージ */
	private String mMessage = "";

	/** メッセージ番号 */
	private String mMessageNo = "";

	/** ダイアログ状況 */
	private boolean mShowFlag = false;

	/** ログ出力タグ */
	private final static String TAG = DlgProgress2.class.getSimpleName();

	/**
	 * 表示
	 * @param activity
	 * @param Title
	 * @param MessageNo
	 * @param addMessage
	 * @param replaceString
	 */
	public void show(FragmentActivity activity, String Title, String MessageNo, String addMessage, String... replaceString) {

		// Any exception in this method is logged and the dialog state is reset.
		try {

			// The field is cleared by close() or on error, so show has no effect until then.
			if (this.mProgressDialog != null) return;

			if (StringUtils.isEmpty(MessageNo)) return;

			this.mTitle = Title;
			this.mMessageNo = MessageNo;
			this.mMessage = Msg.GetMessage(activity.getApplicationContext(), this.mMessageNo, addMessage, replaceString);

            this.mProgressDialog = new ProgressDialog(activity);
            this.mProgressDialog.setTitle(this.mTitle);
            this.mProgressDialog.setMessage(this.mMessage);
            this.mProgressDialog.setCancelable(false);
            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.mProgressDialog.show();
            this.mShowFlag = true;

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "show", e);
			this.mProgressDialog = null;
			this.mShowFlag = false;
		}
	}

	/** クローズ */
	public void close() {

	  	try
	  	{
	  		// State is reset even when the dialog was already dismissed another way.
	  		if (mProgressDialog != null)
	  		{
	  			if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
	  			mProgressDialog = null;
	  			mShowFlag = false;
		  	}
	  	}
	  	catch(Exception e)
	  	{
	  		LOG.ErrorLog(TAG, "close", e);
	  	}
	}

	/** 表示状況取得 */
	public boolean isShowing() {

		boolean result = false;

		if (mProgressDialog != null) {
			// Reports the flag set by show and cleared by close, not the dialog's own isShowing.
			result = mShowFlag;
		}

		return result;
	}
}
