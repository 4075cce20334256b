/*
 * Shows a non-cancellable dialog with a comment text box and OK/Cancel buttons, and reports the
 * user's choice to a registered OnClickListener along with a status number. The caller sets the
 * status number, the title and the listener before the dialog is built, and onCreateDialog reads
 * them. The listener is dropped in onDetach, so a dialog that outlives its listener just closes
 * when either button is pressed.
 */
package com.caldavo.system.CALDAVOLocationService.schedule.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 訪問メモ入力ダイアログクラス
 *
 */
public class DlgInputResultComment extends DialogFragment {
	private static final String TAG = DlgInputResultComment.class.getSimpleName();
	/**
	 * Null until setOnClickListener is called and reset to null in onDetach, which is why both
	 * button handlers check it before use.
	 */
	private OnClickListener mCallback;

	// ボタンNO
	private String mResultStatusNo = "";
	// タイトル名
	private String mTitle = "";

	/**
	 * ボタンNOを設定
	 * 
	 * @param strNo
	 */
	public void setmResultStatusNo(String strNo)
	{
		mResultStatusNo = strNo;
	}
	/**
	 * タイトル名を設定
	 * 
	 * @param strTitle
	 */
	public void setmTitle(String strTitle)
	{
		mTitle = strTitle;
	}


	/**
	 * ダイアログを生成
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			// ビルダーでダイアログを作成する
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// レイアウトのインフレータ
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.dlg_input_result_status_comment, null);

			// With a null or empty title, setTitle is skipped and the dialog has no title.
			if(mTitle != null && mTitle.equals("") == false)
			{
				builder.setTitle(mTitle);
			}
			// ダイアログの外側をクリック時に、ダイアログを消えないようにする
			builder.setCancelable(false);
			// 「OK」ボタンを設定
			builder.setPositiveButton(getString(R.string.MsgButtonOk),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					    	if (mCallback != null) {
					    		// テキストボックスのコメントを取得する
					    		EditText editText = (EditText)dialogView.findViewById(R.id.editText_Comment);
					    		// The status number is passed back unchanged, together with the
					    		// text box contents read at the moment OK is pressed.
					    		mCallback.onOkClick(mResultStatusNo, editText.getText().toString());
					    	}
					    	return;
						}
					});
			// 「キャンセル」ボタンを設定
			builder.setNegativeButton(getString(R.string.MsgButtonCancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					    	if (mCallback != null) {
					    		mCallback.onCancelClick(mResultStatusNo);
					    	}
					    	return;
						}
					});
			// ダイアログの外側をクリック時に、ダイアログを消えないようにする
			setCancelable(false);
			builder.setView(dialogView);
			// ダイアログを生成
			return builder.create();
		} catch (Exception e) {
			// On failure the error is logged and a plain default dialog is returned instead.
			LOG.ErrorLog(TAG, "ダイアログの作成", e);
			return super.onCreateDialog(savedInstanceState);
		}

	}

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After this, a dialog that is recreated with its host has no listener until
        // setOnClickListener is called again, and its buttons only close it.
        mCallback = null;
    }

	/* リスナーを設定 */
	public void setOnClickListener(OnClickListener listener) {
		this.mCallback = listener;
	}

	public interface OnClickListener {
		/**
		 * resultStatusNo is the value given to setmResultStatusNo, or "" if that was never called.
		 */
		public void onOkClick(String resultStatusNo, String comment);
		public void onCancelClick(String resultStatusNo);
	}
}
