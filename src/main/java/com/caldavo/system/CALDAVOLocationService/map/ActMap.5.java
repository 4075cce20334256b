package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Intent;
import android.os.Bundle;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationDetails;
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
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleEdit;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.IMapListener;

/**
 * Map screen. ThisMapViewMode and LastMapViewMode hold "1" normal, "2" edit or "3" route-search
 * result, and EditObject holds "1" destination or "2" parking. These are compared as strings, so
 * any other value matches no branch.
 */
public class ActMap extends BaseActivity implements
	OnDialogClickListener,
	ComActionbar.OnActionbarClickListener,
	IMapListener,
	MenuMapMenu.OnMenuMapMenuClickListener,
	MenuMapBarAddressSearch.OnMenuMapBarAddressSearchClickListener,
	DlgMapPopupParking.OnDlgMapPopupParkingItemClickListener,
	DlgMapPopupOptional.OnDlgMapPopupOptionalItemClickListener,
	DlgMapPopupDestination.OnDlgMapPopupDestinationItemClickListener,
	DlgMapPopupLocation.OnDlgMapPopupLocationItemClickListener,
	OnLocationChangedListener
{
	// クラス
	private ComMap ComMap = null;

	// メンバ変数
	private String LastMapViewMode;		// 最後の地図表示モード
										// 1:ノーマルモード、2:編集モード、3:ルート探索結果モード

	private String ThisMapViewMode;		// 今回の地図表示モード
										// 1:ノーマルモード、2:編集モード、3:ルート探索結果モード

	private String EditObject;			// 編集対象(編集モードの場合)
										// 1:目的地ポップアップメニュー、2:駐車位置ポップアップメニュー

	private MenuMapMenuEditPosition mMenuEdit;				// 位置修正メニュー
	private MenuMapMenuRouteSearch mMenuRoute;				// ルート編集メニュー
	private MenuMapBarRouteInformation mRouteInformation;	// ルート表示バー

	// 目的地マーカーオーバーレイ
	public AnnotationOverlay GoalMarkerOverlay;

	/**
	 * 遷移先Activityから戻ってきた時の処理の流れです。
	 *
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Any exception in the result handling is logged here and the method returns, so the
		// remaining steps of that case are skipped.
		try {
			// 親クラスの処理
			super.onActivityResult(requestCode, resultCode, data);

			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

			// Each case matches a request code used when starting another screen. 5040 is the code
			// passed for schedule editing below. Codes not listed are ignored.
			switch(requestCode)
			{
			////////////////////////////////////////////////
			// 地図表示設定
			////////////////////////////////////////////////
			case 4030:

				LOG.ProcessLog(TAG, "設定値の取得", "", "地図表示設定画面から復帰");

				//////////////////////////////////////////////////
				// 検索パラメータを取得
				//////////////////////////////////////////////////
				Bundle bundle = data.getExtras();
				// getBoolean returns false for a missing key, so an absent flag is treated as
				// unchanged.
				boolean MapSettingChange = bundle.getBoolean("MapSettingChange");				// 地図表示設定
				boolean ChangeLocationIcon = bundle.getBoolean("ChangeLocationIcon");			// 地点位置アイコン
				boolean ChangeVisitOnlyIcon = bundle.getBoolean("ChangeVisitOnlyIcon");			// 訪問のみアイコン
				boolean ChangeLocationLabel = bundle.getBoolean("ChangeLocationLabel");			// 地点ラベル表示
				boolean ChangePhotoIcon = bundle.getBoolean("ChangePhotoIcon");					// 写真位置アイコン
				boolean ChangeMovement = bundle.getBoolean("ChangeMovement");					// 表示区間
				boolean ChangeTollRoad = bundle.getBoolean("ChangeTollRoad");					// 有料道路使用
				boolean SearchRouteResult = bundle.getBoolean("SearchRouteResult");				// ルート表示タイミング

				// ＜ノーマルモードの場合＞
				if(ThisMapViewMode.equals("1"))
				{
					LOG.ProcessLog(TAG, "ノーマルモード", "", "");

					// ＜地図表示設定画面からOKボタンで戻ってきた場合＞
					if(MapSettingChange == true)
					{
						// ＜地点位置アイコン、訪問のみアイコンを変更した場合＞
						if(ChangeLocationIcon == true || ChangeVisitOnlyIcon == true)
						{
							LOG.ProcessLog(TAG, "地点位置アイコンの再描画", "", "");
							// 地点位置アイコンを再描画
							ComMap.DrawIconLocationPoint();
						}

						// ＜写真位置アイコンを変更した場合＞
						if(ChangePhotoIcon == true)
						{
							// 項目設定フラグが有効の場合
							if(ComOther.OptionValidOnOff5.equals("1"))
							{
								LOG.ProcessLog(TAG, "写真位置アイコンの表示切替", "", "");
								// 写真位置アイコンを表示切替
								ComMap.DrawIconOnOffPhotoPoint(true);
							}
						}
					}
				}
				// ＜ルート探索モードの場合＞
				else if(ThisMapViewMode.equals("3"))
				{
					LOG.ProcessLog(TAG, "ルート探索モード", "", "");

					// ＜地図表示設定画面からOKボタンで戻ってきた場合＞
					if(MapSettingChange == true)
					{
						// ＜地点位置アイコン、訪問のみアイコンを変更した場合＞
						if(ChangeLocationIcon == true || ChangeVisitOnlyIcon == true)
						{
							LOG.ProcessLog(TAG, "地点位置アイコンの再描画", "", "");
							// 地点位置アイコンを再描画
							ComMap.DrawIconLocationPoint();
						}

						// 地点位置アイコンの表示を切替
						ComMap.DrawIconOnOffLocationPoint(false);

						// ＜写真位置アイコンを変更した場合＞
						if(ChangePhotoIcon == true)
						{
							// 項目設定フラグが有効の場合
							if(ComOther.OptionValidOnOff5.equals("1"))
							{
								LOG.ProcessLog(TAG, "写真位置アイコンの表示切替", "", "");
								// 写真位置アイコンを表示切替
								ComMap.DrawIconOnOffPhotoPoint(true);
							}
						}

						// ＜ルートオプションが変更された場合＞
						if(ChangeMovement == true || ChangeTollRoad == true || SearchRouteResult == true)
						{
							// Reads the first annotation's option array. It assumes at least one
							// annotation and at least nine fields. Index 8 is the marker type: "1"
							// location, "2" optional, "3" company. Indexes 4 to 7 must parse as
							// numbers. A bad index or number throws and is caught by the outer
							// handler, so no route is redrawn.
							LOG.ProcessLog(TAG, "目的地アイコンのオプション情報を取得", "", "");
							// 目的地アイコンのオプション情報を取得
							String[] ToMarkerOption = GoalMarkerOverlay.getAnnotations()[0].option;

							// マーカー描画種別
							String ToPointType = ToMarkerOption[8];

							// マーカー描画種別が地点の場合
							if(ToPointType.equals("1"))
							{
								// In each branch the marker is redrawn first and then the route
								// for that marker type is drawn.
								LOG.ProcessLog(TAG, "現在位置から地点までのルート表示", "", "");

								// ルート検索時の地点位置マーカーを描画
								ComMap.DrawMarkerLocationPoint(ToMarkerOption[1], ToMarkerOption[2],
										Double.parseDouble(ToMarkerOption[4]), Double.parseDouble(ToMarkerOption[5]),
										Double.parseDouble(ToMarkerOption[6]), Double.parseDouble(ToMarkerOption[7]));

								// 位置間のルートを描画
								this.DrawRouteLocationPoint();
							}
							// マーカー描画種別が任意位置の場合
							else if(ToPointType.equals("2"))
							{
								// The optional point's position comes from ComMap, not from the
								// option array.
								LOG.ProcessLog(TAG, "現在位置から任意位置までのルート表示", "", "");

								// ルート検索時の任意位置マーカーを描画
								ComMap.DrawMarkerOptionalPoint(ComMap.OptionalLat(), ComMap.OptionalLon());

								// 位置間のルートを描画
								this.DrawRouteOptionalPoint();
							}
							// マーカー描画種別が自社の場合
							else if(ToPointType.equals("3"))
							{
								// The company position comes from AppSettings, not from the option
								// array.
								LOG.ProcessLog(TAG, "現在位置から自社までのルート表示", "", "");

								// ルート検索時の自社マーカーを描画
								ComMap.DrawMarkerCompanyPoint(AppSettings.CompanyLat(), AppSettings.CompanyLon());

								// 位置間のルートを描画
								this.DrawRouteCompanyPoint();
							}
						}
					}
				}

				// Edit mode "2" gets no redraw after the settings screen.
				break;
			////////////////////////////////////////////////
			// 写真詳細ダイアログ
			////////////////////////////////////////////////
			case 8310:

				LOG.ProcessLog(TAG, "写真位置アイコンの描画", "", "写真詳細ダイアログから復帰");

				// 写真位置アイコンを描画
            	this.ComMap.DrawIconPhotoPoint();

				break;
            ////////////////////////////////////////////////
            // 地点情報登録
            ////////////////////////////////////////////////
            case 8230:

                LOG.ProcessLog(TAG, "地点位置アイコンの描画", "", "「地点情報登録」画面から復帰");

                //地点位置アイコンを描画
            	this.ComMap.DrawIconLocationPoint();
                break;

            ////////////////////////////////////////////////
            // スケジュール編集
            ////////////////////////////////////////////////
            case 5040:

                // The location icons are redrawn only in normal mode, so the route-result and edit
                // views keep their current markers.
                LOG.ProcessLog(TAG, "遷移先Activityからのリターン", "", "スケジュール編集画面");

                // 地図表示モードが「ノーマルモード」の場合のみ地点位置アイコンを再描画
                if (ThisMapViewMode.equals("1")) {
                    //地点位置アイコンを描画
                	this.ComMap.DrawIconLocationPoint();
                }
            	break;

            ////////////////////////////////////////////////
            // 位置マーカー検索
            ////////////////////////////////////////////////
            case 8220:

                // 選択された位置情報を取得
                if (resultCode == RESULT_OK) {
                    // The returned data is read only on RESULT_OK.
                    Bundle b = data.getExtras();
                    String LocationId = b.getString("LocationId");

                    //ＤＢチェック
                    if (!ComMap.SearchLocationId(LocationId)) {
                    	// Shown when the returned LocationId is not found by SearchLocationId. The
                    	// map is not moved in that case.
                    	ComMessage.showAlertDialog(
                                getApplicationContext(),
                                getSupportFragmentManager(),
                                "PD00A04003W",
                                null,
                                "").show();
                    } else {
                        //地点情報取得
                        double Lat = b.getDouble("Latitude");
                        // getDouble returns 0.0 for a missing key.
                        double Lon = b.getDouble("Longitude");

                        // A null or empty LocationId skips centring even after the database check
                        // passes.
                        if (null != LocationId && !LocationId.equals("")) {
                        	//センター設定
                            setCenterPosition(false);

                            LOG.ProcessLog(TAG, "地点の中心表示", "", "LocationId=" + LocationId);

                            // 地点の中心表示
                            ComMap.MoveMapCenter(Lat, Lon);
                        }//End - if (null != LocationId && !LocationId.equals("")) {
                    }
                }//End - if (resultCode == RESULT_OK) {

                break;
			}


			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}
	}

	/**
	 * 駐車位置ポップアップメニュー　「駐車位置の修正」
	 */
	@Override
	public void onDlgMapPopupParkingItemEditParkingPoint(String LocationId, String LocationName, double Lat, double Lon, double Height, double Level) {
		try {
			LOG.FunctionLog(TAG, "駐車位置ポップアップメニュー　「駐車位置の修正」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  //ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			// Every position-edit entry point sets the same state. Route bar and route menu are
			// hidden, the edit menu is shown, and LastMapViewMode is "3" so the previous mode is
			// the route result. Only EditObject differs. Here it is "2", parking.
			ThisMapViewMode = "2";
			EditObject = "2";

			LOG.FunctionLog(TAG, "駐車位置ポップアップメニュー　「駐車位置の修正」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "駐車位置ポップアップメニュー　「駐車位置の修正」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「地点詳細情報を表示」
	 */
	@Override
	public void onDlgMapPopupDestinationItemShowLocationDetail(String LocationId, String LocationName) {
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", "", "start");

			// 地点詳細画面へ飛ぶ
            final Intent intent = new Intent(getApplicationContext(), ActLocationDetails.class);
            intent.putExtra("LocationId", LocationId);
            // Started without a request code, so returning from this screen does not reach
            // onActivityResult.
            startActivity(intent);
            // Called right after startActivity so the transition applies to this launch.
            ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「地点位置の修正」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEditLocationPoint(String LocationId, String LocationName, double Lat, double Lon, double Height, double Level) {
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  	//ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			ThisMapViewMode = "2";
			// "1" marks the destination as the edit target. The marker drawn above is the same
			// parking marker call used by the parking handlers.
			EditObject = "1";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「駐車位置の登録」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEntryParkingPoint(String LocationId, String LocationName, double Lat, double Lon, double Height, double Level) {
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  //ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			ThisMapViewMode = "2";
			// "2" marks the parking position as the edit target, as in the other parking handlers.
			EditObject = "2";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「駐車位置の修正」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEditParkingPoint(String LocationId,String LocationName, double Lat, double Lon, double Height, double Level) {
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」", "", "start");

			//ルートバー非表示
			mRouteInformation.RouteBarVisible(false);			//ルート表示バー
			mMenuRoute.SearchRouteMenuVisible(false);  //ルートメニュー

			// 駐車位置マーカー描画
			ComMap.DrawMarkerParkingPoint(LocationId,Lat,Lon,Height,Level);

			//位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);	//位置の修正メニュー

			// 地図表示モードを編集モードに変更
			LastMapViewMode = "3";	//ルート探索結果
			ThisMapViewMode = "2";
			// Same state as the parking popup's edit entry, with EditObject "2".
			EditObject = "2";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」", e);
		}
	}

	/**
	 * 目的地ポップアップメニュー　「スケジュールの登録」
	 */
	@Override
	public void onDlgMapPopupDestinationItemEntrySchedule(String LocationId, String LocationName) {
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「スケジュールの登録」", "", "start");

	        // 業務日付
			String	CurDate = ComOther.getNowDate();

	        // スケジュール編集画面へ飛ぶ
			final Intent ActScheduleEdit = new Intent(getApplicationContext(), ActScheduleEdit.class);
			ActScheduleEdit.setAction(Intent.ACTION_VIEW);
			// Mode "1" with an empty ScheduleNo opens the editor for a new entry for this
			// location.
			ActScheduleEdit.putExtra("Mode","1");
			ActScheduleEdit.putExtra("BusinessDate",CurDate);	// 業務日付
			ActScheduleEdit.putExtra("ScheduleNo","");
			ActScheduleEdit.putExtra("LocationId",LocationId);
			ActScheduleEdit.putExtra("LocationName",LocationName);
            // The result comes back as request code 5040, which redraws the location icons only in
            // normal mode.
            startActivityForResult(ActScheduleEdit, 5040);
			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「スケジュールの登録」", "", "end");
		}
		catch(Exception e) {
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「スケジュールの登録」", e);
		}
	}
}
