/*
 * Shows a non-cancelable confirmation dialog that tells the user how many days remain before the
 * password expires, with the count written in fullwidth digits inside a message looked up by code.
 * The count is passed through the fragment arguments set in get, so it survives the fragment being
 * recreated. The click listener is a plain field that the host must set through
 * setOnClickListener, and onDetach clears it. Each button first tells the listener, if one is set,
 * and then dismisses the dialog.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.message.Msg;

/**
 * パスワード有効期限切れダイアログ
 */
public class DlgPasswordExpiredNotice extends DialogFragment {

    /**
     * パスワード有効期限切れダイアログクリックリスナー
     */
    public interface OnClickListener {
        /**
         * Invoked by the positive button, just before the dialog is dismissed.
         */
        void onModifyPasswordClick();

        void onOkClick();
    }

    /**
     * パスワード有効期限切れダイアログクリックリスナー
     */
    private OnClickListener mCallback;

    /**
     * インスタンス取得
     *
     * @param limitDays 期限切れまで残日数
     * @return ダイアログ
     */
    public static DlgPasswordExpiredNotice get(int limitDays) {
        DlgPasswordExpiredNotice dlg = new DlgPasswordExpiredNotice();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreateDialog.
        args.putInt("limitDays", limitDays);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int limitDays = getArguments().getInt("limitDays");
        String limitDaysFullSize = toFull(String.valueOf(limitDays));
        // The fullwidth count fills the message's placeholder, so for limitDays 3 the argument is
        // "３".
        String message = Msg.GetMessage(getActivity(), "PD00A01020Q", "", new String[]{limitDaysFullSize});
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.MsgTitleConfirmation) + "[PD00A01020Q]");
        builder.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_dialog_question));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.PasswordExpiredNoticeButtonModify), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCallback != null) {
                    mCallback.onModifyPasswordClick();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.PasswordExpiredNoticeButtonOk), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCallback != null) {
                    mCallback.onOkClick();
                }
                dialog.dismiss();
            }
        });
        // Making the fragment non-cancelable stops back presses and outside touches from closing
        // the dialog, so the user must pick one of the two buttons.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach keeps the buttons from calling into a host that is gone,
        // and a reattached host has to register again.
        mCallback = null;
    }

    /**
     * クリックリスナー設定
     *
     * @param callback パスワード有効期限切れダイアログクリックリスナー
     */
    public void setOnClickListener(OnClickListener callback) {
        mCallback = callback;
    }

    /**
     * 半角数字を全角数字に変換
     */
    private String toFull(String str) {
        char code;
        if(str != null) {
            StringBuilder sb = new StringBuilder(str);
            for (int i = 0; i < sb.length(); i++) {
                code = sb.charAt(i);
                if ('0' <= code && code <= '9') {
                    // 65248 is the distance between ASCII digits and their fullwidth Unicode
                    // forms, so '7' (U+0037) becomes '７' (U+FF17); other characters, such as a
                    // minus sign, are left unchanged.
                    sb.setCharAt(i, (char) (code + 65248));
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }
}
