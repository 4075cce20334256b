package com.caldavo.system.CALDAVOLocationService.map;
import android.os.AsyncTask;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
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
import java.util.ArrayList;
import java.util.List;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;
import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * マップ
 */
public class ActMap extends BaseActivity implements OnDialogClickListener, ComActionbar.OnActionbarClickListener, IMapListener, MenuMapMenu.OnMenuMapMenuClickListener, MenuMapBarAddressSearch.OnMenuMapBarAddressSearchClickListener, DlgMapPopupParking.OnDlgMapPopupParkingItemClickListener, DlgMapPopupOptional.OnDlgMapPopupOptionalItemClickListener, DlgMapPopupDestination.OnDlgMapPopupDestinationItemClickListener, DlgMapPopupLocation.OnDlgMapPopupLocationItemClickListener, OnLocationChangedListener {

	/**
	 * Static, so every ActMap instance and both tasks share one progress dialog. Each task shows
	 * it only if it is not already showing, and closes it in its finally block on every path.
	 */
	private static DlgProgress2 mProgressDialog = new DlgProgress2();

	/**
	 * This field shares its name with the ComMap class. In expressions such as ComMap.Latitude(),
	 * the name means this field. In type positions such as ComMap.clsSearchRouteResult, it means
	 * the class.
	 */
	private ComMap ComMap = null;

	public GAMapView GAMap = null;

	/**
	 * Only the first annotation is read. Its option array holds 1: location ID, 4/5: location
	 * lat/lon and 6/7: parking lat/lon.
	 */
	public AnnotationOverlay EditLocationPointOverlay;	// 地点位置修正用Overlay
	public AnnotationOverlay EditParkingPointOverlay;	// 駐車位置修正用Overlay

	public ActMap.ToParkingRouteLineOverlay ToParkingRouteOverlay;	// 現在地から駐車位置のルートOverlay
	public ActMap.ToGoalRouteLineOverlay ToGoalRouteOverlay;		// 駐車位置から地点位置へのルートOverlay

	/**
	 * "1" is location edit mode, "2" is standard and "3" is route search result.
	 * asyncEditPositionSettlement acts only on "1" and "3", then resets this to "2".
	 */
	private String LastMapViewMode;//２つ前の表示状態のＩＤ
	private String ThisMapViewMode;//前の表示状態のＩＤ
	/**
	 * Any value other than "1" or "2" makes asyncEditPositionSettlement return true without
	 * updating anything.
	 */
	private String EditObject;//修正対象（1:地点位置、2:駐車位置
	private MenuMapMenu mMenuMapMenu;//メニュー
	private MenuMapMenuEditPosition mMenuEdit;//位置修正機能メニュー
	private MenuMapMenuRouteSearch mMenuRoute;//ルート検索機能メニュー
	private MenuMapBarRouteInformation mRouteInformation;//ルート案内バー
 
	private class asyncDrawRouteLocationPoint extends AsyncTask<Void, Void, Boolean> {
		
		private List<ComMap.clsSearchRouteResult> SearchRouteResult = null;//ルート検索結果一覧
		private ComMap.clsSearchRouteResult SearchRouteResult1 = new ComMap.clsSearchRouteResult();//ルート検索結果（現在位置～駐車場または地点位置）
		private ComMap.clsSearchRouteResult SearchRouteResult2 = new ComMap.clsSearchRouteResult();//ルート検索結果（駐車場～地点位置）
		
