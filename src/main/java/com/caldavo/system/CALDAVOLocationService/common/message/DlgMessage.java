/*
 * Shows an alert directly on a FragmentActivity, without a fragment. On its first call, show()
 * takes the activity as the OnDialogClickListener; it then looks up the message text and builds
 * and shows a non-cancelable AlertDialog whose title, icon and buttons depend on the number's last
 * character. The number and text are kept in fields that the button handlers read when clicked. A
 * second show() on the same object before an earlier dialog is answered therefore makes that
 * earlier dialog report the newer number. Exceptions reach the caller.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.caldavo.system.CALDAVOLocationService.R;

import org.apache.commons.lang3.StringUtils;

public class DlgMessage  {

    private String mMessage = "";
    private String mMessageNo = "";

    /**
     * Set from the first activity passed to show() and kept afterwards, even when later calls pass
     * a different activity.
     */
    private OnDialogClickListener mListener = null;

    private final static String MESSAGE_CLASS_QUESTION = "Q";
    private final static String MESSAGE_CLASS_INFOMATION = "I";
    private final static String MESSAGE_CLASS_WARNING = "W";
    private final static String MESSAGE_CLASS_ERROR = "E";
    private final static String MESSAGE_CLASS_FATAL = "F";

    private final static String TAG = DlgMessage.class.getSimpleName();

    public void show(FragmentActivity fActivity, String MessageNo, String addMessage, String... replaceString) throws Exception {

        try {
            // An activity that does not implement OnDialogClickListener makes this cast throw
            // ClassCastException, which is passed on to the caller.
            if (mListener == null) {
                mListener = (OnDialogClickListener) fActivity;
            }

            // Returns without showing a dialog, but the listener has already been set.
            if (StringUtils.isEmpty(MessageNo)) return;

            this.mMessageNo = MessageNo;
            // Looked up with the application context; the activity itself supplies the strings,
            // the icons and the builder.
            this.mMessage = Msg.GetMessage(fActivity.getApplicationContext(), mMessageNo, addMessage, replaceString);

            AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
            builder.setCancelable(false);
            builder.setMessage(mMessage);

            // For example, "A01I" gives "I", an information dialog with one OK button. Any letter
            // outside Q, I, W, E and F gives a message with no title, icon or buttons.
            String messageClass = mMessageNo.substring(mMessageNo.length() -1);

            if (messageClass.equals(MESSAGE_CLASS_QUESTION)) {

                // 質問
                builder.setTitle(fActivity.getString(R.string.MsgTitleConfirmation) + "[" + mMessageNo + "]");
                builder.setIcon(fActivity.getResources().getDrawable(R.drawable.ic_dialog_question));

                builder.setPositiveButton(fActivity.getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the field, not a copy, so it reports whatever number the latest
                        // show() stored.
                        mListener.onOKClick(mMessageNo);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(fActivity.getString(R.string.MsgButtonCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCancelClick(mMessageNo);
                        dialog.dismiss();
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_INFOMATION)) {

                // 情報
                builder.setTitle(fActivity.getString(R.string.MsgTitleInformation) + "[" + mMessageNo + "]");
                builder.setIcon(fActivity.getResources().getDrawable(R.drawable.ic_dialog_info));

                builder.setPositiveButton(fActivity.getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onOKClick(mMessageNo);
                        dialog.dismiss();
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_WARNING)) {

                builder.setTitle(fActivity.getString(R.string.MsgTitleWarning) + "[" + mMessageNo + "]");
                builder.setIcon(fActivity.getResources().getDrawable(R.drawable.ic_dialog_alert));

                builder.setPositiveButton(fActivity.getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onOKClick(mMessageNo);
                        dialog.dismiss();
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_ERROR)) {

                builder.setTitle(fActivity.getString(R.string.MsgTitleError) + "[" + mMessageNo + "]");
                builder.setIcon(fActivity.getResources().getDrawable(R.drawable.ic_dialog_error));

                builder.setPositiveButton(fActivity.getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onOKClick(mMessageNo);
                        dialog.dismiss();
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_FATAL)) {

                // Fatal messages get restart and report buttons, which call onRebootClick and
                // onSendReportClick.
                builder.setTitle(fActivity.getString(R.string.MsgTitleFatalError) + "[" + mMessageNo + "]");
                builder.setIcon(fActivity.getResources().getDrawable(R.drawable.ic_dialog_fatal));

                builder.setPositiveButton(fActivity.getString(R.string.MsgButtonReStart), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onRebootClick(mMessageNo);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(fActivity.getString(R.string.MsgButtonReportSent), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onSendReportClick(mMessageNo);
                        dialog.dismiss();
                    }
                });
            }

            // ダイアログ インスタンスを生成
            AlertDialog alertDialog = builder.create();

            // ダイアログ表示
            alertDialog.show();

        } catch (Exception e) {
            // Rethrown unchanged and nothing is logged here, so callers receive the original
            // exception.
            throw e;
        }
    }
}
