package com.caldavo.system.CALDAVOLocationService.map.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * @brief 駐車位置ポップアップメニュー選択ダイアログのクラス
 */
public class DlgMapPopupParking extends DialogFragment implements
        View.OnClickListener 
{
	/* クラスＩＤ */
	private final static String			TAG = DlgMapPopupParking.class.getSimpleName();
	/* 画面ＩＤ */
	private final String				SCREEN_ID = "PLSA04017";
	
	/* コンテキスト */
	private Context				Context = null;
	/* ダイアログ */
	private Dialog				PopupDialog = null;
	/* ダイアログ用ビルダー */
	private AlertDialog.Builder		Builder = null;
	/* リスナー */
	private OnDlgMapPopupParkingItemClickListener	Listener = null;
	/* パラメータ(地点ＩＤ) */
	String						LocationId = null;
	/* パラメータ(地点名称) */
	String						LocationName = null;
	/* パラメータ(緯度) */
	double						LocationLatitude = 0;
	/* パラメータ(経度) */
	double						LocationLongitude = 0;
	/* パラメータ(駐車位置緯度) */
	double						ParkingLatitude = 0;
	/* パラメータ(駐車位置経度) */
	double						ParkingLongitude = 0;
	/* フラグメントマネージャ */
	private static FragmentManager FManager;
	
	/**
	 * アタッチした時の呼び出し
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		/* 親画面をリスナーとして追加する */
		if(Listener == null){
			// The host activity becomes the listener only when none is set yet, so the host must
			// implement OnDlgMapPopupParkingItemClickListener or this cast throws
			// ClassCastException.
			Listener = (OnDlgMapPopupParkingItemClickListener)activity;
		}
	}
	
	/**
	 *@brief	駐車位置ポップＵＰメニューの表示
	 *@param	locationId		[I] 地点ＩＤ <br>(restStrId: 地点ＩＤ[String]) 
	 *@param	locationName	[I] 地点名称 <br>(restStrId: 地点名称[String]) 
	 *@param	latitude		[I] 緯度 <br>(restStrId: 緯度[double]) 
	 *@param	longitude		[I] 経度 <br>(restStrId: 経度[double]) 
	 *@param	parkingLatitude		[I] 緯度 <br>(restStrId: 緯度[double]) 
	 *@param	parkingLongitude	[I] 経度 <br>(restStrId: 経度[double]) 
	 *@param	manager			[I] マネージャ <br>(restStrId: マネージャ[FragmentManager]) 
	 *@retval		無し
	 */
	public final void PopupMenuParkingPoint(
			String		locationId,
			String		locationName,
			double		latitude, 
			double		longitude,
			double		parkingLatitude, 
			double		parkingLongitude,
			Context		context,
			FragmentManager manager
			)
			throws Exception
	{
		// A new instance is shown, and only the static FManager is shared with it. The Context
		// field set below stays on this caller instance and is never seen by the shown dialog.
		try {
			LOG.FunctionLog(TAG, "駐車位置ポップＵＰメニューの表示", "", "start");

			FManager = manager;
			
			/* コンテキストを保持する */
			Context = context;
			/* オプションメニューの表示を行う */
			DlgMapPopupParking popm = new DlgMapPopupParking();
			/* パラメータの追加 */
			Bundle args = new Bundle();
			// These keys must match the ones read in onCreateDialog. A missing key reads back as
			// null for a string and 0.0 for a double.
			args.putString("LocationId", locationId);
			args.putString("LocationName", locationName);
			args.putDouble("Latitude", latitude);
			args.putDouble("Longitude", longitude);
			args.putDouble("ParkingLatitude", parkingLatitude);
			args.putDouble("ParkingLongitude", parkingLongitude);
			popm.setArguments(args);
		
			/* キャンセル可能とする */
			popm.setCancelable(true);
			
			/* ダイアログを表示 */
			popm.show(FManager, TAG);
			
			// show() only commits a fragment transaction, so onCreateDialog runs after this end
			// entry is logged.
			LOG.FunctionLog(TAG, "駐車位置ポップＵＰメニューの表示", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "駐車位置ポップＵＰメニューの表示", e);
			throw e;
		}
	}

	/**
	 *@brief	ダイアログの作成
	 *@param	savedInstanceState		[I] バンドル
	 *@retval		なし
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		try {
			Builder = new AlertDialog.Builder(getActivity());
			
			/* 前画面からの引数を取得 */
			LocationId = getArguments().getString("LocationId");
			LocationName = getArguments().getString("LocationName");
			LocationLatitude = getArguments().getDouble("Latitude");
			LocationLongitude = getArguments().getDouble("Longitude");
			ParkingLatitude = getArguments().getDouble("ParkingLatitude");
			ParkingLongitude = getArguments().getDouble("ParkingLongitude");
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View	view = inflater.inflate(R.layout.dlg_map_popup_parking, null);
			Builder.setView(view);
			
			/* タイトルの設定 */
			Builder.setTitle(LocationName);

			/* 駐車位置の編集 */
		    Button lePointButton = (Button)view.findViewById(R.id.item_edit_parking_point);
		    // Here the edit item is always shown and wired, with no authority or option check,
		    // unlike the same item in the location popup.
		    lePointButton.setVisibility(View.VISIBLE);
		    lePointButton.setOnClickListener(this);

            /* キャンセルボタンの設定 */
            Builder.setNegativeButton ("閉じる", null);
            
            // The dialog is kept so that DialogDismiss can close it later.
            PopupDialog = Builder.create();
            
            return PopupDialog;
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ダイアログの作成", e);
			return super.onCreateDialog(savedInstanceState);
		}
	}
	
    /**
     * @brief   ポップアップの消去.
     */
    public void DialogDismiss() 
    {
        // PopupDialog is null until onCreateDialog succeeds, so the dismiss call is guarded.
        if ( (PopupDialog != null) && (PopupDialog.isShowing()) )
        {
            PopupDialog.dismiss();
        }
    }
  
    /**
     *@brief	クリック処理
     *@param	view		[I] 自分のView
     *@retval	無し
     */
    @Override
    public void onClick(View view)
    {
    	/* ポップアップの消去 */
		DialogDismiss();
		
		/* 地点ＩＤを実装クラスに追加する。 */
		switch( view.getId() ){
		// Only the edit parking item is handled. The popup is already dismissed when the callback
		// runs, and any other view id does nothing.
		case R.id.item_edit_parking_point:
			/* 駐車位置の編集選択 */
			Listener.onDlgMapPopupParkingItemEditParkingPoint(LocationId, LocationName, 
					LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
			break;
		}
    }
    
	/** 
	 *@brief	このクラスから呼ぶコールバックの設定
	 */
	public interface OnDlgMapPopupParkingItemClickListener
	{
		/**
		 *@brief	駐車位置の編集選択
		 *@param	locationId		 [I] 地点ＩＤ
		 *@param	locationName	 [I] 地点名称
		 *@param	locationLatitude [I] 地点緯度
		 *@param	locationLongitude[I] 地点経度
		 *@param	parkingLatitude  [I] 駐車位置緯度
		 *@param	parkingLongitude [I] 駐車位置経度
		 *@retval	無し
		 */
		public void onDlgMapPopupParkingItemEditParkingPoint(
				String locationId,
				String locationName,
				double locationLatitude,
				double locationLongitude,
				double parkingLatitude,
				double parkingLongitude
				);
	}

}
