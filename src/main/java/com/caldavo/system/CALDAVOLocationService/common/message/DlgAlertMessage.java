/*
 * A DialogFragment that shows a non-cancelable alert for a message number. get() stores the
 * number, extra text and replacement strings in the arguments. onCreateDialog looks up the text
 * from them each time it builds the dialog, picking the title, icon and buttons from the number's
 * last character. Clicks go to an optional callback set with setOnClickListener; the callback is
 * checked for null at click time and cleared on detach and destroy.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.caldavo.system.CALDAVOLocationService.R;

public class DlgAlertMessage extends DialogFragment {

    /**
     * Implemented by the caller and passed to setOnClickListener; onCancelClick is reached only
     * from question dialogs.
     */
    public interface OnClickListener {
        public void onOkClick(String messageNo);
        public void onCancelClick(String messageNo);
    }

    /**
     * Letters compared with the last character of the message number.
     */
    private class MessageType {
        private static final String QUESTION      = "Q";
        private static final String INFOMATION    = "I";
        private static final String WARNING       = "W";
        private static final String ERROR         = "E";
        private static final String FATAL         = "F";
    }

    /** インスタンス化 */
    public static DlgAlertMessage get(String messageNo, String addMessage, String... replaceString) {
        // The text is not looked up here. Keeping the raw inputs in the arguments lets
        // onCreateDialog rebuild the same message when the fragment is recreated.
        DlgAlertMessage instance = new DlgAlertMessage();

        Bundle bundle = new Bundle();
        bundle.putString("messageNo", messageNo);
        bundle.putString("addMessage", addMessage);
        bundle.putStringArray("replaceString", replaceString);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Not kept in the arguments, so a fragment recreated by the system starts with no callback.
     * Its buttons only dismiss the dialog until setOnClickListener is called again.
     */
    private OnClickListener mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String messageNo = getArguments().getString("messageNo");
        final String addMessage = getArguments().getString("addMessage");
        final String[] replaceStrings = getArguments().getStringArray("replaceString");

        final String message = Msg.GetMessage(getActivity(), messageNo, addMessage, replaceStrings);
        // No try block surrounds this, so a null or empty number makes this line throw out of
        // onCreateDialog. For example, "A01Q" gives "Q", a question with OK and Cancel.
        String messageType = messageNo.substring(messageNo.length() -1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (messageType.equals(MessageType.QUESTION)) {

            builder.setTitle(getString(R.string.MsgTitleConfirmation) + "[" + messageNo + "]");
            builder.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_question));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // クリックOK イベント処理実行
                    if (mCallback != null) {
                        mCallback.onOkClick(messageNo);
                    }

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getString(R.string.MsgButtonCancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // クリックキャンセル イベント処理実行
                    if (mCallback != null) {
                        mCallback.onCancelClick(messageNo);
                    }

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });

        } else if (messageType.equals(MessageType.INFOMATION)) {

            builder.setTitle(getString(R.string.MsgTitleInformation) + "[" + messageNo + "]");
            builder.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_info));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // クリックOK イベント処理実行
                    if (mCallback != null) {
                        mCallback.onOkClick(messageNo);
                    }

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });

        } else if (messageType.equals(MessageType.WARNING)) {

            builder.setTitle(getString(R.string.MsgTitleWarning) + "[" + messageNo + "]");
            builder.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_alert));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // クリックOK イベント処理実行
                    if (mCallback != null) {
                        mCallback.onOkClick(messageNo);
                    }

                    // ダイアログを閉じる
                    dialog.dismiss();
                }
            });

        } else if (messageType.equals(MessageType.ERROR)) {

            builder.setTitle(getString(R.string.MsgTitleError) + "[" + messageNo + "]");
            builder.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_error));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // クリックOK イベント処理実行
                    if (mCallback != null) {
                        mCallback.onOkClick(messageNo);
                    }

                    // ダイアログを閉じる
                    dialog.dismiss();

                }
            });

        } else if (messageType.equals(MessageType.FATAL)) {

        }

        // Set on the fragment, which passes it to the dialog it shows. For F or any unmatched
        // letter no branch set anything, so that dialog has no title, message or buttons.
        setCancelable(false);

        // ダイアログ インスタンスを生成
        return builder.create();
    }

    /***********************************************************
     * アクティビティがライフサイクルから切り離されるメソッド
     ***********************************************************/
    @Override
    public void onDetach() {
        // Cleared so the detached activity is no longer referenced; a new host must register its
        // listener again.
        super.onDetach();

        // リスナークリア
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // リスナークリア
        mCallback = null;
    }

    /**
     * The click handlers read this field when a button is clicked, so the listener can be set
     * before or after the dialog is shown.
     */
    public void setOnClickListener(OnClickListener listener) {
        mCallback = listener;
    }
}
