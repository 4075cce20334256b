/*
 * Shows a non-cancelable dialog where the user types an image title, optionally pre-filled, and
 * hands the result back to the host activity. showInputImageTitleDialog creates a new instance,
 * stores the initial title in its arguments and adds it through the given FragmentManager.
 * onCreateDialog later reads that argument, inflates the layout and wires the OK and cancel
 * buttons. The listener comes from onAttach, so the host activity must implement
 * OnInputImageTitleDialogClickListener or the cast there throws ClassCastException.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;

//**********************************************************************
//機能：画像タイトル入力ダイアログ
//**********************************************************************
public class DlgInputImageTitle extends DialogFragment {

    private AlertDialog.Builder AlertDialog = null;
    /**
     * Set from the host activity in onAttach and called by both button handlers.
     */
    private OnInputImageTitleDialogClickListener DialogClickListener = null;

    private String InputImageTitle = null;
    private View DialogView = null;

    /**
     * Bundle key that showInputImageTitleDialog writes and onCreateDialog reads for the initial
     * title.
     */
    private final static String ATTACH_IMAGE_TITLE = "ATTACH_IMAGE_TITLE";

    //***********************************
    //  DialogFragment
    //***********************************

    //----------------------------------------------------------------------
    //機能：ライフサイクル　onAttachメソッド
    //補足：
    //----------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the first attach assigns the listener; a later attach keeps the earlier one.
        if (DialogClickListener == null) {
            DialogClickListener = (OnInputImageTitleDialogClickListener) activity;
        }
    }

    //----------------------------------------------------------------------
    //機能：ＤＬＧ生成
    //補足：
    //----------------------------------------------------------------------
    public final boolean showInputImageTitleDialog(Context context, FragmentManager fm, String dsp_title) throws Exception {
    	// Builds and shows a fresh instance rather than this one, so any instance can open the
    	// dialog. Returns true once the add is committed and rethrows any failure.
    	try{
    		//DLG生成
    		DlgInputImageTitle dlg = new DlgInputImageTitle();
    		//パラメータ渡し
            Bundle args = new Bundle();
            // Passing the title as an argument lets the framework restore it when the fragment is
            // recreated, where a plain field would be lost.
            args.putString(ATTACH_IMAGE_TITLE, dsp_title);
            dlg.setArguments(args);
            //ＤＬＧ表示以外を選択できないようにする
            dlg.setCancelable(false);
            //表示
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dlg, null);
            // Allows the commit even after the activity's state was saved, instead of throwing
            // IllegalStateException. In that case the added dialog may be lost on restore.
            ft.commitAllowingStateLoss();

        } catch (Exception e) {
            throw e;
        }
    	return true;
    }

    //*********************************
    //  public
    //*********************************

    @Override
    //----------------------------------------------------------------------
    //機能：ＤＬＧ生成
    //補足：
    //----------------------------------------------------------------------
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try{
            AlertDialog = new AlertDialog.Builder(getActivity());

            // setArgumentsで渡した値を取得する
            InputImageTitle = getArguments().getString(ATTACH_IMAGE_TITLE);

            // xmlファイルをviewに変換する
            DialogView = getActivity().getLayoutInflater().inflate( R.layout.dlg_input_image_title,null );

            //ダイアログを構築
            AlertDialog.setTitle("画像タイトル");

            // A null or empty title leaves the field as the layout defines it.
            if (InputImageTitle != null && InputImageTitle.length() > 0){

                EditText image_title = (EditText) DialogView.findViewById(R.id.ExtImageTitle);
                image_title.setText(InputImageTitle);
            }

            AlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    EditText image_title = (EditText) DialogView.findViewById(R.id.ExtImageTitle);

                    if (image_title.getText().toString() != null) {
                        // The listener gets the typed text after it passes through
                        // ComOther.convHanToZen with false as its second argument.
                        DialogClickListener.onInputImageTitleOKClick(ComOther.convHanToZen(image_title.getText().toString(),false));
                    }
                    else
                    {
                        DialogClickListener.onInputImageTitleOKClick(image_title.getText().toString());
                    }
                }
            });

            // Cancel only notifies the listener; the dialog then closes as AlertDialog buttons do.
            AlertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //ボタン選択時の処理
                    DialogClickListener.onInputImageTitleCancelClick();
                }
            });

            //Viewを加える
            AlertDialog.setView(DialogView);

            //DLGを生成
            return AlertDialog.create();
        } catch (Exception e) {
        }catch (Throwable th){
            throw th;
        }

        // Reached only when an Exception was caught above (a plain dialog then); any other Throwable is rethrown.
        return super.onCreateDialog(savedInstanceState);
    }

    //***********************************
    //  Interfaces
    //***********************************
    public interface OnInputImageTitleDialogClickListener {
        public void onInputImageTitleOKClick(String image_title);
        public void onInputImageTitleCancelClick();
    }
}
