package com.caldavo.system.CALDAVOLocationService.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.coordconverter.ComCoordConverter;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress2;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupDestination;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupOptional;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupParking;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarAddressSearch;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarRouteInformation;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenu;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuEditPosition;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuRouteSearch;
import java.util.List;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;

/**
 * 地図画面
 *
 */
public class ActMap extends BaseActivity
implements	OnDialogClickListener,
			ComActionbar.OnActionbarClickListener,
			IMapListener,
			MenuMapMenu.OnMenuMapMenuClickListener,
			MenuMapBarAddressSearch.OnMenuMapBarAddressSearchClickListener,
			DlgMapPopupParking.OnDlgMapPopupParkingItemClickListener,
			DlgMapPopupOptional.OnDlgMapPopupOptionalItemClickListener,
			DlgMapPopupDestination.OnDlgMapPopupDestinationItemClickListener,
			DlgMapPopupLocation.OnDlgMapPopupLocationItemClickListener,
			OnLocationChangedListener{

	//#region --						【フィールド定義】					--

	// ﾌﾟﾛｸﾞﾚｽﾀﾞｲｱﾛｸﾞ
	private static DlgProgress2 mProgressDialog	= new DlgProgress2();

	// 地図ｵﾌﾞｼﾞｪｸﾄ
	private ComMap ComMap 					=	null;
	public GAMapView GAMap 					=	null;
	private ComCoordConverter CoordConverter = new ComCoordConverter();

	/** 地図表示モード
	 * 			(1＝普通モード　2＝位置編集モード 3=経路探索モード)．4=駐車場編集モード   **/
	private String MapViewMode				=	null;

	private String LocationId				=	null;	// 到達地情報ＩＤ
	private String paramLocationName		=	null;	// 到達地名称
	private double paramLocationLat			=	0;		// 到達地緯度
	private double paramLocationLon			=	0;		// 到達地経度
	private double paramParkingLat			=	0;		// 駐車場緯度
	private double paramParkingLon			=	0;		// 駐車場経度

	// メニューモード
	private String MapReady;
	private String LastMapViewMode;
	private String ThisMapViewMode;

	//メニュー部品
	private MenuMapMenu mMenuMapMenu;
	private MenuMapMenuEditPosition mMenuEdit;
	private MenuMapMenuRouteSearch mMenuRoute;
	private MenuMapBarAddressSearch mAddressSearch;
	private MenuMapBarRouteInformation mRouteInformation;

	/**
	 * Filled in by the init task once the map is ready. It stays 0 before that.
	 */
	private int MapMenuHeight;

	// オーバーレイ
	public AnnotationOverlay GoalMarkerOverlay;		 		// 目的地マーカーオーバーレイ
	public AnnotationOverlay ParkingMarkerOverlay; 			// 駐車場マーカーオーバーレイ
	public AnnotationOverlay LocationPointOverlay; 			// 到達地データオーバーレイ
	public AnnotationOverlay MapPhotoPointOverlay; 			// 写真データオーバーレイ
	public AnnotationOverlay CompanyOverlay;       			// 自社位置データオーバーレイ
	public AnnotationOverlay EditLocationPointOverlay;		// 編集中到達地データオーバレイ
	public AnnotationOverlay EditParkingPointOverlay;		// 編集中駐車場データオーバレイ
	public AnnotationOverlay DeviceOverlay;        			// 現在地確認マーカーオーバーレイ

	public ToGoalRouteLineOverlay ToGoalRouteOverlay;		// 経路探索用到達地探索線
	public ToParkingRouteLineOverlay ToParkingRouteOverlay;	// 経路探索用駐車場探索線
	public EditParkingRouteLineOverlay EditParkingPointLineOverlay;	// 位置編集用駐車場探索線

    //#endregion

    //#region --						【ＡＳＹＮＣ】						--

	/* 初期化スレッド */
	private class asyncInitializing extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			try{
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");

				/* プログレスダイアログの表示 */
				mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try{

				// 設定読込
				if(!isInitSettings()){
					LOG.BusinessErrorLog(TAG, "初期表示スレッド", "", "地図初期設定完了");
					return false;
				}

				// 地図の準備完了まで待機
				while(!MapReady.equals("1")){
					Thread.sleep(1000);
				}

				LOG.ProcessLog(TAG, "初期表示スレッド", "", "地図初期設定完了");

				return true;

			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				LOG.ProcessLog(TAG, "地図描画", "", "");

				/* オーバレイラー初期化 */
				initOverLayer();

				// アクションバー初期化
				if(ComOther.OptionValidOnOff1.toString().equals("1")){
					Actionbar.showActionbar(getResources().getString(R.string.Map), "0", "1", "1");
				}else{
					Actionbar.showActionbar(getResources().getString(R.string.Map), "0", "0", "1");
				}

				// 端末アイコン表示
				DrawTerminalIcon();

				// 普通モードメニュー
				mMenuMapMenu = new MenuMapMenu(ActMap.this);
				mMenuMapMenu.Initialize();

				// 位置編集モードメニュー
				LinearLayout layout1 = (LinearLayout) findViewById(R.id.map_menu_edit_position);
				mMenuEdit = new MenuMapMenuEditPosition(layout1);
				mMenuEdit.setListener(MenuEditListener);
				mMenuEdit.Initialize();

				// 経路探索モードメニュー
				LinearLayout layout2 = (LinearLayout) findViewById(R.id.map_menu_route_search);
				mMenuRoute = new MenuMapMenuRouteSearch(layout2);
				mMenuRoute.setListener(MenuRouteSearchListener);
				mMenuRoute.Initialize();

				// 住所検索バー
				mAddressSearch = new MenuMapBarAddressSearch(ActMap.this);
				mAddressSearch.Initialize();

				// 経路案内バー
				LinearLayout layout3 = (LinearLayout) findViewById(R.id.map_bar_route_information);
				mRouteInformation = new MenuMapBarRouteInformation(layout3);
				mRouteInformation.setListener(BarRouteListener);
				mRouteInformation.Initialize();

				// メニュー高さを取得
				LinearLayout layout5 = (LinearLayout) findViewById(R.id.map_menu);
				// getHeight returns 0 until the layout has been measured. The value therefore
				// depends on the layout pass having finished before this runs.
				MapMenuHeight = layout5.getHeight();

				// 自社アイコン表示
				ComMap.DrawIconCompany();

				// 到達地目印アイコンの描画
				ComMap.DrawIconLocationPoint();

				// Photo icons are drawn only when option 5 is "1". Otherwise MapPhotoPointOverlay
				// stays registered but empty.
				if(ComOther.OptionValidOnOff5.equals("1")) {
					// 写真アイコンの描画
					ComMap.DrawIconPhotoPoint();
				}

				// A null MapViewMode throws here, so the finally only closes the dialog. Modes
				// other than "1" and "3" leave LastMapViewMode and ThisMapViewMode null, so the
				// later equals calls on them throw.
				if(MapViewMode.equals("1")){
					// 通常モード
					mMenuMapMenu.MapMenu("2");
					setZoomButtonPosition(true);
					// LastMapViewMode decides which mode a position-edit cancel returns to.
					LastMapViewMode = "1";
					ThisMapViewMode = "1";
				}else if(MapViewMode.equals("3")){
					// 経路探索モード
					ComMap.DrawIconOnOffLocationPoint(false);
					ComMap.DrawMarkerLocationPoint(LocationId,paramLocationName,paramLocationLat,paramLocationLon,paramParkingLat,paramParkingLon);
					DrawRouteLocationPoint();
					LastMapViewMode = "3";
					ThisMapViewMode = "3";
				}

				// ソフトキーボードを常に非表示にする。
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			}catch(Exception e){
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}finally{
				// Closing in finally means the dialog goes away even when a step above throws. The
				// steps after the failing one are then skipped.
				mProgressDialog.close();
			}

		}


		/**
		 * <pre>
		 * 設定ファイルの読み取りとアクションバー
		 * 使用設定の取得を行う。
		 * </pre>
		 * @return	true	：初期設定完了
		 * 			false	：初期設定中
		 * @throws Exception
		 */
		private boolean isInitSettings() throws Exception{

			try{

				// オプションの取得
				ComOther.getOptionUsedOnOff(getApplicationContext());

				// オプション1が有効の場合
				if(ComOther.OptionValidOnOff1.equals("1")){
					LOG.ProcessLog(TAG, "アクションバー用のステータス取得", "", "");
					// Status data for the action bar is fetched here, off the UI thread, and only
					// when option 1 is "1".
					Actionbar.getStatusData();
				}

				return true;

			}catch(Exception e){
				throw e;
			}

		}

		/**
		 * OderLayer初期化
		 * @throws Exception
		 */
		private void initOverLayer() throws Exception{
			try {
				// The overlay fields are null until this runs. That is why it is called first in
				// onPostExecute, before any drawing step.
				CompanyOverlay			= new AnnotationOverlay(getApplicationContext());	// 自社位置
				DeviceOverlay			= new AnnotationOverlay(getApplicationContext());	// 現在地
				EditLocationPointOverlay= new AnnotationOverlay(getApplicationContext());	// 編集時到達地
				EditParkingPointOverlay	= new AnnotationOverlay(getApplicationContext());	// 編集時駐車場
				EditParkingPointLineOverlay	= new EditParkingRouteLineOverlay(getApplicationContext(),Color.RED,5);		// 編集時駐車場線
				GoalMarkerOverlay		= new AnnotationOverlay(getApplicationContext());	// 到達地マーカー
				ParkingMarkerOverlay	= new AnnotationOverlay(getApplicationContext());	// 駐車場マーカー
				ToGoalRouteOverlay		= new ToGoalRouteLineOverlay(getApplicationContext(),Color.BLUE,5); // 到達地探索ライン
				ToParkingRouteOverlay	= new ToParkingRouteLineOverlay(getApplicationContext(),Color.RED,5); // 駐車場探索ライン
				LocationPointOverlay	= new AnnotationOverlay(getApplicationContext());	// マネージャの到達地
				MapPhotoPointOverlay	= new AnnotationOverlay(getApplicationContext());	// 写真

				// マーカーイメージ
				Bitmap mHereIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_company);
				CompanyOverlay.setAnnotationImage(mHereIcon);

				Bitmap mDeviceIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_android_point);
				DeviceOverlay.setAnnotationImage(mDeviceIcon);

				Bitmap mLocationIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_location);
				LocationPointOverlay.setAnnotationImage(mLocationIcon);
				EditLocationPointOverlay.setAnnotationImage(mLocationIcon);

				Bitmap mPhotoIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_photo);
				MapPhotoPointOverlay.setAnnotationImage(mPhotoIcon);

				Bitmap mParkingIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_parking);
				EditParkingPointOverlay.setAnnotationImage(mParkingIcon);

				Bitmap mGoalMarkerOverlay = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_maker_goal);
				GoalMarkerOverlay.setAnnotationImage(mGoalMarkerOverlay);

				Bitmap mParkingMarkerOverlay = BitmapFactory.decodeResource(getResources(),R.drawable.ic_map_maker_parking);
				ParkingMarkerOverlay.setAnnotationImage(mParkingMarkerOverlay);

				CompanyOverlay.setAnnotationOverlayListener(ovarlayListener);
				DeviceOverlay.setAnnotationOverlayListener(ovarlayListener);
				EditLocationPointOverlay.setAnnotationOverlayListener(ovarlayListener);
				EditParkingPointOverlay.setAnnotationOverlayListener(ovarlayListener);
				GoalMarkerOverlay.setAnnotationOverlayListener(ovarlayListener);
				ParkingMarkerOverlay.setAnnotationOverlayListener(ovarlayListener);
				LocationPointOverlay.setAnnotationOverlayListener(ovarlayListener);
				MapPhotoPointOverlay.setAnnotationOverlayListener(ovarlayListener);

		        GAMap.addOverlay(CompanyOverlay);
		        GAMap.addOverlay(ToGoalRouteOverlay);
		        GAMap.addOverlay(ToParkingRouteOverlay);
		        GAMap.addOverlay(EditParkingPointLineOverlay);
		        GAMap.addOverlay(MapPhotoPointOverlay);
				GAMap.addOverlay(LocationPointOverlay);
				GAMap.addOverlay(ParkingMarkerOverlay);
				GAMap.addOverlay(GoalMarkerOverlay);
				GAMap.addOverlay(EditParkingPointOverlay);
				GAMap.addOverlay(EditLocationPointOverlay);
				// Overlays are registered in exactly this sequence, with the route lines before
				// the marker overlays. DeviceOverlay must stay the last one added.
				GAMap.addOverlay(DeviceOverlay); // 最後に

			}catch(Exception e){
				throw e;
			}
		}
	}

	/* 住所検索スレッド */
	private class asyncSearchAddress extends AsyncTask<String, Void, Boolean> {

		List<Address> geoAddress	= null;

		@Override
		protected void onPreExecute() {
		try{
			LOG.FunctionLog(TAG, "住所検索スレッド", "", "start");

			/* プログレスダイアログの表示 */
			if(!mProgressDialog.isShowing()){
				mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
			}

		}catch(Exception e){
			LOG.ErrorLog(TAG, "住所検索スレッド", e);
		}

		}

		@Override
		protected Boolean doInBackground(String... params) {

		try{

			String Address = params[0];

			LOG.ProcessLog(TAG, "データ検索", "", "");

			// 入力された住所からデータを検索
			geoAddress = getFromLocationName(Address);

			return true;


		}catch(Exception e){
			LOG.ErrorLog(TAG, "住所検索スレッド", e);
			return false;
		}

		}

		@Override
		protected void onPostExecute(Boolean result) {
		try{


			// geoAddress stays null when the lookup threw, for example when no address was passed
			// and params[0] failed. A null or empty list shows the not-found warning instead of
			// moving the map.
			if(geoAddress != null && geoAddress.size() > 0){
				LOG.ProcessLog(TAG, "検索結果位置を地図に表示", "", "");
				// アドレスをtokyo測地系に変換
				double[] point = CoordConverter.wgs2tokyo(geoAddress.get(0).getLatitude(),geoAddress.get(0).getLongitude());

				ComMap.MoveMapCenter(point[0], point[1]);

				// The keyboard is hidden and the bar closed only when a match was found. On a miss
				// the typed address stays editable.
				ComOther.setKeybordOff(ActMap.this, (EditText)findViewById(R.id.txt_address));
				mAddressSearch.AddressBarVisible(false);
				setCenterPosition(false);
			}else{
				// データが見つからない
				ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A04002W", null,"").show();
			}

			LOG.FunctionLog(TAG, "住所検索スレッド", "", "end");

		}catch(Exception e){
			LOG.ErrorLog(TAG, "住所検索スレッド", e);
		}finally{
			mProgressDialog.close();
		}

		}

	}

	/* 位置編集中止スレッド */
	private class asyncEditPositionCancel extends AsyncTask<Void, Void, Boolean>{

		private String ErrorMessageCode = null;

		@Override
		protected void onPreExecute() {
			try{
				LOG.FunctionLog(TAG, "位置修正中止スレッド", "", "start");

				/* プログレスダイアログの表示 */
				if(!mProgressDialog.isShowing()){
					mProgressDialog.show(ActMap.this, "", "PD00A00002I", "", "");
				}

			}catch(Exception e){
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try{

				return true;

			}catch(Exception e){
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {

			try{
					// The edit menu is reset to button state "1" before it is hidden, so the next
					// edit starts from that state.
					mMenuEdit.EditPositionMenuChangeButton("1");
					mMenuEdit.EditPositionMenuVisible(false);

					// 駐車場マーカ消す
					ComMap.EraseMarkerParkingPoint();

					// 普通モードでMapMenuViewする。
					if(LastMapViewMode.equals("1")){
						LOG.ProcessLog(TAG, "標準モード", "", "");
						ComMap.DrawIconOnOffLocationPoint(true);
						ComMap.DrawIconOnOffPhotoPoint(true);
						mMenuMapMenu.MapMenuVisible(true);
						// メニューサイズに応じてズームボタン位置を調整
						if(mMenuMapMenu.getSize().equals("2")){
							setZoomButtonPosition(true);
						}else{
							setZoomButtonPosition(false);
						}

						// After a cancel, LastMapViewMode becomes "2" and ThisMapViewMode holds
						// the restored mode. For example, cancelling from route mode leaves
						// Last="2" and This="3". A second cancel then matches neither branch and
						// only hides the edit menu.
						LastMapViewMode = "2";
						ThisMapViewMode = "1";
					}else if(LastMapViewMode.equals("3")){
						LOG.ProcessLog(TAG, "ルート探索モード", "", "");
						ComMap.DrawMarkerSearchRouteVisible(true);
						mRouteInformation.RouteBarVisible(true);
						mMenuRoute.SearchRouteMenuVisible(true);
						// メニューサイズに応じてズームボタン位置を調整
						if(mMenuRoute.getSize().equals("2")){
							setZoomButtonPosition(true);
						}else{
							setZoomButtonPosition(false);
						}
						LastMapViewMode = "2";
						ThisMapViewMode = "3";
					}

				LOG.FunctionLog(TAG, "位置修正中止スレッド", "", "end");

			}catch(Exception e){
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
				// The finally still closes the dialog after this return.
				return;
			}finally{
				mProgressDialog.close();
			}

		}

	}

	//#endregion

	//#region --					【ﾒﾆｭｰ・Dialogｸﾘｯｸﾘｽﾅｰ】					--

	// 位置編集モードメニューのリスナー
	MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener MenuEditListener;

	// 経路探索モードメニューのリスナー
	MenuMapMenuRouteSearch.OnMenuMapMenuRouteSearchClickListener MenuRouteSearchListener;

	// 経路案内バーのリスナー
	MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener BarRouteListener;

	// オーバーレイのリスナー
	private AnnotationOverlay.AnnotationOverlayListener ovarlayListener;

	//#endregion

}
