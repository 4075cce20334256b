/*
 * Shows a non-cancelable comment-entry dialog for one status number and reports the result to the
 * host activity. showDialog builds a fresh instance, stores the status number and title in its
 * arguments, and shows it, so the instance it is called on is not itself displayed. onCreateDialog
 * reads those arguments back, inflates the comment layout, and wires the OK and Cancel buttons.
 * Both buttons call the listener captured in onAttach, so the hosting activity must implement
 * OnStatusCommentClickListener.
 */
package com.caldavo.system.CALDAVOLocationService.common.actionbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

public class DlgInputStatusComment extends DialogFragment{
	// ログ用TAG名
	private static final String TAG = DlgInputStatusComment.class.getSimpleName();

	/** ボタン ： OK */
    private static final String BUTTON_OK = "OK";
    /** ボタン ： キャンセル */
    private static final String BUTTON_CANCEL = "キャンセル";

    /**
     * ステータス№を入れるための引数キー
     */
    private static final String DIALOG_ID = "DIALOG_ID";

    /**
     * ダイアログのタイトル入れるための引数キー
     */
    private static final String DIALOG_TITLE = "TITLE";

    /** ダイアログビルダー */
    private AlertDialog.Builder AlertDialog;

    /**  ステータス№保持 */
    private String ResultStatusNo = "";

    /** ダイアログのタイトル文字列 */
    private String DialogTitle = "";

    /** ダイアログの画面View */
    private View DialogView = null;

    /** リスナー */
    private OnStatusCommentClickListener Listener = null;

    // アクティビティ側で実装するボタンクリック時に通知するインターフェイス
    public interface OnStatusCommentClickListener{
    	/**
         * 「OK」ボタン押下時
         * @param statusNo ステータス№
         * @param comment ステータスコメント
         */
        void onStatusCommentOkClick(String statusNo, String comment);

        /**
         * 「キャンセル」ボタン押下時
         * @param statusNo ステータス№
         */
        void onStatusCommentCancelClick(String statusNo);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Listener == null) {
        	// The cast throws ClassCastException if the activity does not implement the interface;
        	// a listener already set is kept.
        	Listener = (OnStatusCommentClickListener) activity;
        }
    }

	/**
     * ダイアログの表示
     * @param ctx コンテキスト
     * @param fm 呼び出しフラグメントマネージャー
     * @param statusNo ステータス№
     * @param title ダイアログタイトル
     * @return 処理結果
     * @throws Exception
     */
    public final boolean showDialog(Context ctx, FragmentManager fm, String statusNo, String title) throws Exception{
        try {
        	// 処理開始ログ
        	LOG.FunctionLog(TAG, "ステータスコメント入力ダイアログ表示", "", "start");

        	// 初期化
        	DlgInputStatusComment dlg = new DlgInputStatusComment();

        	// 引数設定
            Bundle args = new Bundle();
            // These keys are the ones onCreateDialog reads, so the status number and title reach
            // the new instance only through its arguments.
            args.putString(DIALOG_ID, statusNo);
            args.putString(DIALOG_TITLE, title);
            // Arguments must be set before show so onCreateDialog can read them.
            dlg.setArguments(args);

            // キャンセル処理を無効にする
            dlg.setCancelable(false);

            // 画面表示
            dlg.show(fm, DlgInputStatusComment.class.getSimpleName());

            // 処理終了ログ
            LOG.FunctionLog(TAG, "ステータスコメント入力ダイアログ表示", "", "end");

            // True is returned only when show completes; any failure is logged and rethrown
            // instead of returning false.
            return true;
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ステータスコメント入力ダイアログ表示", e);
            throw e;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
        	// ダイアログ生成
            AlertDialog = new AlertDialog.Builder(getActivity());

            // 引数からステータス№を取得
            ResultStatusNo = getArguments().getString(DIALOG_ID);

            // 引数からダイアログタイトルを取得
            DialogTitle = getArguments().getString(DIALOG_TITLE);

            // Inflated with no parent; the layout must contain editText_Comment, which the OK
            // handler looks up.
            DialogView = getActivity().getLayoutInflater().inflate(R.layout.dlg_input_result_status_comment, null);

            // A null or empty title leaves the dialog without a title rather than showing a blank
            // one.
            if( DialogTitle != null &&
            		 !DialogTitle.equals("") ){
            	AlertDialog.setTitle(DialogTitle);
            }

            // 「OK」ボタンが押された時の処理を追加
            AlertDialog.setPositiveButton(BUTTON_OK, new DialogInterface.OnClickListener() {
            	// クリック時イベント
                public void onClick(DialogInterface dialog, int whichButton) {

                	// The comment is read when OK is clicked, so it reflects whatever the user
                	// typed, possibly an empty string.
                	EditText etxt = (EditText) DialogView.findViewById(R.id.editText_Comment);

                	// 「OK」ボタン押下時
                	Listener.onStatusCommentOkClick(ResultStatusNo, etxt.getText().toString());

                }
            });

            // 「キャンセル」ボタンが押された時の処理を追加
            AlertDialog.setNegativeButton(BUTTON_CANCEL, new DialogInterface.OnClickListener() {
            	// クリック時イベント
                public void onClick(DialogInterface dialog, int whichButton) {

                	// Cancel reports only the status number, with no comment text.
                	Listener.onStatusCommentCancelClick(ResultStatusNo);

                }
            });

            AlertDialog.setView(DialogView);

            // 作成したダイアログを返す
            return AlertDialog.create();
        } catch (Exception e) {
        	// ログ出力
            LOG.ErrorLog(TAG, "ダイアログの作成", e);
        }

        // Reached only when building the dialog fails; the superclass dialog has no buttons, so
        // neither listener callback can fire.
        return super.onCreateDialog(savedInstanceState);
    }
}