		   /**
		    * 地点位置ルートの描画スレッド
		    * [ 概要 ]
		    * 　メイン処理前処理。
		    * [ 説明 ]
		    * メイン処理の前に処理を行う
		    */
		@Override
		protected void onPreExecute(){
			try{			
				
	            //ログの出力 スレッド開始
				String ProcessName = "地点位置ルートの描画スレッド";
	            String LogMessage = "";
	            LOG.FunctionLog( TAG, ProcessName, LogMessage, "start" );			

				//「お待ちください」ダイアログ表示
				if(!mProgressDialog.isShowing()){
					mProgressDialog.show( ActMap.this, "", "PD00A00002I", "", "" );
				}
				//地点位置ルートの検索結果を消去
				ComMap.EraseRoute();
				//ルート検索結果のマーカーを表示
				ComMap.DrawMarkerSearchRouteVisible(true);
				
			}
            catch( Exception e ){
            	
                 //ログの出力 エラー処理
                String ProcessName = "地点位置ルートの描画スレッド";
                LOG.ErrorLog( TAG, ProcessName, e );
            }		
		}
	   /**
	    * 地点位置ルートの処理スレッド
	    * [ 概要 ]
	    * 　メイン処理。
	    * [ 説明 ]
	    * 地点位置ルートの処理を行う
	    */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try{
                // The list is rebuilt on every run and passed to the route bar in onPostExecute.
                // In each branch that reaches a return true, it ends up with one or two entries.
                SearchRouteResult = new ArrayList<ComMap.clsSearchRouteResult>();

				// 現在位置・地点位置・駐車位置が探索範囲内の場合
                if (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(), ComMap.Longitude())
                        && ComMap.isInRangeSearchRouteLatLon(ComMap.LocationLat(), ComMap.LocationLon())
                        && ComMap.isInRangeSearchRouteLatLon(ComMap.ParkingLat(), ComMap.ParkingLon()))
                {
                    // 地点位置と駐車場が同じ座標の場合
					if (ComMap.LocationLat() == ComMap.ParkingLat() && ComMap.LocationLon() == ComMap.ParkingLon()) {
                        // ルートを取得（現在位置→地点位置）
                        LOG.ProcessLog(TAG, "[Android現在位置～地点位置]ルートを検索", "", "");
                        // Location and parking coordinates are exactly equal (double ==), so only
                        // the single current→location leg is searched. The second result stays
                        // unused.
                        LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                        if (!ComMap.SearchRoute(ComMap.Latitude(), ComMap.Longitude(), ComMap.LocationLat(), ComMap.LocationLon(), AppSettings.Movement(), SearchRouteResult1)) {
                            return false;
                        }
                        SearchRouteResult1.Movement = AppSettings.Movement();
                        SearchRouteResult1.RouteName = "現在地→目的地";
                        SearchRouteResult.add(SearchRouteResult1);
					} else {
                        // ルートを取得（現在位置→駐車位置）
                        LOG.ProcessLog(TAG, "[Android現在位置～駐車位置]ルートを検索", "", "");
                        LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                        if (!ComMap.SearchRoute(ComMap.Latitude(), ComMap.Longitude(), ComMap.ParkingLat(), ComMap.ParkingLon(), AppSettings.Movement(), SearchRouteResult1)) {
                            return false;
                        }
                        LOG.ProcessLog(TAG, "現在地→駐車場緯度経度リストに設定", "", "");
                        SearchRouteResult1.Movement = AppSettings.Movement();
                        SearchRouteResult1.RouteName = "現在地→駐車場";
                        SearchRouteResult.add(SearchRouteResult1);//結果リスト格納

                        // ルートを取得（駐車位置→地点位置）
                        LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
                        // The parking→location leg always uses movement "2", whatever the app
                        // setting is. onPostExecute draws it in blue.
                        if (!ComMap.SearchRoute(ComMap.ParkingLat(), ComMap.ParkingLon(), ComMap.LocationLat(), ComMap.LocationLon(), "2", SearchRouteResult2)) {
                            return false;
                        }
                        LOG.ProcessLog(TAG, "駐車場→目的地緯度経度リストに設定", "", "");
                        SearchRouteResult2.Movement = "2";
                        SearchRouteResult2.RouteName = "駐車場→目的地";
                        SearchRouteResult.add(SearchRouteResult2);//結果リスト格納
                    }

                    return true;
                }else{

                    // If any of the three points is out of range, two results with empty RouteName
                    // are added and true is returned. SearchRouteResult2 is replaced, so no
                    // partial data from an earlier run is kept.
                    LOG.ProcessLog( TAG, "緯度経度が範囲外なので、描画されているルートを消去", "","" );

                    SearchRouteResult1.Movement = AppSettings.Movement();
                    SearchRouteResult1.RouteName = "";
                    SearchRouteResult.add(SearchRouteResult1);

                    SearchRouteResult2 = new ComMap.clsSearchRouteResult();
                    SearchRouteResult2.Movement = "2";
                    SearchRouteResult2.RouteName = "";
                    SearchRouteResult.add(SearchRouteResult2);
                    	
                    return true;
                	
                }


			}
            catch( Exception e ){
            	 
            	String ProcessName = "地点位置ルートの描画スレッド";
                LOG.ErrorLog( TAG, ProcessName, e );
				return false;
			}
		}

		@Override
		protected void onPostExecute( Boolean Result ){
			 
			try{
				
                // The range is checked again here instead of reading Result. The bar is shown or
                // hidden based on the coordinates current at this point.
                if( (ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(), ComMap.Longitude()))
                        && (ComMap.isInRangeSearchRouteLatLon(ComMap.LocationLat(),ComMap.LocationLon()))
                        && (ComMap.isInRangeSearchRouteLatLon(ComMap.ParkingLat(),ComMap.ParkingLon()))) {

                    // Movement "1" (car) draws the first leg in red. Any other value (walking)
                    // draws it in blue.
                    int color;
                    // If a search returned false before Movement was set, this throws. The
                    // exception is logged and the finally block still closes the dialog.
                    if(SearchRouteResult1.Movement.equals("1")) {
                        color = 0xffff0000;
                    // 車
                    }else{
                        color = 0xff0000ff;
                        // 歩行
                    }
                    // 地点位置と駐車位置が同じ場合
                    if ((ComMap.LocationLat() == ComMap.ParkingLat()) && (ComMap.LocationLon() == ComMap.ParkingLon())) {
                        //現在地から目的地（地点位置）のルート
                        ToParkingRouteOverlay.setRoutePointList(SearchRouteResult1.PointList, color );
                        ToParkingRouteOverlay.invalidate();
                        }else{
                        //現在地から駐車場のルート
                        ToParkingRouteOverlay.setRoutePointList(SearchRouteResult1.PointList, color);
                        //駐車場から目的地（地点位置）のルート
                        ToGoalRouteOverlay.setRoutePointList(SearchRouteResult2.PointList, 0xff0000ff);
                        //現在地から駐車場のオーバーレイ表示
                        ToParkingRouteOverlay.invalidate();
                        //駐車場から目的地（地点位置）のオーバーレイ表示
                        ToGoalRouteOverlay.invalidate();
                    }
                    //ルート案内バーへ設定
                    mRouteInformation.RouteBarViewData(AppSettings.Movement(), SearchRouteResult);
                    //ルート案内バーを表示する
                    mRouteInformation.RouteBar("2");

                }else {
                    //経度緯度情報が範囲外の場合
                    //ルート案内バーを非表示にする
                    mRouteInformation.RouteBarVisible(false);
                }

				//ルート機能メニューを表示する
				mMenuRoute.SearchRouteMenu("2");

				setZoomButtonPosition(true);
				// "0" fits the current and location points into the view. "1" centres on the
				// current position and "2" on the location point. Any other value leaves the map
				// as it is.
				if(AppSettings.SearchRouteResultMap().equals("0")){//現在地と地点位置の中間点位置　を選択した場合
					
					//現在地と地点位置を含む地図スケールを求める
					int ScaleLevel = GaMapTools.setRouteResultScale( GAMap, ComMap.Latitude(), ComMap.Longitude(), ComMap.LocationLat(), ComMap.LocationLon());

					//地図スケールを設定
					ComMap.setScaleLevel(  ScaleLevel );
					//地図中心位置を設定
					setCenterPosition(false);
	
				}else if(AppSettings.SearchRouteResultMap().equals("1")){//現在地点を選択した場合
					//現在地が中心及びスケール値
					GAMap.setCenterWithScale(new DPoint(ComMap.Longitude(), ComMap.Latitude()), 10000.0F);
					//地図スケールを設定
					ComMap.setScaleLevel(  0x9 );
					//地図中心位置を設定
					setCenterPosition(true);
	
				}else if(AppSettings.SearchRouteResultMap().equals("2")){//地点位置を選択した場合
					//地点位置が中心及びスケール値
					GAMap.setCenterWithScale(new DPoint(ComMap.LocationLon(), ComMap.LocationLat()), 10000.0F);
					//地図スケールを設定
					ComMap.setScaleLevel(  0x9 );
					//地図中心位置を設定
					setCenterPosition(false);

				}

                //ログの出力 正常終了
                String ProcessName = "地点位置ルートの描画スレッド";
                String LogMessage = "";
                LOG.FunctionLog( TAG, ProcessName, LogMessage, "end" );

			}catch (Exception e) {
				//例外処理
				String ProcessName = "地点位置ルートの描画スレッド";
				LOG.ErrorLog( TAG, ProcessName, e );

			}finally{
				//「お待ちください」ダイアログ非表示
				mProgressDialog.close();
				
			}
		}
	}

	// マップ（地点位置・駐車場）を更新する
	private class asyncEditPositionSettlement extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Set only when an update call returns false. It stays null when false comes from an empty
		 * overlay or an exception.
		 */
		private String ErrorMessageCode = null;//エラーメッセージコード
		   /**
		    * 位置修正確定スレッド 
		    * [ 概要 ]
		    * 　メイン処理前処理。
		    * [ 説明 ]
		    * メイン処理の前に処理を行う
		    */
		@Override
		protected void onPreExecute(){
            try{
                //ログの出力 スレッド開始
                String ProcessName = "位置修正確定スレッド";
                String LogMessage = "";
                LOG.FunctionLog( TAG, ProcessName, LogMessage, "start" );
            	//「お待ちください」ダイアログ表示
            	if(!mProgressDialog.isShowing()){
           		    mProgressDialog.show( ActMap.this, "", "PD00A00002I", "", "" );
           		}
            	 
            }
            catch(Exception e ){
            	//例外処理
            	String ProcessName = "位置修正確定スレッド";
            	LOG.ErrorLog( TAG, ProcessName, e );
            }
            
		}	

	   /**
	    * 位置修正確定スレッド
	    * [ 概要 ]
	    * 　メイン処理。
	    * [ 説明 ]
	    * マップ（地点位置・駐車場）を更新する
	    */
		@Override
		protected Boolean doInBackground(Void... arg0) {

			try {
				
				// 更新対象が「１：地点位置」の場合
                if(EditObject.equals("1")){
                	// Without an edit annotation there is nothing to save. False is returned with
                	// ErrorMessageCode still null.
                	if(EditLocationPointOverlay == null || EditLocationPointOverlay.getAnnotations().length <= 0){
                		return false;
                	}
                	LOG.ProcessLog( TAG, "地点位置の変更", "", "" );
                    //地点情報データを取得
                    String[] Datas = EditLocationPointOverlay.getAnnotations()[0].option;
                            
                    //地点情報データ座標変更（1:地点ID、4:緯度、5:経度）
                    if( ! ComMap.UpdLocationPoint( Datas[1], Double.parseDouble( Datas[4] ), Double.parseDouble( Datas[5] )) )
                    {
                    	ErrorMessageCode = "PD00A00010W";
                    	return false;
                    }
                // 更新対象が「２：駐車位置」の場合
                }else if( EditObject.equals("2") ) {
                	if(EditParkingPointOverlay == null || EditParkingPointOverlay.getAnnotations().length <= 0){
                		return false;
                	}
                	LOG.ProcessLog( TAG, "駐車位置の変更", "", "" );
					//地点情報データを取得
                    String[] Datas = EditParkingPointOverlay.getAnnotations()[0].option;
							
					//地点情報データ座標変更（1:地点ID、6:駐車場緯度、7:駐車場経度）
					if( ! ComMap.UpdParkingPoint( Datas[1], Double.parseDouble( Datas[6] ), Double.parseDouble( Datas[7] ) ) )
					{
						ErrorMessageCode = "PD00A00010W";
						return false;
					}
                }
                return true;
                		
            }
            catch(Exception e ){
            	//例外処理
            	String ProcessName = "位置修正確定スレッド";
            	LOG.ErrorLog( TAG, ProcessName, e );
            	return false;
            }
	
		}

		@Override
		protected void onPostExecute(Boolean Result) {
			try{
				// This reads EditLocationPointOverlay for both edit targets. If it is null or
				// empty, the exception is caught and logged here.
				if(Result){
			
					// LastMapViewMode decides what is restored below. "1" restores the location
					// and photo icons and the map menu. "3" redraws the location marker and runs a
					// new route search. Any other value only hides the edit menu.
					mMenuEdit.EditPositionMenuChangeButton("1");
		            //地点情報データを取得
		            String[] Datas = EditLocationPointOverlay.getAnnotations()[0].option;
		            
		            // If a parking edit icon exists, the icon moves to the parking coordinates.
		            // Otherwise it moves to the location coordinates.
		            double NewLatitude = 0;
					double NewLongitude = 0;
					
		            //駐車位置の修正アイコンがある場合
					if(EditParkingPointOverlay != null && EditParkingPointOverlay.getAnnotations().length > 0){
						//駐車場の地点情報データを取得
						String[] newDatas = EditParkingPointOverlay.getAnnotations()[0].option;

						// 駐車場座標を取得
						NewLatitude = Double.parseDouble(newDatas[6]);
						NewLongitude = Double.parseDouble(newDatas[7]);
					}else{
						// 地点座標を取得
						NewLatitude = Double.parseDouble(Datas[4]);
						NewLongitude = Double.parseDouble(Datas[5]);
					}

		            // 地点編集アイコン表示位置変更処理（変更前座標から変更後座標の位置まで移動する）
					ComMap.MoveIconLocationPoint(Datas[1],
																Double.parseDouble(Datas[4]),
																Double.parseDouble(Datas[5]),
																NewLatitude,
																NewLongitude);
					//メニューを非表示する。
					mMenuEdit.EditPositionMenuVisible(false);
					
					//２つ前のモードは地点編集モード（編集対象の地点・駐車場アイコンのみ表示）の場合
					if(LastMapViewMode.equals("1")){
						//駐車場アイコン消去
						ComMap.EraseMarkerParkingPoint();
						//地点位置アイコン復活
						ComMap.DrawIconLocationPoint();
						//写真アイコン復活
		                ComMap.DrawIconOnOffPhotoPoint(true);
		                //マップメニュー表示
		                mMenuMapMenu.MapMenuVisible(true);
		          	    // Map menu size "2" uses the same zoom button position as the route result
		          	    // view. Other sizes use the alternate one.
		          	    if(mMenuMapMenu.getSize().equals("2")){
		        	       //地図操作ボタンの座標を設定
		          	        setZoomButtonPosition(true);
		          	    } else {
		        	       //地図操作ボタンの座標を設定
		        	        setZoomButtonPosition(false);
		          	    }
		          	    //２つ前の表示状態を設定「標準」
		                LastMapViewMode = "2";
		                //対象の表示状態を設定し、「地点編集モード」
		                ThisMapViewMode = "1";
					//２つ前のモードはルート検索結果表示の場合
				    }else if(LastMapViewMode.equals("3")){
						//駐車場アイコン消去
		                ComMap.EraseMarkerParkingPoint();
                		//地点位置アイコン表示
		                ComMap.DrawMarkerLocationPoint(Datas[1], Datas[2], Double.parseDouble(Datas[4]), Double.parseDouble(Datas[5]), NewLatitude, NewLongitude);
		                //地点位置ルートを検索し、表示する
		                DrawRouteLocationPoint();

						//ルートの検索結果を表示
                        ComMap.DrawMarkerSearchRouteVisible(true);

		                //２つ前の表示状態を設定「標準」
		                LastMapViewMode = "2";
		                //対象の表示状態を設定し、「ルート検索結果地点」
		                ThisMapViewMode = "3";

		            }
				}else{
		            // ログの出力 プログレスダイアログの消去
		            LOG.ProcessLog( TAG, "プログレスダイアログの消去", "", "" );
					// The dialog is closed before the alert is shown. The finally block calls
					// close again.
					mProgressDialog.close();
					//エラーダイアログ表示
					ComMessage.showAlertDialog(getApplicationContext(), getSupportFragmentManager(), ErrorMessageCode, null, "").show();
				}
			} catch (Exception e) {
		           //ログの出力 エラー
	            String ProcessName = "位置修正確定スレッド";
	            LOG.ErrorLog( TAG, ProcessName, e );
			
			} finally {
				//プログレスダイアログを非表示する。
				mProgressDialog.close();
			}	
			
		}
	}
}
