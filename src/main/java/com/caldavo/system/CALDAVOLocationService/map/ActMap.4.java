package com.caldavo.system.CALDAVOLocationService.map;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.ZoomControls;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress2;
import com.caldavo.system.CALDAVOLocationService.common.message.OnDialogClickListener;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationEntry;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationSearch;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupDestination;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupLocation;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupOptional;
import com.caldavo.system.CALDAVOLocationService.map.dialog.DlgMapPopupParking;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarAddressSearch;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenu;
import com.caldavo.system.CALDAVOLocationService.schedule.ActScheduleEdit;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import caldavo.devcomponent.ga_android.tile.IMapListener;

/**
 * Map screen that receives taps from the action bar, the map menu, the address bar and the map
 * popups, as well as location changes.
 */
public class ActMap extends BaseActivity
		implements OnDialogClickListener, ComActionbar.OnActionbarClickListener, IMapListener
		, MenuMapMenu.OnMenuMapMenuClickListener, MenuMapBarAddressSearch.OnMenuMapBarAddressSearchClickListener
		, DlgMapPopupParking.OnDlgMapPopupParkingItemClickListener, DlgMapPopupOptional.OnDlgMapPopupOptionalItemClickListener
		, DlgMapPopupDestination.OnDlgMapPopupDestinationItemClickListener, DlgMapPopupLocation.OnDlgMapPopupLocationItemClickListener
		, OnLocationChangedListener{

	//非同期処理表示状態用思いフラグメントダイアログ
	private static DlgProgress2 mProgressDialog = new DlgProgress2();
	//地図制御クラス
	private ComMap ComMap = null;

	//前回の地図表示モード
	private String LastMapViewMode;
	//今回の地図表示モード
	private String ThisMapViewMode;

	//地図上メニュー
	private MenuMapMenu mMenuMapMenu;
	//住所検索バー
	private MenuMapBarAddressSearch mAddressSearch;
	//地図上メニュー表示時の高さ
	private int MapMenuHeight;

	@Override
	public void onMenuMapMenuBtnLocationSearch() {
	    //地点検索ボタン押下時イベント
		try {

			LOG.FunctionLog(TAG, "地図メニュー　地点検索ボタン押下時イベント", "", "start");

			//呼出画面初期化
		    Intent intent = new Intent(getApplicationContext(), ActLocationSearch.class);

		    //地点検索画面呼出
			startActivityForResult(intent, 8220);

			ActivityTransition.overridePendingTransition(this, 1);

			LOG.FunctionLog(TAG, "地図メニュー　地点検索ボタン押下時イベント", "", "end");

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "地図メニュー　地点検索ボタン押下時イベント", e);
		}
	}

	@Override
	public void onMenuMapMenuBtnGoBackCompany() {
  	  //自社へ戻るボタン押下時イベント
		try {

		    LOG.FunctionLog(TAG, "地図メニュー　自社へ戻るボタン押下時イベント", "", "start");

            //自社へ戻る
            DrawRouteCompanyPoint();

            LOG.FunctionLog(TAG, "地図メニュー　自社へ戻るボタン押下時イベント", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　自社へ戻るボタン押下時イベント", e);
        }
	}

	@Override
	public void onMenuMapMenuBtnSettings() {
  	  //設定ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "地図メニュー　設定ボタン押下時イベント", "", "start");

            //地図設定表示
            showMapSettings();

            LOG.FunctionLog(TAG, "地図メニュー　設定ボタン押下時イベント", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　設定ボタン押下時イベント", e);
        }
	}

	@Override
	public void onMenuMapBarAddressSearchBtnSearch() {
	    //検索ボタン押下時イベント
		try {

			LOG.FunctionLog(TAG, "住所検索バー　検索ボタン押下イベント", "", "start");

            // 住所
            EditText txt_address = (EditText)findViewById(R.id.txt_address);

            //入力チェック
            if(txt_address.getText().toString().trim().equals("")){
                //未入力
    			ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), "PD00A04001W", null)
    			        .show();
                return;
            }

            //住所からLatLngを取得した後、LatLngに表示範囲を移動
            new asyncSearchAddress().execute(txt_address.getText().toString());

			LOG.FunctionLog(TAG, "住所検索バー　検索ボタン押下イベント", "", "end");

		} catch (Exception e) {
			LOG.ErrorLog(TAG, "住所検索バー　検索ボタン押下イベント", e);
		}
	}
	/**
	 * Returns at most one geocoder hit for the text, or null when nothing matches or the lookup
	 * throws, so null is the only "not found" result callers need to check.
	 */
	private List<Address> getFromLocationName(String address){
		Geocoder     geocoder;
        List<Address> geoResult;

		geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		try{
		    // The lookup blocks until the geocoder answers, so it must not run on the UI thread.
		    geoResult = geocoder.getFromLocationName(address,1);
		    // An empty result list is turned into null here.
		    if(geoResult!=null && geoResult.size()>0){
		        return geoResult;
		    }
		}catch(IOException e){
		} catch (Exception e) {
		}
		return null;
	}


	@Override
	public void onDlgMapPopupOptionalItemRouteSearchLocation(Double Latitude, Double Longitude) {
  	  //このポイントまでのルートを探索ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「この位置までのルートを探索」", "", "start");

            //プログレスダイアログが表示されていなければ表示
            if(mProgressDialog.isShowing() == false){
                //プログレスダイアログを表示する
                mProgressDialog.show(this, "", "PD00A00002I", "", "");
            }

            //メニューバーを非表示
            if(ThisMapViewMode.equals("1") ==true){
                mAddressSearch.AddressBarVisible(false);
                mMenuMapMenu.MapMenuVisible(false);
            }

            //自分の位置アイコンを非表示
            ComMap.DrawIconOnOffLocationPoint(false);

            //任意ポイント
            ComMap.DrawMarkerOptionalPoint(Latitude,Longitude);
            //ルート線描画
            DrawRouteOptionalPoint();

            // The previous mode is always recorded as "1", whatever the mode was on entry, and
            // both modes change only after the route drawing returns without throwing.
            LastMapViewMode = "1";
            ThisMapViewMode = "3";

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「この位置までのルートを探索」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「この位置までのルートを探索」", e);
        }
	}

	@Override
	public void onDlgMapPopupOptionalItemEntryLocation(Double Latitude, Double Longitude) {
	    //地点情報の登録ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「地点情報の登録」", "", "start");

            //呼出画面初期化
            Intent intent = new Intent(getApplicationContext(), ActLocationEntry.class);

            intent.putExtra("Latitude", Latitude);
            intent.putExtra("Longitude",Longitude);

            //地点登録画面呼出
            startActivityForResult(intent, 8230);

            ActivityTransition.overridePendingTransition(this, 1);

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「地点情報の登録」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「地点情報の登録」", e);
        }
	}

	@Override
	public void onDlgMapPopupOptionalItemAddPhoto(Double Latitude, Double Longitude) {
	    //写真の追加ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「写真の追加」", "", "start");

            //呼出画面初期化
            Intent intent = new Intent(getApplicationContext(), ActPhotoDetail.class);

            // The photo screen gets an empty PhotoId along with the tapped coordinates, and,
            // unlike the other screens opened from this popup, no custom transition is applied.
            intent.putExtra("PhotoId", "");
            intent.putExtra("Latitude", Latitude);
            intent.putExtra("Longitude",Longitude);

            //写真編集画面呼出
            startActivityForResult(intent, 8310);

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「写真の追加」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「写真の追加」", e);
        }
	}

	@Override
	public void onDlgMapPopupOptionalItemEntryUnscheduledVisit(Double Latitude, Double Longitude) {
	    //任意ポップアップメニュー　「予定外訪問の実績報告」ボタン押下時イベント
        try {

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「予定外訪問の実績報告」", "", "start");

            //業務日付の取得
            String BusinessDate = ComOther.getNowDate();

            //呼出画面初期化
            Intent intent = new Intent(getApplicationContext(), ActScheduleEdit.class);
            // Mode "2", an empty ScheduleNo and today's date as BusinessDate are sent together to
            // the schedule edit screen.
            intent.setAction(Intent.ACTION_VIEW);
            //Mode=2で予定外訪問を作成する
            intent.putExtra("Mode",          "2");
            intent.putExtra("BusinessDate",  BusinessDate);
            intent.putExtra("ScheduleNo",    "");
            //スケジュール編集画面呼出
            startActivityForResult(intent, 5040);

            ActivityTransition.overridePendingTransition(this, 1);

            LOG.FunctionLog(TAG, "任意ポップアップメニュー　「予定外訪問の実績報告」", "", "end");

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "任意ポップアップメニュー　「予定外訪問の実績報告」", e);
        }
	}

	/*
	 * 画面制御
	 * ***********************************************************************************************
	 * 機能　　：ズームのボタン表示制御
	 * 引数　　：Scale…true=地図上メニュー表示、false=非表示
	 * ***********************************************************************************************
	 */
	private void setZoomButtonPosition(boolean Scale) throws Exception{

		try{

			ZoomControls zoom = (ZoomControls) findViewById(R.id.zoomControls_Map);

			//地図上メニューの高さ分ずらす
			if(Scale == true){

				// setPadding takes pixels, so MapMenuHeight must hold the menu height in pixels
				// for the zoom buttons to clear the open menu.
				zoom.setPadding(0, 0, 0,MapMenuHeight);

			}else{

				// Resets the padding so the zoom buttons sit at the bottom edge again once the
				// menu is hidden.
				zoom.setPadding(0, 0, 0,0);

			}

		}catch(Exception e) {
			//エラー
			throw e;

		}

	}

	/*
	 * ***********************************************************************************************
	 * 機能　：地図設定画面を呼び出す
	 * 引数　：
	 * ***********************************************************************************************
	 */
	private  void showMapSettings() throws Exception{

		try{

			//呼出画面初期化
		    Intent intent = new Intent(getApplicationContext(), ActMapSettings.class);
			// The settings screen receives 4010 as its back request code, which differs from the
			// 4030 it is started with.
			intent.putExtra("BackRequestCode", 4010);
			//地図表示オプション入力画面呼出
			startActivityForResult(intent, 4030);

			ActivityTransition.overridePendingTransition(this, 1);

		}catch(Exception e){

			throw e;

		}

	}

}
