/*
 * Shows a three-button question dialog that cannot be cancelled and reports the pressed button as
 * 1, 2 or 3 to one shared static listener. Register the listener with
 * setOnDlgSelectMessageListener before any button is pressed. Clicks read the field when they
 * happen, so a later registration also redirects clicks from dialogs that are already open.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.caldavo.system.CALDAVOLocationService.R;

public class DlgSelectMessage {
	
	/** ボタン選択通知リスナー */
	public interface OnDlgSelectMessageListener {
	    void OnDlgSelectMessage(int button);
	};
	/** ボタン選択通知リスナー */
	private static OnDlgSelectMessageListener mListener;
	
	/** ボタン1(POSITIVE) */
	public static final int BUTTON_POSITIVE = 1;
	/** ボタン2(NEUTRAL) */
	public static final int BUTTON_NEUTRAL = 2;
	/** ボタン3(NEGATIVE) */
	public static final int BUTTON_NEGATIVE = 3;
	
	/**
     * 選択メッセージダイアログを表示する。<br>
     * @param packageContext このダイアログのContext
     * @param title 選択メッセージタイトル
     * @param message 選択メッセージ
     * @param buttonText ボタン1～3のテキスト
     */
    public final static void Show(final Context packageContext, final String title, final String message, final String ... buttonText) {
    	// Texts after the third are ignored. With fewer than three, nothing is shown and the
    	// caller is not told.
    	if(buttonText.length < 3) {
    		// 引数にボタンテキストが足りない場合は表示させない。（例外は投げずに抑制のみ）
    		return;
    	}
    	
    	// ダイアログを生成する。
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(packageContext);
        alertDlgBuilder.setIcon(R.drawable.ic_dialog_question);
        alertDlgBuilder.setTitle(title);
        alertDlgBuilder.setMessage(message);
        
        // ボタンを設定
        alertDlgBuilder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// The which argument is ignored, because each handler reports its own fixed
            	// constant.
            	mListener.OnDlgSelectMessage(BUTTON_POSITIVE);
            }
        });
        alertDlgBuilder.setNeutralButton(buttonText[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mListener.OnDlgSelectMessage(BUTTON_NEUTRAL);
            }
        });
        alertDlgBuilder.setNegativeButton(buttonText[2], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
            	mListener.OnDlgSelectMessage(BUTTON_NEGATIVE);
			}
		});
        
        // The back key and touches outside the dialog do not close it, so only a button press ends
        // it.
        alertDlgBuilder.setCancelable(false);
        
        AlertDialog alertDialog = alertDlgBuilder.create();
        alertDialog.show();
    }
    

    /**
     * 選択ボタンリスナーをセットする。<br>
     * @param lister 選択ボタンリスナー
     */
    public static void setOnDlgSelectMessageListener(OnDlgSelectMessageListener lister) { 
        // Replaces any earlier listener, including for clicks on dialogs that are already showing.
        mListener = lister ;
    }

}
