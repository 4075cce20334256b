/*
 * Shows a non-cancelable OK/Cancel question for a fixed message number on the given activity,
 * which is taken as the OnNotificationClickListener on first use. OK reports the number and id to
 * the listener and then cancels the group summary notification for that id; Cancel only reports
 * them. The id and number are read from fields at click time, so a later Show on the same object
 * changes what an unanswered dialog reports.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.NotificationUtils;
import com.caldavo.system.CALDAVOLocationService.common.OnNotificationClickListener;

public class DlgReceiveMessage {

	/** ID */
	private int mId = 0;

	/** タイトル */
	private String mTitle = "";

	/** メッセージ */
	private String mMessage = "";

	/** メッセージNo */
	private String mMessageNo = "";

	/** イベントリスナークラス */
	private OnNotificationClickListener mListener = null;

	/** ログ出力用タグ */
	private final static String TAG = DlgReceiveMessage.class.getSimpleName();

	/**
	 * 新着メッセージのお知らせ ダイアログ 表示
	 * @param activity
	 * @param id
	 * @throws Exception
	 */
	public void Show(FragmentActivity activity, int id) throws Exception {

		try {

			// Kept from the first call. An activity that does not implement the listener makes the
			// cast throw, and the exception reaches the caller.
			if (mListener == null) {
				mListener = (OnNotificationClickListener) activity;
			}

			this.mId = id;
			this.mMessageNo = "PD00A07003Q";
			this.mTitle = activity.getString(R.string.MsgTitleConfirmation) + "[" + mMessageNo + "]";
			// Looked up with empty extra text and no replacement strings.
			this.mMessage = Msg.GetMessage(activity.getApplicationContext(), this.mMessageNo, "", null);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(this.mTitle);
            builder.setIcon(activity.getResources().getDrawable(R.drawable.ic_dialog_question));
			builder.setMessage(this.mMessage);

			builder.setPositiveButton(activity.getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// アクティビティの通知タップ イベントを呼び出す
					mListener.onNotificationOkClick(mMessageNo, mId);

					// サマリ通知を消去する。
					NotificationUtils.cancelGroupSummary(mId);

					// Dismissed only after the listener and the summary cancel have run.
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(activity.getString(R.string.MsgButtonCancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// アクティビティの通知キャンセル イベントを呼び出す
					mListener.onNotificationCancelClick(mMessageNo, mId);

					dialog.dismiss();
				}
			});

			// ダイアログ インスタンスを生成
			AlertDialog alertDialog = builder.create();

			// ダイアログ表示
			alertDialog.show();


		} catch (Exception e) {
			throw e;
		}
	}
}
