/*
 * Builds a non-cancelable alert DialogFragment from a message number. showAlertDialog looks up the
 * text, stores the number and text in the arguments, and saves the FragmentManager and the new
 * instance in static fields; show() then displays the dialog through that saved manager. When the
 * fragment is attached, the host activity is cast to OnDialogClickListener and becomes the click
 * target. onCreateDialog chooses the title, icon and buttons from the last character of the
 * number, routes each button to a listener method, and enlarges the buttons once the dialog is
 * shown. showAlertDialog, onAttach and onCreateDialog log exceptions and do not rethrow them.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Button;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import org.apache.commons.lang3.StringUtils;

public class ComMessage extends DialogFragment {

    private final static String MESSAGE_NO = "MESSAGE_NO";
    private final static String MESSAGE = "MESSAGE";

    /**
     * These are static and hold the values set by the latest showAlertDialog call.
     */
    private static FragmentManager FManager;
    private static ComMessage instance;
    /**
     * Rebuilt on every onCreateDialog call. Because the field has the same name as the class, a
     * bare AlertDialog in an expression such as AlertDialog.setMessage means this builder. In a
     * type position, such as new AlertDialog.Builder, a declaration or a cast, it still means
     * android.app.AlertDialog.
     */
    private AlertDialog.Builder AlertDialog;

    /**
     * Assigned only in onAttach and only while null, so the first activity this instance attaches
     * to stays the target of every button click.
     */
    private OnDialogClickListener DialogClickListener = null;

    private final static String MESSAGE_CLASS_QUESTION = "Q";
    private final static String MESSAGE_CLASS_INFOMATION = "I";
    private final static String MESSAGE_CLASS_WARNING = "W";
    private final static String MESSAGE_CLASS_ERROR = "E";
    private final static String MESSAGE_CLASS_FATAL = "F";

    private final static String TAG = ComMessage.class.getSimpleName();

    /**
     * Returns the instance without showing it; the caller then calls show(), which uses the
     * FragmentManager stored here. An empty or null MessageNo returns null. If the lookup throws,
     * the exception is logged and the instance is still returned, without arguments.
     */
    public static final ComMessage showAlertDialog(Context mContext, FragmentManager fm, String MessageNo, String addMessage, String... replaceString) {

        Bundle bundle = new Bundle();
        // This is assigned before the empty check, so even a call that returns null replaces the
        // stored instance.
        instance = new ComMessage();

        try {
            // Stored before the empty check, so even a call that returns null changes the manager
            // that a later show() on any instance uses.
            FManager = fm;
            if (StringUtils.isEmpty(MessageNo)) return null;

            String message = Msg.GetMessage(mContext, MessageNo, addMessage, replaceString);

            bundle.putString(MESSAGE_NO, MessageNo);
            bundle.putString(MESSAGE, message);
            instance.setArguments(bundle);
            // With cancel disabled, the back key and touches outside the dialog don't close it; it
            // closes only through its buttons.
            instance.setCancelable(false);

            LOG.ProcessLog(TAG, "ボタンつきダイアログ表示", MessageNo, message);

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "showAlertDialog", e);
        }
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {

        try {
            super.onAttach(activity);

            // コーリングアクティビティ取得
            if (DialogClickListener == null) {
                // If the activity does not implement OnDialogClickListener, this cast throws
                // ClassCastException, which is logged, and the listener stays null.
                DialogClickListener = (OnDialogClickListener)activity;
            }

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "onAttach", e);
        }
    }

    public final void show() {
        // Shows through the static manager, so it must follow a showAlertDialog call. An older
        // instance shown after a newer call uses the newer call's manager.
        show(FManager, ComMessage.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog builder = null;

        try {
            // ダイアログ作成
            AlertDialog = new AlertDialog.Builder(getActivity());

            final String messageNo  = getArguments().getString(MESSAGE_NO);
            String message          = getArguments().getString(MESSAGE);

            if ((StringUtils.isNotEmpty(messageNo))) {
                AlertDialog.setMessage(message);
            }

            // The last character selects the message class; for example "A01W" gives "W", a
            // warning with one OK button. An empty number makes substring(-1) throw and a null
            // number throws NullPointerException; both are logged and the method returns null.
            String messageClass = messageNo.substring(messageNo.length() -1);

            // A last character other than Q, I, W, E or F leaves the dialog with its message but
            // no title, icon or buttons.
            if (messageClass.equals(MESSAGE_CLASS_QUESTION)) {

                // 質問
                AlertDialog.setTitle(getString(R.string.MsgTitleConfirmation) + "[" + messageNo + "]");
                AlertDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_question));

                AlertDialog.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogClickListener.onOKClick(messageNo);
                    }
                });

                AlertDialog.setNegativeButton(getString(R.string.MsgButtonCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogClickListener.onCancelClick(messageNo);
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_INFOMATION)) {

                // 情報
                AlertDialog.setTitle(getString(R.string.MsgTitleInformation) + "[" + messageNo + "]");
                AlertDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_info));

                AlertDialog.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogClickListener.onOKClick(messageNo);
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_WARNING)) {

                AlertDialog.setTitle(getString(R.string.MsgTitleWarning) + "[" + messageNo + "]");
                AlertDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_alert));

                AlertDialog.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogClickListener.onOKClick(messageNo);
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_ERROR)) {

                AlertDialog.setTitle(getString(R.string.MsgTitleError) + "[" + messageNo + "]");
                AlertDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_error));

                AlertDialog.setPositiveButton(getString(R.string.MsgButtonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogClickListener.onOKClick(messageNo);
                    }
                });

            } else if (messageClass.equals(MESSAGE_CLASS_FATAL)) {

                AlertDialog.setTitle(getString(R.string.MsgTitleFatalError) + "[" + messageNo + "]");
                AlertDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_fatal));

                // The fatal class replaces OK and Cancel with a restart button, sent to
                // onRebootClick, and a report button, sent to onSendReportClick.
                AlertDialog.setPositiveButton(getString(R.string.MsgButtonReStart), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogClickListener.onRebootClick(messageNo);
                    }
                });

                AlertDialog.setNegativeButton(getString(R.string.MsgButtonReportSent), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogClickListener.onSendReportClick(messageNo);
                    }
                });
            }

            builder = AlertDialog.create();
            // Buttons exist only once the dialog is shown, so their text size is set in this show
            // listener.
            builder.setOnShowListener(new DialogInterface.OnShowListener() {

                private Button button;

                @Override
                public void onShow(DialogInterface dialog) {

                    AlertDialog alertDialog = (AlertDialog) dialog;
                    button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // getButton returns null for a button that was not configured. No neutral
                    // button is set in this class, so that lookup yields null and its check skips
                    // it.
                    if (button != null) {
                        // getDimension already converts the resource to pixels, so the size is
                        // applied with COMPLEX_UNIT_PX to avoid scaling it a second time.
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_font_size));
                    }
                    button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (button != null) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_font_size));
                    }
                    button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (button != null) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_font_size));
                    }
                }
            });

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ダイアログの作成", e);
        }

        return builder;
    }
}
