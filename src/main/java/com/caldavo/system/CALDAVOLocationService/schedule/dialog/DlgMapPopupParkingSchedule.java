/*
 * Shows a cancelable popup for one map location that has a single parking-edit button, and hands
 * the location's id, name and both coordinate pairs back to the calling fragment.
 * PopupMenuParkingPoint, called on any instance, packs the values into the arguments of a new
 * instance and shows it. onCreateDialog on that instance reads them into fields and builds the
 * AlertDialog, and onClick closes it and calls the listener with those fields. The listener
 * fragment and the FragmentManager sit in static fields shared by every instance, so setListener
 * works from any instance, but onDestroy of any instance clears the listener for all of them.
 */
package com.caldavo.system.CALDAVOLocationService.schedule.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

public class DlgMapPopupParkingSchedule extends DialogFragment implements View.OnClickListener
{

    // クラス名
    private static final String TAG = "DlgMapPopupParkingSchedule";

    /** 呼び出し元の画面ID**/
    private final String SCREEN_ID = "PLSA04017";

    /** 呼び出し元Fragment */
    private static Fragment parentFragment;

    /** FragmentManager */
    private static FragmentManager FManager;

    /** コンテキスト */
    private Context Context = null;

    /** ポップアップダイアログ */
    private Dialog PopupDialog = null;

    /** アラートダイアログ */
    private AlertDialog.Builder Builder = null;

    /** 地点ID */
    String LocationId = null;

    /** 地点名 */
    String LocationName = null;

    /** 緯度 */
    double LocationLatitude = 0.0;

    /** 経度 */
    double LocationLongitude = 0.0;

    /** PARKING緯度 */
    double ParkingLatitude = 0.0;

    /** PARKING経度 */
    double ParkingLongitude = 0.0;

    /**
     * デフォルトコンストラクタ
     */
    public DlgMapPopupParkingSchedule()
    {
        super();
    }

    /**
     * Activityへのアタッチ
     *
     * @param activity Activity
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * 破棄時に呼び出し元Fragmentの参照を解放する
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The field is static, so this clears the listener for every instance; a popup shown later
        // needs setListener again before its button can reach a fragment.
        parentFragment = null;
    }

    /**
     * リスナを設定する
     *
     * @param fragment 呼び出し元Fragment
     */
    public void setListener(Fragment fragment)
    {
        // Stored statically so the separate instance created in PopupMenuParkingPoint sees it too.
        parentFragment = fragment;
    }

    /**
     * 駐車場情報ポップアップメニューアイテムのイベントを通知するリスナ
     */
    public interface OnDlgMapPopupParkingItemClickListener
    {
        /**
         * Receives the six values passed to PopupMenuParkingPoint, in the same order, after their
         * round trip through the fragment arguments.
         */
        public void onDlgMapPopupParkingItemEditParkingPoint(String locationId,String locationName ,double latitude,double longitude,double parkingLatitude,double parkingLongitude);
    }

    /**
     * 駐車場情報ポップアップメニューを表示
     *
     * @param fm FragmentManager
     */
    public final void PopupMenuParkingPoint(String locationId,String locationName ,double latitude,double longitude ,double parkingLatitude,double parkingLongitude,Context context ,FragmentManager fm) throws Exception
    {
        try
        {
            LOG.FunctionLog(TAG, "\u99d0\u8eca\u4f4d\u7f6e\u30dd\u30c3\u30d7\uff35\uff30\u30e1\u30cb\u30e5\u30fc\u306e\u8868\u793a", "", "start");

            // フラグメントマネージャ取得
            FManager = fm;
            // The context is kept only on the instance this method runs on; the dialog that is
            // shown uses getActivity() instead.
            Context = context;

            // A new instance is shown instead of this one, so every value must travel in the
            // arguments Bundle, which the framework also restores if the fragment is recreated.
            DlgMapPopupParkingSchedule dialog = new DlgMapPopupParkingSchedule();
            // Keys written here must match the ones read in onCreateDialog; a double read under a
            // missing key comes back as 0.0.
            Bundle args = new Bundle();

            // 地点IDを格納
            args.putString("LocationId", locationId);

            // 地点名を格納
            args.putString("LocationName", locationName);

            // 緯度を格納
            args.putDouble("Latitude", latitude);

            // 経度を格納
            args.putDouble("Longitude", longitude);

            // PARKING緯度を格納
            args.putDouble("ParkingLatitude", parkingLatitude);

            // PARKING経度を格納
            args.putDouble("ParkingLongitude", parkingLongitude);

            // パラメータを設定
            dialog.setArguments(args);

            // ポップアップダイアログをキャンセル可能にする
            dialog.setCancelable(true);

            // ポップアップダイアログを表示
            dialog.show(FManager, TAG);

            LOG.FunctionLog(TAG, "\u99d0\u8eca\u4f4d\u7f6e\u30dd\u30c3\u30d7\uff35\uff30\u30e1\u30cb\u30e5\u30fc\u306e\u8868\u793a", "", "end");
        }
        catch (Exception ex)
        {
            LOG.ErrorLog(TAG, "\u99d0\u8eca\u4f4d\u7f6e\u30dd\u30c3\u30d7\uff35\uff30\u30e1\u30cb\u30e5\u30fc\u306e\u8868\u793a", ex);
            // Logged and rethrown, so the caller still learns why the popup did not open.
            throw ex;
        }
    }

