/*
 * Shows a non-cancelable dialog with two masked text fields, for a password and its confirmation.
 * Both fields can be prefilled through the factory method get. When one of the two buttons is
 * pressed, the entered text is passed to a listener set with setOnClickListener, and then the
 * dialog closes. The listener lives only in a field and is cleared on detach. It must therefore be
 * set again after the fragment is recreated, or the buttons will only dismiss the dialog. The
 * dialog does not compare the two strings; that is left to the listener.
 */
package com.caldavo.system.CALDAVOLocationService.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;

/**
 * パスワード変更ダイアログ
 */
public class DlgModifyPassword extends DialogFragment {


	/**
	 * パスワード変更ダイアログインターフェース<br>
	 */
    public interface OnClickListener {
    	/**
    	 * 登録ボタン時処理
    	 * @param pass1 パスワード文字列
    	 * @param pass2 確認用パスワード文字列
    	 */
        public void onRegistClick(String pass1, String pass2);
        /**
         * キャンセルボタン時処理
         */
        public void onCancelClick();
    }

    /**
     * インスタンス取得
     * @param pass1 パスワード文字列
     * @param pass2 確認用パスワード文字列
     */
    public static DlgModifyPassword get(String pass1, String pass2) {
    	// The initial values go into the arguments Bundle rather than fields, so the framework
    	// hands them back in onCreateDialog even after the fragment is recreated.
    	DlgModifyPassword newThis = new DlgModifyPassword();
        Bundle bundle = new Bundle();
        bundle.putString("password", pass1);
        bundle.putString("confirm_password", pass2);
        newThis.setArguments(bundle);
        return newThis;
    }

    /**
     * ダイアログ初期化処理
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The keys must match those written in get. A fragment created without get has no
    	// arguments, and this line would then fail.
    	String pass1 = getArguments().getString("password");
    	String pass2 = getArguments().getString("confirm_password");

        // ////// ＜説明＞レイアウト作成
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params
            = new LinearLayout.LayoutParams(
                		LinearLayout.LayoutParams.MATCH_PARENT,
                		LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 10, 20, 10);

        // ////// ＜説明＞パスワード１入力エリア
        TextView txtPass1 = new TextView(getActivity());
        txtPass1.setLayoutParams(
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));
        txtPass1.setText(getString(R.string.ModifyPasswordPass1));
        txtPass1.setTextAppearance(getActivity(),
                            	   android.R.style.TextAppearance_Medium);
        txtPass1.setTextColor(Color.WHITE);
        layout.addView(txtPass1);

        // Declared final so the positive-button listener can read the field's current text when
        // the button is pressed.
        final EditText mPass1 = new EditText(getActivity());
        mPass1.setLayoutParams(
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));
        mPass1.setHint(getString(R.string.ModifyPasswordPass1));
        mPass1.setText(pass1);
        // Combining the text class with the password variation masks the typed characters.
        mPass1.setInputType(InputType.TYPE_CLASS_TEXT
        					 | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPass1.setTextAppearance(getActivity(),
        		                 android.R.style.TextAppearance_Medium);
        layout.addView(mPass1);

        // ////// ＜説明＞パスワード２入力エリア
        TextView txtPass2 = new TextView(getActivity());
        txtPass2.setLayoutParams(
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));
        txtPass2.setText(getString(R.string.ModifyPasswordPass2));
        txtPass2.setTextAppearance(getActivity(),
                            	   android.R.style.TextAppearance_Medium);
        txtPass2.setTextColor(Color.WHITE);
        layout.addView(txtPass2);

        final EditText mPass2 = new EditText(getActivity());
        mPass2.setLayoutParams(
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.MATCH_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));
        mPass2.setHint(getString(R.string.ModifyPasswordPass2));
        mPass2.setText(pass2);
        mPass2.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPass2.setTextAppearance(getActivity(),
        		                 android.R.style.TextAppearance_Medium);
        layout.addView(mPass2);

        // ////// ＜説明＞ダイアログの生成
        final AlertDialog.Builder builder
        	= new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ModifyPassword));
        builder.setView(layout);

        //////// ＜説明＞「登録」ボタン押下時処理
        builder.setPositiveButton(getString(R.string.ModifyPasswordButtonRegist),
    						      new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            	// ////// ＜説明＞入力されたパスワードを返す
    	            	String aPass1 = mPass1.getText().toString();
    	            	String aPass2 = mPass2.getText().toString();
    	            	// The check is needed because no listener may have been set, or it may
    	            	// have been cleared in onDetach.
    	            	if(mCallback != null){
    	            		// 戻り先への登録ボタン時の処理
    	            		mCallback.onRegistClick(aPass1, aPass2);
    	            	}
    	            	// The dialog is dismissed whether or not a listener received the values.
    	            	dialog.dismiss();
    	            }
    	       });

        //////// ＜説明＞「キャンセル」ボタン押下時処理
        builder.setNegativeButton(getString(R.string.ModifyPasswordButtonCancel),
    				      new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which){
    								if(mCallback != null){
    								// 戻り先へのキャンセルボタン時の処理
    								mCallback.onCancelClick();
    								}
    								// Cancel discards the entered text; the listener is only told
    								// that cancel was pressed.
    								dialog.dismiss();
    							}
    					  });
        // With this off, the back key and outside touches don't close the dialog, so the listener
        // always hears of a button press unless the fragment is torn down.
        setCancelable(false);
        return builder.create();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from calling back into a listener that
        // may belong to a destroyed activity.
        mCallback = null;

    }

    /**
     * ボタン押下時のリスナー登録<br>
     * @param listener
     */
    public void setOnClickListener(OnClickListener listener) {
        // Must be called after get and before a button is pressed for the result to reach the
        // caller. It may be null.
        mCallback = listener;
    }

    /**
     * Not saved with the fragment's state, so it is null after recreation until setOnClickListener
     * is called again.
     */
    private OnClickListener mCallback;

}
