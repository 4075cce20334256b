/*
 * Builds the popup that appears when an arbitrary point is tapped on the visit-mode map.
 * PopupMenuOptionalPoint packs the map mode and coordinates into a Bundle and shows a new
 * instance. That instance's onCreateDialog reads them back and builds an AlertDialog in which only
 * the photo item can appear, depending on ComOther.OptionValidOnOff5. Tapping the photo item
 * closes the popup and passes the stored coordinates to the fragment set through setListener. That
 * fragment, like the FragmentManager, sits in a static field shared by all instances.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 訪問モードの地図表示画面に任意の位置をタップした時ポップアップダイアログ
 * 
 */
public class DlgMapPopupOptionalSchedule extends DialogFragment implements android.view.View.OnClickListener{

	@SuppressWarnings("unused")
	private static final String TAG = DlgMapPopupOptionalSchedule.class.getSimpleName();
	private final String SCREEN_ID = "PLSA04018";
	private android.content.Context Context = null;
	private Dialog PopupDialog = null;
	private AlertDialog.Builder Builder = null;
	String MapViewMode = null;
	/**
	 * Filled from the arguments in onCreateDialog and read by onClick.
	 */
	double Latitude = 0.0;
	double Longitude = 0.0;
	/**
	 * Because this is static, setListener on any instance reaches the shown one, and it is cleared
	 * when any instance is destroyed.
	 */
	private static android.support.v4.app.Fragment parentFragment;
	private static FragmentManager FManager;

    /**
     * アクティビティと接続された時に呼ばれる
     */
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * 破棄時に呼び出し元Fragmentの参照を解放する
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        parentFragment = null;
    }

	/**
     * インターフェイスの変数に, 親のフラグメントのインスタンスを設定する
     */
    public void setListener(android.support.v4.app.Fragment fragment) {
    	parentFragment = fragment;
    }

    /**
     * 任意位置ポップＵＰメニューの表示
     */
    public void PopupMenuOptionalPoint(String map_mode, double position_lat, double position_lon, Context context, FragmentManager fManager) throws Exception{
    	final String METHOD_NAME = "任意位置ポップＵＰメニューの表示";
    	try {
			LOG.FunctionLog(TAG, METHOD_NAME, "", "start");
			FManager = fManager;
			Context = context;
			// A new instance is shown rather than this one, so the coordinates reach it only
			// through the Bundle.
			DlgMapPopupOptionalSchedule DlgMapPopupOptionalSchedule = new DlgMapPopupOptionalSchedule();
			// ダイアログへパラメータの受け渡し　Bundle形式で渡す
			Bundle args = new Bundle();
			args.putString("MapViewMode", map_mode);
			args.putDouble("Latitude", position_lat);
			args.putDouble("Longitude", position_lon);
			DlgMapPopupOptionalSchedule.setArguments(args);
			DlgMapPopupOptionalSchedule.setCancelable(true);
			// Cancelable, so pressing back or tapping outside closes the popup without calling the
			// listener.
			DlgMapPopupOptionalSchedule.show(FManager, TAG);
			LOG.FunctionLog(TAG, METHOD_NAME, "", "end");
		} catch (Exception e) {
			LOG.ErrorLog(TAG, METHOD_NAME, e);
			throw e;
		}
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			Builder = new AlertDialog.Builder(getActivity());
			// パラメータの取得
			MapViewMode = this.getArguments().getString("MapViewMode");
			// A missing key reads as 0.0, as Bundle defines.
			Latitude = this.getArguments().getDouble("Latitude");
			Longitude = this.getArguments().getDouble("Longitude");
			// ダイアログのビューを生成
			View view = this.getActivity().getLayoutInflater().inflate( R.layout.dlg_map_popup_optional, null);
			Builder.setView(view);
			Builder.setTitle( getString(R.string.MapPopupOptionalTitle) );
			
			// ルート検索
			View btn_route_search_optional = view.findViewById(R.id.item_route_search_optional);
			// The route search, location entry and unscheduled visit items are always hidden.
			btn_route_search_optional.setVisibility(View.GONE);
			View btn_route_search_line = view.findViewById(R.id.divider1);
			btn_route_search_line.setVisibility(View.GONE);

			// 訪問場所登録
			View btn_entry_location = view.findViewById(R.id.item_entry_location);
			btn_entry_location.setVisibility(View.GONE);
			View btn_entry_location_line = view.findViewById(R.id.divider2);
			btn_entry_location_line.setVisibility(View.GONE);

			// 計画外訪問登録
			View btn_entry_unscheduled_visit = view.findViewById(R.id.item_entry_unscheduled_visit);
			View btn_entry_unscheduled_visit_line = view.findViewById(R.id.divider3);
			btn_entry_unscheduled_visit.setVisibility(View.GONE);
			btn_entry_unscheduled_visit_line.setVisibility(View.GONE);

			// 写真登録
			Button btn_add_photo = (Button) view.findViewById(R.id.item_add_photo);
			ImageView btn_add_photo_line = (ImageView) view.findViewById(R.id.divider3);
			// This class reads the flag as ComOther currently holds it and does not load it
			// itself. "0" hides the photo item, and "1" shows it and wires it. Any other value
			// keeps the layout's visibility with no listener, and a null flag throws and ends in
			// the catch block.
			if(ComOther.OptionValidOnOff5.equals("0")){
				btn_add_photo.setVisibility(View.GONE);
				btn_add_photo_line.setVisibility(View.GONE);
			}else if(ComOther.OptionValidOnOff5.equals("1")){
				btn_add_photo.setVisibility(View.VISIBLE);
				btn_add_photo.setOnClickListener(this);
				btn_add_photo_line.setVisibility(View.VISIBLE);
			}

			// ボタンの設定
			Builder.setNegativeButton("閉じる", null);

			//ダイアログを生成
			PopupDialog = this.Builder.create();
			// Kept in PopupDialog so that DialogDismiss can close it from onClick.
			return this.PopupDialog;
		} catch (Exception e) {
			LOG.ErrorLog(TAG, "ダイアログの作成", e);
			return super.onCreateDialog(savedInstanceState);
		}
	}

	public void DialogDismiss(){
		if (PopupDialog != null) {
			if (PopupDialog.isShowing() == true) {
				PopupDialog.dismiss();
			}
		}
	}

	//ダイアログのボタンがクリックされた場合の処理
	@Override
	public void onClick(View view) {
		// The popup is closed before the listener is looked up, so it closes even when no listener
		// is set.
		DialogDismiss();
		// The fragment given to setListener must implement OnDlgMapPopupOptionalItemClickListener.
		// Otherwise the cast throws. If none is set, the click only closes the popup.
		OnDlgMapPopupOptionalItemClickListener listener = (OnDlgMapPopupOptionalItemClickListener) parentFragment;
		if (listener == null) {
			return;
		}
		// Only the photo item has a case, and the double fields are boxed into the listener's
		// Double parameters.
		switch (view.getId()) {
			/* メインメニュー   */
			case R.id.item_add_photo:									/* 写真登録      */
				listener.onDlgMapPopupOptionalItemAddPhoto(Latitude, Longitude);
				break;
		}
	}


	/**
	 * 任意位置ポップアップメニュークリックリスナー
	 *
	 */
	public static interface OnDlgMapPopupOptionalItemClickListener {
		/* メインメニュー   */
		public void onDlgMapPopupOptionalItemAddPhoto(Double latitude, Double longitude);
	}


}
