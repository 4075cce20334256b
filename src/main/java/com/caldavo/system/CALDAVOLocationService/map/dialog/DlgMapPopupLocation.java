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
import android.widget.ImageView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * @brief 地点位置ポップアップメニュー選択ダイアログのクラス
 */
public class DlgMapPopupLocation extends DialogFragment	implements
        View.OnClickListener
{
	/* クラスＩＤ */
	private final static String			TAG = DlgMapPopupLocation.class.getSimpleName();
	/* 画面ＩＤ */
	private final String				SCREEN_ID = "PLSA04016";
	
	/* コンテキスト */
	private Context				Context = null;
	/* ダイアログ */
	private Dialog				PopupDialog = null;
	/* ダイアログ用ビルダー */
	private AlertDialog.Builder		Builder = null;
	/* リスナー */
	private OnDlgMapPopupLocationItemClickListener	Listener = null;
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
	/* 利用者設定クラス */
	private static AppSettings  AppSettings;
	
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
			// implement OnDlgMapPopupLocationItemClickListener or this cast throws
			// ClassCastException on attach.
			Listener = (OnDlgMapPopupLocationItemClickListener)activity;
		}
	}
	
	/**
	 *@brief	地点位置ポップＵＰメニューの表示
	 *@param	locationId		[I] 地点ＩＤ <br>(restStrId: 地点ＩＤ[String]) 
	 *@param	locationName	[I] 地点名称 <br>(restStrId: 地点名称[String]) 
	 *@param	latitude		[I] 緯度 <br>(restStrId: 緯度[double]) 
	 *@param	longitude		[I] 経度 <br>(restStrId: 経度[double]) 
	 *@param	parkingLatitude		[I] 緯度 <br>(restStrId: 緯度[double]) 
	 *@param	parkingLongitude	[I] 経度 <br>(restStrId: 経度[double]) 
	 *@param	manager			[I] マネージャ <br>(restStrId: マネージャ[FragmentManager]) 
	 *@retval 無し
	 */
	public final void PopupMenuLocationPoint(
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
		// This method runs on a caller instance but shows a separate new instance. Only the static
		// FManager and AppSettings are shared with that instance, so they must be assigned before
		// show(). The Context field set here stays on the caller instance.
		try {
			LOG.FunctionLog(TAG, "地点位置ポップＵＰメニューの表示", "", "start");
			FManager = manager;

			/* 利用者設定クラス */
			AppSettings = new AppSettings(context);
			
			/* コンテキストを保持する */
			Context = context;
			/* オプションメニューの表示を行う */
			DlgMapPopupLocation popm = new DlgMapPopupLocation();
			/* パラメータの追加 */
			Bundle args = new Bundle();
			// These keys must match the ones read back in onCreateDialog. A key that is missing
			// there reads back as null for a string and 0.0 for a double.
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

			// show() only commits a fragment transaction, so onCreateDialog runs later, after this
			// end entry is logged.
			LOG.FunctionLog(TAG, "地点位置ポップＵＰメニューの表示", "", "end");

		} catch (Exception e) {
			// The exception is logged and rethrown, so the caller still sees the failure.
			LOG.ErrorLog(TAG, "地点位置ポップＵＰメニューの表示", e);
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
			// Read again here, as a dialog restored with its screen after the process was
			// restarted finds the static settings unset.
			AppSettings = new AppSettings(getActivity());
			
			/* 前画面からの引数を取得 */
			LocationId = getArguments().getString("LocationId");
			LocationName = getArguments().getString("LocationName");
			LocationLatitude = getArguments().getDouble("Latitude");
			LocationLongitude = getArguments().getDouble("Longitude");
			ParkingLatitude = getArguments().getDouble("ParkingLatitude");
			ParkingLongitude = getArguments().getDouble("ParkingLongitude");
			
            /* オプションの利用不可設定を取得 */
            ComOther.getOptionUsedOnOff(getActivity());
			
			// getOptionUsedOnOff is called above, before any button is set up, because the
			// schedule and result items below branch on the static ComOther.OptionValidOnOff2.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View	view = inflater.inflate(R.layout.dlg_map_popup_location, null);
			Builder.setView(view);
			
			/* タイトルの設定 */
			Builder.setTitle(LocationName);

			/* ルート検索　地点から */
		    Button rsearchButton = (Button)view.findViewById(R.id.item_route_search_location);
		    rsearchButton.setOnClickListener(this);
			/* 地点の詳細 */
		    Button ldetailButton = (Button)view.findViewById(R.id.item_show_location_detail);
		    ldetailButton.setOnClickListener(this);

			/* 地点の編集 (利用者権限 "3":表示 "4":非表示) */
		    Button elPointButton = (Button)view.findViewById(R.id.item_edit_location_point);
		    /* 項目区切り線 */
		    ImageView elPointDivider = (ImageView)view.findViewById(R.id.divider3);
			// Authority "3" shows the item, wires its click and shows its divider. Authority "4"
			// hides both. Any other value keeps the layout's own visibility and attaches no
			// listener, so a click on the item reaches no callback.
			if (AppSettings.UserAuthority().equals("3")){
			    elPointButton.setVisibility(View.VISIBLE);
			    elPointButton.setOnClickListener(this);
			    elPointDivider.setVisibility(View.VISIBLE);
			}
			else if (AppSettings.UserAuthority().equals("4")) {
			    elPointButton.setVisibility(View.GONE);
			    elPointDivider.setVisibility(View.GONE);
			}
			
			/* 駐車位置の登録 */
		    Button epPointButton = (Button)view.findViewById(R.id.item_entry_parking_point);
		    /* 項目区切り線 */
		    ImageView epPointDivider = (ImageView)view.findViewById(R.id.divider4);
			if (AppSettings.UserAuthority().equals("3")){
				// Registering a parking position is offered only when both parking coordinates
				// exactly equal the location coordinates, compared with == on doubles. For
				// example, 35.0/139.0 against 35.0/139.0 shows it, and 35.0/139.0001 against
				// 35.0/139.0 hides it.
				if( LocationLatitude == ParkingLatitude &&
					LocationLongitude == ParkingLongitude )
				{
					epPointButton.setVisibility(View.VISIBLE);
				    epPointButton.setOnClickListener(this);
				    epPointDivider.setVisibility(View.VISIBLE);
				}
				else {
				    epPointButton.setVisibility(View.GONE);
				    epPointDivider.setVisibility(View.GONE);
				}
			}
			else if (AppSettings.UserAuthority().equals("4")) {
			    epPointButton.setVisibility(View.GONE);
			    epPointDivider.setVisibility(View.GONE);
			}
			
			/* 駐車位置の編集 */
		    Button laPointButton = (Button)view.findViewById(R.id.item_edit_parking_point);
		    /* 項目区切り線 */
		    ImageView laPointDivider = (ImageView)view.findViewById(R.id.divider5);
			if (AppSettings.UserAuthority().equals("3")){
				// Editing the parking position is offered whenever the parking point differs from
				// the location, the exact opposite of the registration item above. For example,
				// location 35.0/139.0 with parking 35.0/139.1 shows it.
				if( LocationLatitude != ParkingLatitude ||
					LocationLongitude != ParkingLongitude )
				{
					laPointButton.setVisibility(View.VISIBLE);
				    laPointButton.setOnClickListener(this);
				    laPointDivider.setVisibility(View.VISIBLE);
				}
				else {
				    laPointButton.setVisibility(View.GONE);
				    laPointDivider.setVisibility(View.GONE);
				}
			}
			else if (AppSettings.UserAuthority().equals("4")) {
			    laPointButton.setVisibility(View.GONE);
			    laPointDivider.setVisibility(View.GONE);
			}
			

			/* 予定入力 */
			Button eScheduleButton = (Button)view.findViewById(R.id.item_entry_schedule);
			/* 項目区切り線 */
			ImageView eScheduleDivider = (ImageView)view.findViewById(R.id.divider6);
            /* 有効ＯＦＦ設定：２ */
        	if (ComOther.OptionValidOnOff2.equals("0")){
        		/* 利用不可の場合、ボタン非表示 */
        		eScheduleButton.setVisibility(View.GONE);
        		eScheduleDivider.setVisibility(View.GONE);
        	}
        	else if (ComOther.OptionValidOnOff2.equals("1")) {
        	    /* 利用者権限 */ 
        		if (AppSettings.UserAuthority().equals("3")){
        			// When option 2 is "1", the schedule item follows the same authority rule as
        			// the items above. When the option is neither "0" nor "1", neither branch runs
        			// and the layout default stays.
        			eScheduleButton.setVisibility(View.VISIBLE);
    				eScheduleButton.setOnClickListener(this);
        			eScheduleDivider.setVisibility(View.VISIBLE);
        		}
        		else if (AppSettings.UserAuthority().equals("4")){
        			eScheduleButton.setVisibility(View.GONE);
        			eScheduleDivider.setVisibility(View.GONE);
        		}
        	}

			
			/* 結果入力 */
			Button rScheduleButton = (Button)view.findViewById(R.id.item_result_report_schedule);
			/* 項目区切り線 */
			ImageView rScheduleDivider = (ImageView)view.findViewById(R.id.divider6);
            /* 有効ＯＦＦ設定：２ */
        	if (ComOther.OptionValidOnOff2.equals("0")){
        		/* 利用不可の場合、ボタン非表示 */
			    rScheduleButton.setVisibility(View.GONE);
            	rScheduleDivider.setVisibility(View.GONE);
        	}
        	/* 利用可能の場合、ボタン表示 */
        	else if (ComOther.OptionValidOnOff2.equals("1")){
			    // Unlike the schedule item, the result item is shown to any authority once option
			    // 2 is "1". Its divider is left unchanged in this branch.
			    rScheduleButton.setVisibility(View.VISIBLE);
			    rScheduleButton.setOnClickListener(this);
        	}

            /* キャンセルボタンの設定 */
            Builder.setNegativeButton ("閉じる", null);
            
            // The dialog is kept in PopupDialog so that DialogDismiss can close this exact dialog.
            PopupDialog = Builder.create();
            
            return PopupDialog;
		} catch (Exception e) {
			// Any failure while building, such as a view id not found in the layout, is logged,
			// and a plain default dialog is returned instead.
			LOG.ErrorLog(TAG, "ダイアログの作成", e);
			return super.onCreateDialog(savedInstanceState);
		}
	}
	
    /**
     * @brief   ポップアップの消去.
     */
    public void DialogDismiss() 
    {
        // PopupDialog is still null before onCreateDialog has run, or after it failed, so both
        // checks guard the dismiss call.
        if ( (PopupDialog != null) && (PopupDialog.isShowing()) )
        {
            PopupDialog.dismiss();
        }
    }
  
    /**
     *@brief	クリック処理
     *@param	view		[I] 自分のview
     *@retval	無し
     */
    @Override
    public void onClick(View view)
    {
    	/* ポップアップの消去 */
		DialogDismiss();
		
		/* 地点ＩＤを実装クラスに追加する。 */
		switch( view.getId() ){
		// The popup is already dismissed when each callback runs. A click on a view id not listed
		// here does nothing.
		case R.id.item_route_search_location:
			/* ルート検索(地点から)選択 */
			Listener.onDlgMapPopupLocationItemRouteSearchLocation(LocationId, LocationName, 
					LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
			break;
		// The detail callback receives only the id and the name. The other callbacks also receive
		// both coordinate pairs read in onCreateDialog.
		case R.id.item_show_location_detail:
			/* 地点の詳細選択 */
			Listener.onDlgMapPopupLocationItemShowLocationDetail(LocationId, LocationName);
			break;
		case R.id.item_edit_location_point:
			/* 地点位置の編集選択 */
			Listener.onDlgMapPopupLocationItemEditLocationPoint(LocationId, LocationName, 
					LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
			break;
		case R.id.item_entry_parking_point:
			/* 駐車位置の登録選択 */
			Listener.onDlgMapPopupLocationItemEntryParkingPoint(LocationId, LocationName, 
					LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
			break;
		case R.id.item_edit_parking_point:
			/* 駐車位置の編集 */
			Listener.onDlgMapPopupLocationItemEditParkingPoint(LocationId, LocationName, 
					LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
			break;
		case R.id.item_entry_schedule:
			/* 予定入力選択 */
			Listener.onDlgMapPopupLocationItemEntrySchedule(LocationId, LocationName, 
					LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
			break;
		case R.id.item_result_report_schedule:
			/* 結果入力選択 */
			Listener.onDlgMapPopupLocationItemResultReportSchedule(LocationId, LocationName, 
					LocationLatitude, LocationLongitude, ParkingLatitude, ParkingLongitude);
			break;
		}
    }
    
	/** 
	 *@brief	このクラスから呼ぶコールバックの設定
	 */
	public interface OnDlgMapPopupLocationItemClickListener
	{
		/**
		 *@brief	ルート検索(地点から)選択
		 *@param	locationId		 [I] 地点ＩＤ
		 *@param	locationName	 [I] 地点名称
		 *@param	locationLatitude [I] 地点緯度
		 *@param	locationLongitude[I] 地点経度
		 *@param	parkingLatitude  [I] 駐車位置緯度
		 *@param	parkingLongitude [I] 駐車位置経度
		 *@retval	無し
		 */
		public void onDlgMapPopupLocationItemRouteSearchLocation(
				String locationId,
				String locationName,
				double locationLatitude,
				double locationLongitude,
				double parkingLatitude,
				double parkingLongitude
				);
		/**
		 *@brief	地点の詳細選択
		 *@param	locationId	[I] 地点ＩＤ
		 *@param	locationName[I] 地点名称
		 *@retval	無し
		 */ 
		public void onDlgMapPopupLocationItemShowLocationDetail(
				String locationId,
				String locationName
				);
		/**
		 *@brief	地点位置の編集選択
		 *@param	locationId		 [I] 地点ＩＤ
		 *@param	locationName	 [I] 地点名称
		 *@param	locationLatitude [I] 地点緯度
		 *@param	locationLongitude[I] 地点経度
		 *@param	parkingLatitude  [I] 駐車位置緯度
		 *@param	parkingLongitude [I] 駐車位置経度
		 *@retval	無し
		 */
		public void onDlgMapPopupLocationItemEditLocationPoint(
				String locationId,
				String locationName,
				double locationLatitude,
				double locationLongitude,
				double parkingLatitude,
				double parkingLongitude
				);
		/**
		 *@brief	駐車位置の登録選択
		 *@param	locationId		 [I] 地点ＩＤ
		 *@param	locationName	 [I] 地点名称
		 *@param	locationLatitude [I] 地点緯度
		 *@param	locationLongitude[I] 地点経度
		 *@param	parkingLatitude  [I] 駐車位置緯度
		 *@param	parkingLongitude [I] 駐車位置経度
		 *@retval	無し
		 */
		public void onDlgMapPopupLocationItemEntryParkingPoint(
				String locationId,
				String locationName,
				double locationLatitude,
				double locationLongitude,
				double parkingLatitude,
				double parkingLongitude
				);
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
		public void onDlgMapPopupLocationItemEditParkingPoint(
				String locationId,
				String locationName,
				double locationLatitude,
				double locationLongitude,
				double parkingLatitude,
				double parkingLongitude
				);
		/**
		 *@brief	予定入力選択
		 *@param	locationId		 [I] 地点ＩＤ
		 *@param	locationName	 [I] 地点名称
		 *@param	locationLatitude [I] 地点緯度
		 *@param	locationLongitude[I] 地点経度
		 *@param	parkingLatitude  [I] 駐車位置緯度
		 *@param	parkingLongitude [I] 駐車位置経度
		 *@retval	無し
		 */
		public void onDlgMapPopupLocationItemEntrySchedule(
				String locationId,
				String locationName,
				double locationLatitude,
				double locationLongitude,
				double parkingLatitude,
				double parkingLongitude
				);
		/**
		 *@brief	結果入力選択
		 *@param	locationId		 [I] 地点ＩＤ
		 *@param	locationName	 [I] 地点名称
		 *@param	locationLatitude [I] 地点緯度
		 *@param	locationLongitude[I] 地点経度
		 *@param	parkingLatitude  [I] 駐車位置緯度
		 *@param	parkingLongitude [I] 駐車位置経度
		 *@retval	無し
		 */
		public void onDlgMapPopupLocationItemResultReportSchedule(
				String locationId,
				String locationName,
				double locationLatitude,
				double locationLongitude,
				double parkingLatitude,
				double parkingLongitude
				);
	}


}
