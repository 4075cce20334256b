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
 * @brief 任意位置ポップアップメニュー選択ダイアログのクラス
 */
public class DlgMapPopupOptional extends DialogFragment implements
        View.OnClickListener
{
	/* デバッグ用タグ */
	private final static String			TAG = DlgMapPopupOptional.class.getSimpleName();
	/* 画面ＩＤ */
	private final String				SCREEN_ID = "PLSA04018";

	/* リスナー */
	protected OnDlgMapPopupOptionalItemClickListener	Listener = null;
	/* コンテキスト */
	private Context				Context = null;
	/* ダイアログ */
	private Dialog				PopupDialog = null;
	/* ダイアログ用ビルダー */
	private AlertDialog.Builder		Builder = null;
	/* パラメータ(MAP表示モード) */
	protected String			MapViewMode = null;
	/* パラメータ(緯度) */
	protected double			Latitude = 0;
	/* パラメータ(経度) */
	protected double			Longitude = 0;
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
			// implement OnDlgMapPopupOptionalItemClickListener or this cast throws
			// ClassCastException.
			Listener = (OnDlgMapPopupOptionalItemClickListener)activity;
		}
	}
	
	
	/**
	 *@brief		任意位置ポップＵＰメニューの表示
	 *@param		latitude		[I] 緯度 <br>(restStrId: 緯度[double]) 
	 *@param		longitude		[I] 経度 <br>(restStrId: 経度[double]) 
	 *@param		manager			[I] マネージャ <br>(restStrId: マネージャ[FragmentManager]) 
	 *@retval 	無し
	 */
	public void PopupMenuOptionalPoint(
			String		mapViewMode,
			double		latitude, 
			double		longitude,
			Context context,
            FragmentManager manager)
            throws Exception
	{
		// The dialog shown is a new instance that shares only the static FManager and AppSettings
		// with this one, so both are assigned before show(). The Context field stays on this
		// caller instance.
		try {
			LOG.FunctionLog(TAG, "任意位置ポップＵＰメニューの表示", "", "start");
			
			FManager = manager;

			/* 利用者設定クラス */
			AppSettings = new AppSettings(context);
			
			/* コンテキストを保持する */
			Context = context;
			/* オプションメニューの表示を行う */
			DlgMapPopupOptional popm = new DlgMapPopupOptional();
			/* パラメータの追加 */
			Bundle args = new Bundle();
			// These keys must match the ones read in onCreateDialog. A missing key reads back as
			// null or 0.0.
			args.putString("MapViewMode", mapViewMode);
			args.putDouble("Latitude", latitude);
			args.putDouble("Longitude", longitude);
			popm.setArguments(args);
		
			/* キャンセル可能とする */
			popm.setCancelable(true);
			
			/* ダイアログを表示 */
			popm.show(FManager, TAG);
			
			// show() commits a fragment transaction, so the dialog itself is built after this end
			// entry is logged.
			LOG.FunctionLog(TAG, "任意位置ポップＵＰメニューの表示", "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "任意位置ポップＵＰメニューの表示", e);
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
			MapViewMode = getArguments().getString("MapViewMode");
			Latitude = getArguments().getDouble("Latitude");
			Longitude = getArguments().getDouble("Longitude");
			
            /* オプションの利用不可設定を取得 */
            ComOther.getOptionUsedOnOff(getActivity());
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View	view = inflater.inflate(R.layout.dlg_map_popup_optional, null);
			Builder.setView(view);
			
			/* タイトルの設定 */
			Builder.setTitle(this.getString(R.string.MapPopupOptionalTitle));

			/* ルート検索　任意位置から */
		    Button rsearchButton = (Button)view.findViewById(R.id.item_route_search_optional);
		    rsearchButton.setOnClickListener(this);

			/* 地点の登録 (利用者権限 "3" かつ MAP表示モード "1" の場合のみ表示) */
		    Button ePointButton = (Button)view.findViewById(R.id.item_entry_location);
			/* 項目区切り線 */
			ImageView ePointDivider = (ImageView)view.findViewById(R.id.divider2);
			if (AppSettings.UserAuthority().equals("3")){
				// Registering a location needs authority "3" and map view mode "1". A null
				// MapViewMode throws here, and the catch below turns that into a logged error and
				// a plain default dialog. An authority other than "3" or "4" keeps the layout default.
				if ( MapViewMode.equals("1")) {
	        		ePointButton.setVisibility(View.VISIBLE);
	        		ePointButton.setOnClickListener(this);
	        		ePointDivider.setVisibility(View.VISIBLE);
				}
				else {
		    		ePointButton.setVisibility(View.GONE);
	        		ePointDivider.setVisibility(View.GONE);
				}
			}
			else if (AppSettings.UserAuthority().equals("4")) {
	    		ePointButton.setVisibility(View.GONE);
        		ePointDivider.setVisibility(View.GONE);
			}
			
			/* 写真を追加する */
		    Button phButton = (Button)view.findViewById(R.id.item_add_photo);
			/* 項目区切り線 */
			ImageView phDivider = (ImageView)view.findViewById(R.id.divider3);
			
            /* 有効ＯＦＦ設定：５(写真) */
        	if (ComOther.OptionValidOnOff5.equals("0")){
        		/* 利用不可の場合、ボタン非表示 */
        		phButton.setVisibility(View.GONE);
        		phDivider.setVisibility(View.GONE);
        	}
        	else if (ComOther.OptionValidOnOff5.equals("1")){
	        	/* 写真を追加選択 */
			    phButton.setVisibility(View.VISIBLE);
			    // Only option 5 equal to "1" wires the photo click. "0" hides the item, and any
			    // other value keeps the layout default with no listener.
			    phButton.setOnClickListener(this);
	    		phDivider.setVisibility(View.VISIBLE);
        	}

            /* 予定外訪問の登録 */
		    Button euvButton = (Button)view.findViewById(R.id.item_entry_unscheduled_visit);
            /* 項目区切り線 */
            ImageView euvDivider = (ImageView)view.findViewById(R.id.divider3);

            /* 有効ＯＦＦ設定：２(スケジュール利用) */
        	if (ComOther.OptionValidOnOff2.equals("0")){
        		/* 利用不可の場合、ボタン非表示 */
        		euvButton.setVisibility(View.GONE);
        		euvDivider.setVisibility(View.GONE);
        	}
        	else if (ComOther.OptionValidOnOff2.equals("1")) {
        		// The unscheduled visit item depends only on option 2, not on authority. Its
        		// divider keeps its current visibility in this branch.
        		euvButton.setVisibility(View.VISIBLE);
        		euvButton.setOnClickListener(this);
        	}

            /* キャンセルボタンの設定 */
            Builder.setNegativeButton ("閉じる", null);
            
            // The dialog is kept in PopupDialog so that DialogDismiss can close it.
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
        if ( (PopupDialog != null) && (PopupDialog.isShowing()) )
        {
            PopupDialog.dismiss();
        }
    }

    /**
     *@brief	クリック処理
     *@param	view		[I]	自分のview
     *@retval	無し
     */
    @Override
    public void onClick(View view)
    {
    	/* ポップアップの消去 */
		DialogDismiss();
		
		/* 緯度経度を実装クラスに渡す */
		switch( view.getId() ){
		// The double fields are boxed to Double for these callbacks. The popup is already
		// dismissed, and a click on a view id not listed does nothing.
		case R.id.item_route_search_optional:
			/* ルート検索(緯度経度から)選択 */
			Listener.onDlgMapPopupOptionalItemRouteSearchLocation(Latitude, Longitude);
			break;
		case R.id.item_entry_location:
			/* 地点の登録選択 */
			Listener.onDlgMapPopupOptionalItemEntryLocation(Latitude, Longitude);
			break;
		case R.id.item_add_photo:
			/* 写真を追加選択 */
			Listener.onDlgMapPopupOptionalItemAddPhoto(Latitude, Longitude);
			break;
		case R.id.item_entry_unscheduled_visit:
			/* 予定外訪問選択 */
			Listener.onDlgMapPopupOptionalItemEntryUnscheduledVisit(Latitude, Longitude);
			break;
		}
    }
  
	/** 
	 *@brief	このクラスから呼ぶコールバックの設定
	 */
	public interface OnDlgMapPopupOptionalItemClickListener
	{
		/**
		 *@brief	ルート検索(緯度経度から)選択
		 *@param	latitude	[I] 地点緯度
		 *@param	longitude	[I] 地点経度
		 *@retval	無し
		 */ 
		public void onDlgMapPopupOptionalItemRouteSearchLocation(
				Double latitude, 
				Double longitude
				);
		/**
		 *@brief	地点の登録選択
		 *@param	latitude	[I] 地点緯度
		 *@param	longitude	[I] 地点経度
		 *@retval	無し
		 */ 
		public void onDlgMapPopupOptionalItemEntryLocation(
				Double latitude, 
				Double longitude
				);
		/**
		 *@brief	写真の登録選択
		 *@param	latitude	[I] 地点緯度
		 *@param	longitude	[I] 地点経度
		 *@retval	無し
		 */ 
		public void onDlgMapPopupOptionalItemAddPhoto(
				Double latitude, 
				Double longitude
				);
		/**
		 *@brief	予定外訪問選択
		 *@param	latitude	[I] 地点緯度
		 *@param	longitude	[I]地点経度
		 *@retval	無し
		 */ 
		public void onDlgMapPopupOptionalItemEntryUnscheduledVisit(
				Double latitude, 
				Double longitude
				);
	}

}