    /**
     * ポップアップダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        try{
            // AlertDialogを生成
            Builder = new AlertDialog.Builder(getActivity());

            // 地点IDを取得
            LocationId = getArguments().getString("LocationId");

            // 地点名を取得
            LocationName = getArguments().getString("LocationName");

            // 緯度を取得
            LocationLatitude = getArguments().getDouble("Latitude");

            // 経度を取得
            LocationLongitude = getArguments().getDouble("Longitude");

            // PARKING緯度を取得
            ParkingLatitude = getArguments().getDouble("ParkingLatitude");

            // PARKING経度を取得
            ParkingLongitude = getArguments().getDouble("ParkingLongitude");

            // レイアウトXMLをインフレートする
            LayoutInflater inf = getActivity().getLayoutInflater();
            // Inflated without a parent and handed to the builder as the whole body of the alert.
            View layout = inf.inflate(R.layout.dlg_map_popup_parking, null);

            // XMLをセットする
            Builder.setView(layout);

            // タイトルの設定
            Builder.setTitle(LocationName);

            Button btnEditParkingPoint = (Button) layout.findViewById(R.id.item_edit_parking_point);
            // Made visible in code whatever visibility the layout gives it, and wired to this
            // fragment's onClick.
            btnEditParkingPoint.setVisibility(View.VISIBLE);
            btnEditParkingPoint.setOnClickListener(this);

            // A null listener makes the close button only dismiss the dialog, without any
            // callback.
            Builder.setNegativeButton("閉じる", null);

            // AlertDialogを生成
            PopupDialog = Builder.create();

            // Kept in PopupDialog so DialogDismiss can close it when the edit button is clicked.
            return PopupDialog;

        }catch(Exception ex){
            LOG.ErrorLog(TAG, "\u30c0\u30a4\u30a2\u30ed\u30b0\u306e\u4f5c\u6210", ex);
        }

        // Reached only when building failed. The error is logged and a plain default dialog returned.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * ダイアログを閉じる
     */
    public void DialogDismiss()
    {
        // The check makes the call harmless before a dialog has been built or after it has already
        // closed.
        if (PopupDialog != null && PopupDialog.isShowing())
        {
            PopupDialog.dismiss();
        }
    }

    /**
     * ボタン押下時
     */
    @Override
    public void onClick(View v)
    {
        // ダイアログを閉じる
        DialogDismiss();

        // 呼び出し元のリスナを取得
        OnDlgMapPopupParkingItemClickListener listener = (OnDlgMapPopupParkingItemClickListener)parentFragment;

        // 駐車場登録・編集 メニューアイテム
        if (listener != null && v.getId() == R.id.item_edit_parking_point)
        {
            // The dialog closes before the listener is called. When parentFragment is set it must
            // implement OnDlgMapPopupParkingItemClickListener, because it is cast before the id
            // check on every click; when it is not set, the click only closes the dialog.
            listener.onDlgMapPopupParkingItemEditParkingPoint(LocationId,LocationName,LocationLatitude,LocationLongitude,ParkingLatitude,ParkingLongitude);
        }
    }
}
