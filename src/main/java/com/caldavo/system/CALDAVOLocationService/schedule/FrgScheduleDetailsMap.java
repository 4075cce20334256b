/*
 * Shows one schedule's location on a map tab, with the device position, location and parking
 * markers, photo points and a route from the device through the parking point to the destination,
 * and lets the user move the location or parking point and save it. onCreate takes the schedule
 * and keys from the parent ActScheduleDetails and registers for location updates. onStart finds
 * the map view and starts asyncInitializing, which downloads schedule data on the first start
 * only, waits until onReadyState marks the map ready, then builds overlays and menus and picks
 * normal or route-search mode from the schedule's ResultStatusNo. ThisMapViewMode, LastMapViewMode
 * and EditObject decide what map taps, the save task and the cancel task do. The static
 * ActScheduleDetails.mSchedule and mProgressDialog are shared with the parent activity, and route
 * searches run in asyncDrawRouteLocationPoint, which fills the two route line overlays.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.ActivityTransition;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.Const;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.common.message.ComMessage;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgProgress;
import com.caldavo.system.CALDAVOLocationService.location.ActLocationDetails;
import com.caldavo.system.CALDAVOLocationService.location.LocationApi;
import com.caldavo.system.CALDAVOLocationService.location.OnLocationChangedListener;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;
import com.caldavo.system.CALDAVOLocationService.map.ActMapSettings;
import com.caldavo.system.CALDAVOLocationService.map.ActPhotoDetail;
import com.caldavo.system.CALDAVOLocationService.map.ComMap;
import com.caldavo.system.CALDAVOLocationService.map.GaMapTools;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarRouteInformation;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuEditPosition;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuRouteSearch;
import com.caldavo.system.CALDAVOLocationService.schedule.dialog.DlgMapPopupDestinationSchedule;
import com.caldavo.system.CALDAVOLocationService.schedule.dialog.DlgMapPopupOptionalSchedule;
import com.caldavo.system.CALDAVOLocationService.schedule.dialog.DlgMapPopupParkingSchedule;
import com.caldavo.system.CALDAVOLocationService.schedule.menu.MenuScheduleMapBarRouteInformation;
import com.caldavo.system.CALDAVOLocationService.schedule.menu.MenuScheduleMapMenuEditPosition;
import com.caldavo.system.CALDAVOLocationService.schedule.menu.MenuScheduleMapMenuRouteSearch;

import java.util.ArrayList;
import java.util.List;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.overlay.AnnotationItem;
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.overlay.GAOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;
import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * The fragment is its own listener in several roles: for location changes (registered in
 * onCreate), for each popup dialog it opens, and for the map tab, since the init task stores it in
 * the activity's mapTabListener so the activity can call onNextSchedule.
 */
public class FrgScheduleDetailsMap extends Fragment implements View.OnClickListener, OnLocationChangedListener, 
												DlgMapPopupOptionalSchedule.OnDlgMapPopupOptionalItemClickListener, 
												DlgMapPopupParkingSchedule.OnDlgMapPopupParkingItemClickListener, 
												DlgMapPopupDestinationSchedule.OnDlgMapPopupDestinationItemClickListener,
												ActScheduleDetails.OnMapTabNotificationListener 
{
	private static final String TAG = FrgScheduleDetailsMap.class.getSimpleName();

	// 編集メニュー
	private MenuScheduleMapMenuEditPosition mMenuEdit = null;
	// 経路探索メニュー
	private MenuScheduleMapMenuRouteSearch mMenuRoute = null;
    // ルート情報バー
	private MenuScheduleMapBarRouteInformation mRouteInformation = null;
	// メニューの高さ
	private int MapMenuHeight = 0;
	/**
	 * Container of the route search menu. The global layout listener added by the init task reads
	 * its height into MapMenuHeight on each layout pass, and setZoomButtonPosition uses that
	 * height as bottom padding. MapMenuHeight stays 0 until the first layout.
	 */
	private LinearLayout RouteLinear = null;

	// 画面コンポーネント
	private FragmentActivity FActivity = null;
	/**
	 * Set in onCreateView. onStart, initOverLayer, setZoomButtonPosition and the init task all
	 * look views up through it, and onDestroy sets it to null.
	 */
	private View FragmentView = null;
	/**
	 * Null until onStart looks it up, and onStart treats a non-null value as "already
	 * initialized". The three line overlays call GAMap.L2D in draw(), so they need it to be set.
	 */
	public GAMapView GAMap = null;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the fragment. DrawIconTerminal posts its drawing there, whichever thread calls it.
     */
    private Handler TerminalDrawHandler = new Handler();

	//オーバーレイ
	public AnnotationOverlay MapPhotoPointOverlay;
	/**
	 * Each overlay is created in initOverLayer after the map reports ready, and stays null before
	 * that. onDestroy destroys it and sets it to null, but only if it was not already destroyed.
	 * Stacking is decided by the order of addOverlay calls in initOverLayer.
	 */
	public AnnotationOverlay LocationPointOverlay;
	public AnnotationOverlay DeviceOverlay;
	public AnnotationOverlay EditLocationPointOverlay;
	public AnnotationOverlay EditParkingPointOverlay;
	public EditParkingRouteLineOverlay EditParkingPointLineOverlay;
	public AnnotationOverlay GoalMarkerOverlay;
	/**
	 * Carries the first route leg: device to parking point, or device to location when the two
	 * coincide.
	 */
	public ToParkingRouteLineOverlay ToParkingRouteOverlay;
	public AnnotationOverlay ParkingMarkerOverlay;
	/**
	 * Carries the second leg, parking point to location. It is left empty when only one leg is
	 * searched.
	 */
	public ToGoalRouteLineOverlay ToGoalRouteOverlay;

	// 地図の操作モード
	public static final String MAP_VIEW_MODE_NORMAL = "1";
	/**
	 * Three modes. In "1" (normal) map taps are only logged. In "2" (position edit) taps move the
	 * edit marker picked by EditObject. In "3" (route search) taps open the optional-point popup.
	 */
	public static final String MAP_VIEW_MODE_MOD_LOCATION = "2";
	public static final String MAP_VIEW_MODE_ROUTE_SEARCH = "3";
	/**
	 * Records the mode that was active before a position edit, so the save and cancel tasks know
	 * whether to restore route search. Both fields stay null until the init task or a popup
	 * handler assigns them.
	 */
	private String LastMapViewMode = null;
	private String ThisMapViewMode = null;

	/**
	 * While true, each device-position redraw also recenters the map on the device. A finished
	 * scroll clears it, and the "you are here" buttons set it again.
	 */
	private boolean mCenterTerminalFlag = true;

	private final String MAP_READYSTATE_YET = "0";
	private final String MAP_READYSTATE_OK = "1";
	/**
	 * volatile because onReadyState writes it and the init task's background thread polls it.
	 * Values are compared with equals against the two constants above.
	 */
	private volatile String MapReady = MAP_READYSTATE_YET;
	/** 初期表示スレッド (cancelled at destroy, so it stops waiting for onReadyState) */
	private asyncInitializing asyncInit = null;

	/**
	 * "1" means the location point is being edited and "2" means the parking point. The popup
	 * handlers set it. mapTapped and the save task read it, and any other value makes both do
	 * nothing.
	 */
	private String EditObject = null;
	// 地図共通処理
	private ComMapSchedule ComMap = null;
    /**
     * mBusinessDate and mScheduleNo key every download and getScheduleData call. mSchedule points
     * at the object held in ActScheduleDetails.mSchedule and is re-read from there after downloads
     * and on redraw.
     */
    private String mBusinessDate = null;
    private String mScheduleNo = null;
    private ActScheduleDetails.ScheduleData mSchedule = null;
	// アプリ設定
	private AppSettings AppSettings = null;


    /**
     * Moves the current mode into LastMapViewMode before storing the new one, so the previous mode
     * survives one switch.
     */
    private void setMapViewMode(String iMode){
		LastMapViewMode = ThisMapViewMode;
		ThisMapViewMode = iMode;
	}

	private String getMapViewMode(){
		return ThisMapViewMode;
	}

	private void setCenterPosition(boolean iFlag){
		mCenterTerminalFlag = iFlag;
	}

	private boolean getCenterPosition(){
		return mCenterTerminalFlag;
	}



	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public FrgScheduleDetailsMap() {
	}


    /**
     * Order matters: getActivityData must run first, because AppSettings needs FActivity and
     * ComMap.Initialize needs mSchedule.LocationId. An exception is only logged, which leaves the
     * later fields null.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			// 引数を取得
			getActivityData();

			// アプリ設定プリファレンス呼び出し
			AppSettings = new AppSettings(this.FActivity.getApplicationContext());

            // ＬＢＳオペレーターを取得し、リスナー登録
            ComLBSOperator.getInstance().setLocationListener(this);

			// 地図共通クラス初期化
			ComMap = new ComMapSchedule(this);
			// ComMapSchedule receives this fragment, so its drawing calls work on this fragment's
			// map and overlays.
			ComMap.Initialize(mSchedule.LocationId);
		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "初期処理", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.FunctionLog(TAG, "onCreateView", "", "start");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        this.FragmentView = inflater.inflate(R.layout.act_schedule_details_map, container, false);
		LOG.FunctionLog(TAG, "onCreateView", "", "end");
		return this.FragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		try
		{
			// onStart runs again each time the fragment returns to the foreground. A non-null
			// GAMap means initialization has already begun, so no second init task is started.
			if(GAMap != null){
				// 初期化済み
				return;
			}
			GAMap = (GAMapView)this.FragmentView.findViewById(R.id.gamap);
			// The map is drawn around the schedule's location before the init task starts. The
			// task then waits for this map to call onReadyState.
			ComMap.DrawMap(this.mSchedule.LocationId);
			// 初期表示(非同期)
			asyncInit = new asyncInitializing();
			// onPreExecute shows the shared progress dialog. The dialog is closed in onPostExecute
			// or, in route-search mode, by the route task that it starts.
			asyncInit.execute();

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "初期処理（開始）", e);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Cancels the init task before anything else, so its polling loop can stop and its
	 * onPostExecute cannot touch the views released here. Then the view tree is cleaned, each
	 * overlay is destroyed before the map that holds it, and the map is destroyed last.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			if (asyncInit != null) {
				// cancel(false) does not interrupt the sleeping thread. The polling loop notices
				// isCancelled() within one second, and AsyncTask then skips onPostExecute.
				asyncInit.cancel(false);
			}

			// Log
			LOG.ProcessLog(TAG, "画面破棄", "", "Viewのクリンアップ");
			View root = this.FragmentView.findViewById(R.id.lay_schedule_detail_map);
			ComOther.cleanupView(root);
			this.FragmentView = null;

			// Log
			LOG.ProcessLog(TAG, "画面破棄", "", "メモリ解放");
			if (DeviceOverlay != null)
			{
				if(!DeviceOverlay.isDestroyed()){
					DeviceOverlay.destroy();
					DeviceOverlay = null;
				}
			}
			if (EditLocationPointOverlay != null)
			{
				if(!EditLocationPointOverlay.isDestroyed()){
					EditLocationPointOverlay.destroy();
					EditLocationPointOverlay = null;
				}
			}
			if (EditParkingPointOverlay != null)
			{
				if(!EditParkingPointOverlay.isDestroyed()){
					EditParkingPointOverlay.destroy();
					EditParkingPointOverlay = null;
				}
			}
			if (EditParkingPointLineOverlay != null)
			{
				if(!EditParkingPointLineOverlay.isDestroyed()){
					EditParkingPointLineOverlay.destroy();
					EditParkingPointLineOverlay = null;
				}
			}
			if (GoalMarkerOverlay != null)
			{
				if(!GoalMarkerOverlay.isDestroyed()){
					GoalMarkerOverlay.destroy();
					GoalMarkerOverlay = null;
				}
			}
			if (ParkingMarkerOverlay != null)
			{
				if(!ParkingMarkerOverlay.isDestroyed()){
					ParkingMarkerOverlay.destroy();
					ParkingMarkerOverlay = null;
				}
			}
			if (ToGoalRouteOverlay != null)
			{
				if(!ToGoalRouteOverlay.isDestroyed()){
					ToGoalRouteOverlay.destroy();
					ToGoalRouteOverlay = null;
				}
			}
			if (ToParkingRouteOverlay != null)
			{
				if(!ToParkingRouteOverlay.isDestroyed()){
					ToParkingRouteOverlay.destroy();
					ToParkingRouteOverlay = null;
				}
			}
			if (LocationPointOverlay != null)
			{
				if(!LocationPointOverlay.isDestroyed()){
					LocationPointOverlay.destroy();
					LocationPointOverlay = null;
				}
			}
			if (MapPhotoPointOverlay != null)
			{
				if(!MapPhotoPointOverlay.isDestroyed()){
					MapPhotoPointOverlay.destroy();
					MapPhotoPointOverlay = null;
				}
			}
			// Overlays are removed from the map before it is destroyed. The map reference is set
			// to null only when it was not already destroyed.
			if (GAMap != null)
			{
				if(!GAMap.isDestroyed()) {
					GAMap.removeAllOverlays();
					GAMap.destroy();
					GAMap = null;
				}
			}
			this.LastMapViewMode = null;
			this.ThisMapViewMode = null;
			mMenuEdit = null;
			mMenuRoute = null;
			mRouteInformation = null;
			EditObject = null;
			mSchedule = null;
			ComMap = null;
			// Resets the ready flag so that any later init task waits for a fresh onReadyState.
			MapReady = MAP_READYSTATE_YET;

			// System.gc only asks the runtime to collect; it does not force a collection.
			System.gc();

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "画面破棄", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			// Log
			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "start");

			// Only the map-settings and photo-detail request codes are handled. Any other code
			// just logs start and end.
			switch (requestCode) {
			case Const.REQUESTCODE_MAPSETTING:
				// 地図表示設定画面から復帰

				// Log
				LOG.ProcessLog(TAG, "設定値の取得", "", "地図表示設定画面から復帰");

				// 地図表示設定画面の変更内容を取得
				Bundle Extras = data.getExtras();
				// A missing key yields false. A null data intent throws on getExtras, and the
				// exception ends in the outer catch, which only logs it.
				boolean MapSettingChange = Extras.getBoolean("MapSettingChange");
				boolean ChangeLocationIcon = Extras.getBoolean("ChangeLocationIcon");
				boolean ChangeVisitOnlyIcon = Extras.getBoolean("ChangeVisitOnlyIcon");
				boolean ChangeLocationLabel = Extras.getBoolean("ChangeLocationLabel");
				boolean ChangePhotoIcon = Extras.getBoolean("ChangePhotoIcon");
				boolean ChangeMovement = Extras.getBoolean("ChangeMovement");
				boolean ChangeTollRoad = Extras.getBoolean("ChangeTollRoad");
				boolean SearchRouteResult = Extras.getBoolean("SearchRouteResult");

				// Settings changes are applied only in route-search mode. Normal and edit modes
				// reach the break without redrawing.
				if(!ThisMapViewMode.equals(MAP_VIEW_MODE_NORMAL))
				{
					if(ThisMapViewMode.equals(MAP_VIEW_MODE_ROUTE_SEARCH))
					{
						// Log
						LOG.ProcessLog(TAG, "ルート探索モード", "", "");
						if(MapSettingChange) {
							// 地図表示設定変更
							if(ChangePhotoIcon) {
								// OptionValidOnOff5 equal to "1" enables the photo feature.
								// Without it the photo icons are not toggled.
								if (ComOther.OptionValidOnOff5.equals("1")) {
									// Log
									LOG.ProcessLog(TAG, "写真位置アイコンの表示切替", "", "");
									// 写真位置アイコンの表示を切り替える
									ComMap.DrawIconOnOffPhotoPoint(true);
								}
							}
							// A change of movement type or toll-road use, or a route search
							// started from the settings screen, triggers a redraw.
							if(ChangeMovement||ChangeTollRoad||SearchRouteResult) {
								// 移動手段、高速道路使用設定変更 または、条件指定による経路探索が実行された場合
								// Log
								LOG.ProcessLog(TAG, "目的地アイコンのオプション情報を取得", "", "");
								// 目的地オーバーレイのOption配列を取得
								String[] Option = GoalMarkerOverlay.getAnnotations()[0].option;
								// Option comes from the goal overlay's first annotation, so at
								// least one goal marker must exist. Indexes: 1 is the id, 2 the
								// name, 4 and 5 the marker latitude and longitude, 6 and 7 the
								// parking latitude and longitude, and 8 the route tag. Only tag
								// "1" is redrawn.
								if(Option[8].equals("1")) {

									// 現在位置から地点までのルート表示の時のみルートを再描画

									// Log
									LOG.ProcessLog(TAG, "現在位置から地点までのルート表示", "", "");

									// The route task started below closes this dialog in its
									// finally block.
									ActScheduleDetails.mProgressDialog.show(FActivity, "", "PD00A00002I", "", "");

									// 目的地マーカーの再描画
									ComMap.DrawMarkerLocationPoint(Option[1],
											Option[2],
											Double.parseDouble(Option[4]),
											Double.parseDouble(Option[5]),
											Double.parseDouble(Option[6]),
											Double.parseDouble(Option[7]));
									// ルート線の再描画
									DrawRouteLocationPoint(Option[2]);
								}
							}
						}
						break;
					}
				}
						break;
			case Const.REQUESTCODE_PHOTO_DETEAIL:
				// Log
				LOG.ProcessLog(TAG, "遷移先Activityからのリターン", "", "写真詳細ダイアログ");
				// Returning from the photo detail screen redraws the photo icons, because a photo
				// may have been added or changed there.
				ComMap.DrawIconPhotoPoint();
				break;
			default:
				break;
			}

			LOG.FunctionLog(TAG, "遷移先Activityからのリターン", "", "end");

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "遷移先Activityからのリターン", e);
		}

	}

	@Override
	public void onClick(View v) {
		// Taps reach this fragment through the menu and map listeners, so this click handler does
		// nothing.
		return;
	}

	/**
	 * Needs the fragment to be attached, since getActivity() must be an ActScheduleDetails. Any
	 * other host throws ClassCastException, which reaches onCreate's catch. mSchedule is read from
	 * the activity's static field, not from an instance field.
	 */
	private void getActivityData() throws Exception {
		try {
			// 親アクティビティからのデータを取得
			try
			{
				FActivity = getActivity();


	            // 親アクティビティから引数を取得
				ActScheduleDetails actScheduleDetails = (ActScheduleDetails)FActivity;
				mBusinessDate = actScheduleDetails.mBusinessDate;
				mScheduleNo = actScheduleDetails.mScheduleNo;
	            // 親アクティビティからScheduleDataを取得
				mSchedule = ActScheduleDetails.mSchedule;

				LOG.ProcessLog(TAG, "取得元アクティビティ（スケジュール詳細）から引数取得", "", "BusinessDate=" + mBusinessDate + ", ScheduleNo=" + mScheduleNo);

			} catch (Exception e) {
				throw e;
			}
		} catch (Throwable e) {
			throw e;
		}
	}

    // オーバーレイ初期化
	private void initOverLayer() throws Exception {
		// Must run after GAMap is set and the map is ready, because the overlays are added to it.
		// The init task's onPostExecute calls it once.
		try {
			DeviceOverlay = new AnnotationOverlay(getActivity());
			EditLocationPointOverlay = new AnnotationOverlay(getActivity());
			EditParkingPointOverlay = new AnnotationOverlay(getActivity());
			EditParkingPointLineOverlay = new EditParkingRouteLineOverlay(getActivity(), Color.RED, 5);
			GoalMarkerOverlay = new AnnotationOverlay(getActivity());
			ParkingMarkerOverlay = new AnnotationOverlay(getActivity());
			ToGoalRouteOverlay = new ToGoalRouteLineOverlay(getActivity(), Color.BLUE, 5);
			ToParkingRouteOverlay = new ToParkingRouteLineOverlay(getActivity(), Color.RED, 5);
			LocationPointOverlay = new AnnotationOverlay(getActivity());
			MapPhotoPointOverlay = new AnnotationOverlay(getActivity());

			// Each icon is decoded from resources once, and the location icon is shared by the
			// normal and edit location overlays.
			Bitmap DeviceIcon = BitmapFactory.decodeResource(FragmentView.getResources(), R.drawable.ic_map_android_point);
			DeviceOverlay.setAnnotationImage(DeviceIcon);

			Bitmap LocationIcon = BitmapFactory.decodeResource(FragmentView.getResources(), R.drawable.ic_map_location);
			LocationPointOverlay.setAnnotationImage(LocationIcon);
			EditLocationPointOverlay.setAnnotationImage(LocationIcon);

			Bitmap PhotoIcon = BitmapFactory.decodeResource(FragmentView.getResources(), R.drawable.ic_map_photo);
			MapPhotoPointOverlay.setAnnotationImage(PhotoIcon);

			Bitmap ParkingIcon = BitmapFactory.decodeResource(FragmentView.getResources(), R.drawable.ic_map_parking);
			EditParkingPointOverlay.setAnnotationImage(ParkingIcon);

			Bitmap GoalIcon = BitmapFactory.decodeResource(FragmentView.getResources(), R.drawable.ic_map_maker_goal);
			GoalMarkerOverlay.setAnnotationImage(GoalIcon);

			Bitmap ParkingMarkerIcon = BitmapFactory.decodeResource(FragmentView.getResources(), R.drawable.ic_map_maker_parking);
			ParkingMarkerOverlay.setAnnotationImage(ParkingMarkerIcon);

			// All seven marker overlays share one tap listener, which tells them apart by
			// Option[0]. The three line overlays get no tap listener.
			DeviceOverlay.setAnnotationOverlayListener(ovarlayListener);
			EditLocationPointOverlay.setAnnotationOverlayListener(ovarlayListener);
			EditParkingPointOverlay.setAnnotationOverlayListener(ovarlayListener);
			GoalMarkerOverlay.setAnnotationOverlayListener(ovarlayListener);
			ParkingMarkerOverlay.setAnnotationOverlayListener(ovarlayListener);
			LocationPointOverlay.setAnnotationOverlayListener(ovarlayListener);
			MapPhotoPointOverlay.setAnnotationOverlayListener(ovarlayListener);

			// 経路線、アイコンの順に地図へ追加
			this.GAMap.addOverlay(ToGoalRouteOverlay);
			// DeviceOverlay is added last, after the line and marker overlays.
			this.GAMap.addOverlay(ToParkingRouteOverlay);
			this.GAMap.addOverlay(EditParkingPointLineOverlay);
			this.GAMap.addOverlay(MapPhotoPointOverlay);
			this.GAMap.addOverlay(LocationPointOverlay);
			this.GAMap.addOverlay(ParkingMarkerOverlay);
			this.GAMap.addOverlay(GoalMarkerOverlay);
			this.GAMap.addOverlay(EditParkingPointOverlay);
			this.GAMap.addOverlay(EditLocationPointOverlay);
			this.GAMap.addOverlay(DeviceOverlay);

		} catch (Exception e) {
			throw e;
		}
	}
	// オーバーレイ初期化終わり

    /**
     * 地図上アイコンのタップリスナー
     */
	private AnnotationOverlay.AnnotationOverlayListener ovarlayListener = new AnnotationOverlay.AnnotationOverlayListener()
	{
		// Taps on hidden overlays are ignored. Option[0] selects the action: "2" is a photo, "5" a
		// destination marker and "6" a parking marker. Any other value does nothing.
		@Override
		public void didTapAnnotation(AnnotationOverlay overlay, AnnotationItem annotation)
		{
			try {
				// Log
				LOG.FunctionLog(TAG, "地図上のアイコン押下時イベント", "", "start");

				// アノテーションが非表示の場合何も処理しない
				if (overlay.getVisibility() != 0) return;

				// オプションの中身
		        // Option[0] 2:写真位置アイコン 5:目的地マーカー 6:駐車場ポイントマーカー
				String[] Option = annotation.option;

		        // A null or empty option array ends the handler before any index is read.
		        if (Option == null || Option.length <= 0) return;

				// Option[8] is the route tag. Option[6] and Option[7] are the parking coordinates
				// and stay 0 when null. Example: a goal marker with Option[6] null and Option[7]
				// "20.25" gives parking 0.0 and 20.25.
				String MarkerRouteXTag = Option[8];
				double TappedLoLat = 0;
				double TappedLoLon = 0;
				if(Option[6] != null) {
					TappedLoLat = Double.parseDouble(Option[6]);
				}
				if(Option[7] != null) {
					TappedLoLon = Double.parseDouble(Option[7]);
				}

	    		// A photo tap opens ActPhotoDetail with Option[13] as the photo id. The result
	    		// comes back to onActivityResult under REQUESTCODE_PHOTO_DETEAIL, which redraws
	    		// the photo icons.
	    		if(Option[0].equals("2"))
	    		{
					// Log
					LOG.ProcessLog(TAG, "写真位置アイコンをタップ","","");

					if(ComOther.OptionValidOnOff5.equals("1"))
					{
						// 写真詳細画面表示
	    				double TappedLatitude = Double.parseDouble(Option[4]);
	    				double TappedLongitude = Double.parseDouble(Option[5]);
						// Log
						LOG.ProcessLog(TAG, "写真詳細ダイアログを表示", "", "");
						Intent PhotoDetailsActIntent = new Intent(getActivity().getApplicationContext(), ActPhotoDetail.class);
						//【詳細画面受け渡し】画面遷移保持項目
						PhotoDetailsActIntent.putExtra("PhotoId", Option[13]);
						PhotoDetailsActIntent.putExtra("Latitude", TappedLatitude);
						PhotoDetailsActIntent.putExtra("Longitude", TappedLongitude);
						startActivityForResult(PhotoDetailsActIntent, Const.REQUESTCODE_PHOTO_DETEAIL);
						ActivityTransition.overridePendingTransition(getActivity(), 0);
					}
	    		}
	    		else if(Option[0].equals("5"))
	    		{
	        		// 目的地マーカー

					// Log
					LOG.ProcessLog(TAG, "目的地マーカーをタップ","","");
					// A goal tag of "2" is ignored while OptionValidOnOff2 is "0", and tag "3" is
					// always ignored. Other tags open the destination popup. The marker's own
					// point is passed with y as latitude and x as longitude, the same mapping
					// mapTapped uses.
					if(MarkerRouteXTag.equals("2") && ComOther.OptionValidOnOff2.equals("0")) return;
					if(MarkerRouteXTag.equals("3")) return;

					// Log
					LOG.ProcessLog(TAG, "目的地ポップアップメニュー表示","","");

					// 地点ID,地点名、マーカー位置の座標(緯度,経度)、駐車位置（緯度,経度)を渡して
					// 目的地ポップアップメニューを開く
					PopupMenuDestinationPoint(MarkerRouteXTag,
							Option[1],
							Option[2],
							annotation.getPoint().y,
							annotation.getPoint().x,
							TappedLoLat,
							TappedLoLon);
	    		}
	    		else if(Option[0].equals("6"))
	    		{
					// 駐車場マーカーをタップした時
					if (AppSettings.UserAuthority().equals("4")) return;

					// Users whose authority is "4" get no parking popup. Otherwise the id, name,
					// marker and parking coordinates are parsed from the option array, and a
					// non-numeric value throws into the catch below.
					String ID = Option[1];
					String Name = Option[2];
					double Latitude = Double.parseDouble(Option[4]);
					double Longitude = Double.parseDouble(Option[5]);
					double ParkingLatitude = Double.parseDouble(Option[6]);
					double ParkingLongitude = Double.parseDouble(Option[7]);

					PopuupMenuParkingPoint("3",
							ID,
							Name,
							Latitude,
							Longitude,
							ParkingLatitude,
							ParkingLongitude);
	    		}

		        LOG.FunctionLog(TAG, "地図上のアイコン押下時イベント", "", "end");
			}
			catch (Exception e)
			{
				// Log
				LOG.ErrorLog(TAG, "地図上のアイコン押下時イベント", e);
			}
		}

	};
	// オーバーレイ終わり

    /**
     * 位置修正メニュー イベントリスナ
     */
	MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener MenuEditListener = new MenuMapMenuEditPosition.OnMenuMapMenuEditPositionClickListener()
	{
		// Collapses the edit menu (state "1") and removes the zoom padding. Maximizing sets state
		// "2" and pads the zoom controls by MapMenuHeight.
		@Override
		public void onMenuMapMenuEditPositionBtnMinimization() {
			try {
				LOG.FunctionLog(TAG, "位置修正メニュー　「最小化」", "", "start");

				mMenuEdit.EditPositionMenu("1");

				setZoomButtonPosition(false);

				LOG.FunctionLog(TAG, "位置修正メニュー　「最小化」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正メニュー　「最小化」", e);
			}
		}

		@Override
		public void onMenuMapMenuEditPositionBtnMaximization() {
			try {
				LOG.FunctionLog(TAG, "位置修正メニュー　「最大化」", "", "start");

				mMenuEdit.EditPositionMenu("2");

				setZoomButtonPosition(true);


				LOG.FunctionLog(TAG, "位置修正メニュー　「最大化」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正メニュー　「最大化」", e);
			}
		}

		// Recenters on the device now and sets the center flag, so later location updates keep the
		// map on the device.
		@Override
		public void onMenuMapMenuEditPositionBtnYouAreHere() {
			try {
				LOG.FunctionLog(TAG, "位置修正メニュー　「現在地」", "", "start");

				// 地図表示を端末位置に合わせる
				ComMap.MoveMapTerminalPoint();

				setCenterPosition(true);

				LOG.FunctionLog(TAG, "位置修正メニュー　「現在地」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正メニュー　「現在地」", e);
			}
		}

		// The cancel task restores the menus and modes in its onPostExecute. This handler only
		// starts it.
		@Override
		public void onMenuMapMenuEditPositionBtnEditCancel() {
			try {
				LOG.FunctionLog(TAG, "位置修正メニュー　「修正を中止」", "", "start");

				// 位置修正を中止するスレッド
				asyncEditPositionCancel asyncPositionCancel = new asyncEditPositionCancel();
                asyncPositionCancel.execute();


				LOG.FunctionLog(TAG, "位置修正メニュー　「修正を中止」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正メニュー　「修正を中止」", e);
			}
		}

		// The save task writes the edited point in the background and then redraws according to
		// LastMapViewMode.
		@Override
		public void onMenuMapMenuEditPositionBtnEditSettlement() {
			try {
				LOG.FunctionLog(TAG, "位置修正メニュー　「修正を確定」", "", "start");

				// Log
				LOG.ProcessLog(TAG, "位置修正確定スレッド呼び出し", "", "");

				asyncEditPositionSettlement asyncPositionSettlement = new asyncEditPositionSettlement();
				asyncPositionSettlement.execute();

				LOG.FunctionLog(TAG, "位置修正メニュー　「修正を確定」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正メニュー　「修正を確定」", e);
			}
		}

	};

	/**
	 * With MaxFlag true, the zoom controls get bottom padding equal to the route menu's measured
	 * height. For example, a 120-pixel menu gives padding (0,0,0,120), which lifts the buttons
	 * above the expanded menu. False resets the padding to zero.
	 */
	private void setZoomButtonPosition(boolean MaxFlag) throws Exception {
		try {
			ZoomControls MapZoomControls = (ZoomControls)FragmentView.findViewById(R.id.zoomControls_Map);
			if(MaxFlag){
				MapZoomControls.setPadding(0,0,0,MapMenuHeight);
			} else {
				MapZoomControls.setPadding(0,0,0,0);
			}
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * 経路探索メニュー イベントリスナ
     */
	MenuMapMenuRouteSearch.OnMenuMapMenuRouteSearchClickListener MenuRouteSearchListener = new MenuMapMenuRouteSearch.OnMenuMapMenuRouteSearchClickListener()
	{
		// Collapsing ("1") and expanding ("2") the route menu also moves the zoom controls, as in
		// the edit menu listener.
		@Override
		public void onMenuMapMenuRouteSearchBtnMinimization() {
			try {
				LOG.FunctionLog(TAG, "ルート探索メニュー　「最小化」", "", "start");

				mMenuRoute.SearchRouteMenu("1");

				setZoomButtonPosition(false);

				LOG.FunctionLog(TAG, "ルート探索メニュー　「最小化」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "ルート探索メニュー　「最小化」", e);
			}
		}

		@Override
		public void onMenuMapMenuRouteSearchBtnMaximization() {
			try {
				LOG.FunctionLog(TAG, "ルート探索メニュー　「最大化」", "", "start");

				mMenuRoute.SearchRouteMenu("2");

				setZoomButtonPosition(true);

				LOG.FunctionLog(TAG, "ルート探索メニュー　「最大化」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "ルート探索メニュー　「最大化」", e);
			}
		}

		// Same as the edit menu's "you are here": recenters on the device and turns auto-centering
		// back on.
		@Override
		public void onMenuMapMenuRouteSearchBtnYouAreHere() {
			try {
				LOG.FunctionLog(TAG, "ルート探索メニュー　「現在地」", "", "start");

				// 地図表示を端末位置に合わせる
				ComMap.MoveMapTerminalPoint();

				setCenterPosition(true);

				LOG.FunctionLog(TAG, "ルート探索メニュー　「現在地」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "ルート探索メニュー　「現在地」", e);
			}
		}

		// Opens the map settings screen for a result. onActivityResult then reads the change flags
		// under REQUESTCODE_MAPSETTING.
		@Override
		public void onMenuMapMenuRouteSearchBtnSettings() {
			try {
				LOG.FunctionLog(TAG, "ルート探索メニュー　「設定」", "", "start");

				Intent MapSettingsIntent = new Intent(getActivity().getApplicationContext(), ActMapSettings.class);
				// [画面戻り受け取り項目]次画面からの戻り押下時画面遷移
				MapSettingsIntent.putExtra("BackRequestCode", Const.REQUESTCODE_SCHEDULE_DETAIL);
				startActivityForResult(MapSettingsIntent, Const.REQUESTCODE_MAPSETTING);
				ActivityTransition.overridePendingTransition(getActivity(), 1);

				LOG.FunctionLog(TAG, "ルート探索メニュー　「設定」", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "ルート探索メニュー　「設定」", e);
			}
		}

		// Clearing the route does nothing on this screen.
		@Override
		public void onMenuMapMenuBtnRouteClear() {
		}

	};

    /**
     * ルート情報バー イベントリスナ
     */
	MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener BarRouteListener = new MenuMapBarRouteInformation.OnMenuMapBarRouteInfomationClickListener() {
		@Override
		public void onMenuMapBarRouteInfomationBtnMinimization() {
			try {
				LOG.FunctionLog(TAG, "ルート情報バー　「最小化」", "", "start");

				// RouteBar("1") collapses the route information bar and "2" expands it. The zoom
				// controls are not moved here.
				mRouteInformation.RouteBar("1");
				LOG.FunctionLog(TAG, "ルート情報バー　「最小化」", "", "end");
			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "ルート情報バー　「最小化」", e);
			}
		}

		@Override
		public void onMenuMapBarRouteInfomationBtnMaximization() {
			try {
				LOG.FunctionLog(TAG, "ルート情報バー　「最大化」","", "start");

				mRouteInformation.RouteBar("2");
				LOG.FunctionLog(TAG, "ルート情報バー　「最大化」", "", "end");
			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "ルート情報バー　「最大化」", e);
			}
		}
	};

    /**
     * GAMap マップリスナー
     */
	IMapListener MapListener = new IMapListener() {

		// p.y is the latitude and p.x the longitude, both passed through
		// GaMapTools.roundingOff6Scale. An unset ThisMapViewMode throws on equals, and the
		// exception is only logged.
		@Override
		public void mapTapped(DPoint p) {
			try {
				LOG.FunctionLog(TAG, "地図タップイベント", "", "start");

				double Latitude = GaMapTools.roundingOff6Scale(p.y);
				double Longitude = GaMapTools.roundingOff6Scale(p.x);

				if(ThisMapViewMode.equals(MAP_VIEW_MODE_NORMAL))
				{
					// Log
					LOG.ProcessLog(TAG, "地図タップイベント", "", "標準モード");
				}
				else if(ThisMapViewMode.equals(MAP_VIEW_MODE_MOD_LOCATION))
				{
					// Log
					LOG.ProcessLog(TAG, "地図タップイベント", "", "位置修正モード");

					// Switches the edit menu buttons to state "2" after a tap. The save and cancel
					// tasks set them back to "1".
					mMenuEdit.EditPositionMenuChangeButton("2");

					// EditObject "1" moves the location marker and "2" moves the parking marker.
					// Any other value leaves both markers where they are.
					if (EditObject.equals("1"))
					{
						ComMap.MoveMarkerLocationPoint(Latitude, Longitude);
					}
					else if (EditObject.equals("2"))
					{
						ComMap.MoveMarkerParkingPoint(Latitude, Longitude);
					}
				}
				else if(ThisMapViewMode.equals(MAP_VIEW_MODE_ROUTE_SEARCH))
				{
					// Log
					LOG.ProcessLog(TAG, "地図タップイベント", "", "ルート探索モード");
					// In route-search mode a tap offers the optional-point menu at the tapped
					// place, for example adding a photo there.
					PopupMenuOptionalPoint(MAP_VIEW_MODE_ROUTE_SEARCH, Latitude, Longitude);
				}

				LOG.FunctionLog(TAG, "地図タップイベント", "", "end");
			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "地図タップイベント", e);
			}
		}

		@Override
		public void updateLocation(Location loc) {
		}

		// Only sets the ready flag. The init task's background loop polls this field before it
		// builds overlays.
		@Override
		public void onReadyState(GAMapView view) {
			LOG.FunctionLog(TAG, "地図定義ファイル読み込み完了時イベント", "", "start");
			
			MapReady = MAP_READYSTATE_OK;
			
			LOG.FunctionLog(TAG, "地図定義ファイル読み込み完了時イベント", "", "end");
		}

		@Override
		public void onTransformChanged(int arg0) {
		}

		@Override
		public void errorGetMapImage(GAMapView view, GAException e) {
			Log.e("", "errorGetMapImage", e);
		}

		@Override
		public void onScaleChanged() {
		}

		@Override
		public void onScrollMap() {

		}

		// Any finished scroll stops the map from following the device, until a "you are here"
		// button or scale option "1" sets the flag again.
		@Override
		public void onScrollFinish() {
			LOG.FunctionLog(TAG, "地図のスクロール終了イベント", "", "start");
			
		    setCenterPosition(false);

			LOG.FunctionLog(TAG, "地図のスクロール終了イベント", "", "end");
		}

		// A double tap zooms in through ComMap, just like the zoom-in button.
		@Override
		public void onDoubleTap(DPoint arg0) {
			try {
				LOG.FunctionLog(TAG, "地図ダブルタップイベント", "", "start");

				ComMap.DrawMapZoomIn();


				LOG.FunctionLog(TAG, "地図ダブルタップイベント", "", "end");
			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "地図ダブルタップイベント", e);
			}
		}

		@Override
		public void onLongPress(DPoint arg0) {
		}

		@Override
		public void onRotate(GAMapView view, float degree) {
		}

	};
	// 地図リスナ終わり

    private void DrawTerminalIcon()
    {
        // Reads the last known device location for the connection setting. Latitude and longitude
        // are stored in ComMap only when both are non-zero, while speed and direction are always
        // stored. Example: ComMap holds 10.5/20.25 and the new fix is 0/0, so the icon is still
        // drawn at 10.5/20.25.
        try {
            // 最後に取得した端末位置
            DeviceLocation devicelocation = TerminalLocation.getInstance().getLastLocation(AppSettings.ConnectFlag());

            double iLatitude = devicelocation.getLatitude();
            double iLongitude = devicelocation.getLongitude();
            double iMoveSpeed = devicelocation.getSpeed();
            double iMoveDirection = devicelocation.getBearing();

            // Log
            LOG.ProcessLog(TAG, "端末位置再描画", "", "Latitude=" + iLatitude + ", Longitude=" + iLongitude);

			// ComMap is null after onDestroy, so location callbacks that arrive after destruction
			// stop here.
			if(ComMap == null){
				return;
			}

            if(iLatitude != 0 && iLongitude != 0) {
				// 緯度経度が共に0でない場合のみ位置を更新
                ComMap.Latitude(iLatitude);
                ComMap.Longitude(iLongitude);
            }
            ComMap.MoveSpeed((int) iMoveSpeed);
            ComMap.MoveDirection(iMoveDirection);

            iLatitude		= ComMap.Latitude();
            iLongitude		= ComMap.Longitude();
            iMoveSpeed	= ComMap.MoveSpeed();
            iMoveDirection	= ComMap.MoveDirection();

            // If ComMap has never received a non-zero position, nothing is drawn.
            if (iLatitude == 0 && iLongitude == 0) return;

            DrawIconTerminal(iLatitude, iLongitude, (int) iMoveSpeed, iMoveDirection);

        } catch (Exception e) {
            // Log
            LOG.ErrorLog(TAG, "端末位置再描画", e);
        }
    }

	/**
	 * 端末位置アイコン再描画
	 */
	private void DrawIconTerminal(final double iLatitude, final double iLongitude, final int iMoveSpeed, final double iMoveDirection) throws Exception
    {
        // The arguments are only logged. ComMap.DrawIconTerminal draws from the position stored in
        // ComMap, and the work runs on the handler's thread.
        TerminalDrawHandler.post(new Runnable() {
            @Override
            public void run() {
                try{

                    LOG.FunctionLog(TAG, "端末位置アイコンの表示", "", "start");

                    // Log
                    LOG.ProcessLog(TAG, "端末位置アイコンの表示", "", "パラメータ　iLatitude=" + iLatitude + ", iLongitude=" + iLongitude + ", iMoveSpeed=" + iMoveSpeed + ", iMoveDirection=" + iMoveDirection);

                    // 端末位置アイコン描画 
                    ComMap.DrawIconTerminal();

                    // 位置を地図表示の中心に表示
                    if(getCenterPosition()) {
                        // Recenters only while the center flag is set, so a user who has scrolled
                        // away keeps their view.
                        ComMap.MoveMapTerminalPoint();
                    }

                    LOG.FunctionLog(TAG, "端末位置アイコンの表示", "", "end");

                } catch (Exception e) {
                    // Log
                    LOG.ErrorLog(TAG, "端末位置アイコンの表示", e);
                }
            }
        });
    }

    /**
     * The Location argument is not read. DrawTerminalIcon takes the position from TerminalLocation
     * instead.
     */
    @Override
	public void onLocationChanged(Location location) {
		try {
			LOG.FunctionLog(TAG, "GPS更新イベント", "", "start");

            DrawTerminalIcon();

			LOG.FunctionLog(TAG, "GPS更新イベント", "", "end");

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "GPS更新イベント", e);
		}
	}

    /**
     * 目的地ポップアップメニュー表示
     *
     * @param iMode 表示モード
     * @param iLocationId 地点ID
     * @param iLocationName 地点名
     * @param lat マーカー位置の緯度
     * @param lon マーカー位置の経度
     * @param parking_lat 駐車位置の緯度
     * @param parking_lon 駐車位置の経度
     */
	private void PopupMenuDestinationPoint(String iMode, String iLocationId, String iLocationName, double lat, double lon, double parking_lat, double parking_lon) throws Exception {
		// A new dialog is created on every tap and given this fragment as listener. Its menu
		// choices return through the onDlgMapPopupDestination methods below.
		DlgMapPopupDestinationSchedule mMapPopupDestinationSchedule = new DlgMapPopupDestinationSchedule();
		try {
			// リスナーをデリゲート
			mMapPopupDestinationSchedule.setListener(this);
			mMapPopupDestinationSchedule.PopupMenuLocationPoint(iMode, iLocationId, iLocationName, lat, lon, parking_lat, parking_lon, FActivity.getApplicationContext(), FActivity.getSupportFragmentManager());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Item choices come back through onDlgMapPopupParkingItemEditParkingPoint.
	 */
	private void PopuupMenuParkingPoint(String iMode, String iParkingId, String iLocationName, double lat, double lon, double parking_lat, double parking_lon) throws Exception {
		DlgMapPopupParkingSchedule mMapPopupParkingSchedule = new DlgMapPopupParkingSchedule();
		try {
			// リスナーをデリゲート
			mMapPopupParkingSchedule.setListener(this);
			mMapPopupParkingSchedule.PopupMenuParkingPoint(iParkingId, iLocationName, lat, lon, parking_lat, parking_lon,  FActivity.getApplicationContext(), FActivity.getSupportFragmentManager());

		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * 任意ポップアップメニュー表示
     *
     * @param iMode 表示モード（未使用。現在の地図操作モードを渡す）
     * @param lat 地図タップ位置の緯度
     * @param lon 地図タップ位置の経度
     */
	private void PopupMenuOptionalPoint(String iMode, double lat, double lon) throws Exception {
		// The dialog receives the current ThisMapViewMode. Its add-photo choice returns through
		// onDlgMapPopupOptionalItemAddPhoto.
		DlgMapPopupOptionalSchedule mMapPopupOptionalSchedule = new DlgMapPopupOptionalSchedule();
		try {

			// リスナーをデリゲート
			mMapPopupOptionalSchedule.setListener(this);
			mMapPopupOptionalSchedule.PopupMenuOptionalPoint(ThisMapViewMode, lat, lon, FActivity.getApplicationContext(), FActivity.getSupportFragmentManager());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Opens the location detail screen with startActivity, so no result returns here.
	 */
	@Override
	public void onDlgMapPopupDestinationItemShowLocationDetail(String iLocationId, String iLocationName)
	{
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", "", "start");

			Intent LocationDetailsActIntent = new Intent(getActivity().getApplicationContext(), ActLocationDetails.class);
			//【詳細画面受け渡し】画面遷移保持項目
			LocationDetailsActIntent.putExtra("LocationId", iLocationId);
			startActivity(LocationDetailsActIntent);
			ActivityTransition.overridePendingTransition(getActivity(), 1);

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", "", "end");

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「地点詳細情報を表示」", e);
		}
	}

    /*
     * 目的地ポップアップメニュー「地点位置の修正」押下時
     * 位置修正メニューを表示して、位置修正マーカーを表示する。
     */
	@Override
	public void onDlgMapPopupDestinationItemEditLocationPoint(String iLocationId, String iLocationName, double latitude, double longitude, double parking_latitude, double parking_longitude)
	{
		// Switches to position edit for the location point. The route bar and menu are hidden,
		// edit markers are drawn at the location and its parking point, and the edit menu is
		// shown. The menus must exist, so the init task must have finished.
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」","", "start");

			// ルート情報バーを非表示
			mRouteInformation.RouteBarVisible(false);
			// ルート探索メニューを非表示
			mMenuRoute.SearchRouteMenuVisible(false);
			// ズームコントロールの位置を戻す
			setZoomButtonPosition(false);



			// 位置修正マーカーを表示
			ComMap.DrawMarkerParkingPoint(iLocationId, latitude, longitude, parking_latitude, parking_longitude);

			// 位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);
			// ズームコントロールの位置を調整
			setZoomButtonPosition(true);

			// LastMapViewMode is set to route search because the save and cancel tasks use it to
			// restore the route view. EditObject "1" makes map taps move the location marker.
			LastMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
			ThisMapViewMode = MAP_VIEW_MODE_MOD_LOCATION;
			EditObject = "1";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", "", "end");

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「地点位置の修正」", e);
		}
	}

    /**
     * 目的地ポップアップメニューから「駐車位置の登録」が押下されたときのイベント
     *
     * @param iLocationId 地点ID
     * @param iLocationName 地点名(未使用)
	 * @param latitude 地点の緯度
	 * @param longitude 地点の経度
	 * @param parking_latitude 現在の駐車位置の緯度
	 * @param parking_longitude 現在の駐車位置の経度
     */
	@Override
	public void onDlgMapPopupDestinationItemEntryParkingPoint(String iLocationId, String iLocationName, double latitude, double longitude, double parking_latitude, double parking_longitude)
	{
		// Same steps as the location edit, but EditObject "2" makes map taps move the parking
		// marker instead.
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", "", "start");

			// ルート情報バーを非表示
			mRouteInformation.RouteBarVisible(false);
			// ルート探索メニューを非表示
			mMenuRoute.SearchRouteMenuVisible(false);
			// ズームコントロールの位置を戻す
			setZoomButtonPosition(false);


			// 位置修正マーカーを表示
			ComMap.DrawMarkerParkingPoint(iLocationId, latitude, longitude, parking_latitude, parking_longitude);

			// 位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);
			// ズームコントロールの位置を調整
			setZoomButtonPosition(true);

			LastMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
			ThisMapViewMode = MAP_VIEW_MODE_MOD_LOCATION;
			EditObject = "2";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", "", "end");

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「駐車位置の登録」", e);
		}
	}

    /**
     * 目的地ポップアップメニューから「駐車位置の修正」が押下されたときのイベント
     * @param iLocationId 地点ID
     * @param iLocationName 地点名(未使用)
     * @param latitude 地点の緯度
     * @param longitude 地点の経度
     * @param parking_latitude 地点の駐車位置の緯度
     * @param parking_longitude 地点の駐車位置の経度
     */
	@Override
	public void onDlgMapPopupDestinationItemEditParkingPoint(String iLocationId, String iLocationName, double latitude, double longitude, double parking_latitude, double parking_longitude) {
		// Unlike the other two destination handlers, this one does not reset the zoom padding
		// before showing the edit menu.
		try {
			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」","", "start");

			// ルート情報バーを非表示
			mRouteInformation.RouteBarVisible(false);
			// ルート探索メニューを非表示
			mMenuRoute.SearchRouteMenuVisible(false);

			// 現在の駐車位置に位置修正マーカーを表示
			ComMap.DrawMarkerParkingPoint(iLocationId, latitude, longitude, parking_latitude, parking_longitude);

            // 位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);
			// ズームコントロールの位置を調整
			setZoomButtonPosition(true);

			LastMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
			ThisMapViewMode = MAP_VIEW_MODE_MOD_LOCATION;
			EditObject = "2";

			LOG.FunctionLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」","", "end");

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "目的地ポップアップメニュー　「駐車位置の修正」", e);
		}
	}

	/**
	 * An empty PhotoId opens the photo screen for a new photo at the tapped coordinates. The
	 * result returns under REQUESTCODE_PHOTO_DETEAIL.
	 */
	@Override
	public void onDlgMapPopupOptionalItemAddPhoto(Double lat, Double lon)
	{
		try {
			Intent PhotoDetailsActIntent = new Intent(getActivity().getApplicationContext(), ActPhotoDetail.class);
			//【詳細画面受け渡し】画面遷移保持項目
			PhotoDetailsActIntent.putExtra("PhotoId", "");
			PhotoDetailsActIntent.putExtra("Latitude", lat);
			PhotoDetailsActIntent.putExtra("Longitude", lon);
			startActivityForResult(PhotoDetailsActIntent, Const.REQUESTCODE_PHOTO_DETEAIL);
			ActivityTransition.overridePendingTransition(getActivity(), 0);

			LOG.FunctionLog(TAG, "任意ポップアップメニュー　「写真の追加」", "", "end");

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "任意ポップアップメニュー　「写真の追加」", e);
		}
	}

    /**
     * 駐車位置ポップアップメニューから「駐車位置の修正」が押下されたときのイベント
     * 位置修正メニューと位置修正マーカーを表示する。
     */
	@Override
	public void onDlgMapPopupParkingItemEditParkingPoint(String iLocationId, String iLocationName, double latitude, double longitude, double parking_latitude, double parking_longitude) {
		// Enters parking edit from a parking marker. Here the zoom padding is set to zero even
		// though the edit menu is shown.
		try {

			// ルート情報バーを非表示
			mRouteInformation.RouteBarVisible(false);
			// ルート探索メニューを非表示
			mMenuRoute.SearchRouteMenuVisible(false);


			// 現在の駐車位置に位置修正マーカーを表示
			ComMap.DrawMarkerParkingPoint(iLocationId, latitude, longitude, parking_latitude, parking_longitude);

			// 位置修正メニューを表示
			mMenuEdit.EditPositionMenuVisible(true);
			setZoomButtonPosition(false);

			// The mode fields and EditObject "2" are set the same way as in the destination
			// handlers.
			LastMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
			ThisMapViewMode = MAP_VIEW_MODE_MOD_LOCATION;
			EditObject = "2";

		} catch (Exception e) {
			// Log
			LOG.ErrorLog(TAG, "駐車位置ポップアップメニュー　「駐車位置の修正」", e);
		}
	}


	// 地点位置修正確定スレッド
	private class asyncEditPositionSettlement extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Message code for the alert shown when the save returns false.
		 */
		private String ErrorMessageCode = "PD00A00010W";

		/**
		 * Shows the shared progress dialog only if it is not already showing, so an open dialog is
		 * reused.
		 */
		@Override
		protected void onPreExecute() {
			try {
				// Log
				LOG.FunctionLog(TAG, "位置修正確定スレッド", "", "start");
				// プログレスダイアログが起動してなければ、プログレスダイアログを起動
				if(!ActScheduleDetails.mProgressDialog.isShowing()){
					ActScheduleDetails.mProgressDialog.show(FActivity, "", "PD00A00002I", "", "");
				}

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正確定スレッド", e);
			}
		}

		/**
		 * For EditObject "1" it saves the first edit-location annotation's id with Option[4] and
		 * Option[5]. For "2" it saves the first edit-parking annotation's id with Option[6] and
		 * Option[7]. A missing overlay or no annotations gives false. Any other EditObject returns
		 * true without saving.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				boolean Result = true;

				if(EditObject.equals("1"))
				{
					if (EditLocationPointOverlay != null)
					{
						if(EditLocationPointOverlay.getAnnotations().length > 0)
						{
							// Log
							LOG.ProcessLog(TAG, "地点位置の変更", "", "");

							String[] Option = EditLocationPointOverlay.getAnnotations()[0].option;

							// データベースに登録
							Result = ComMap.UpdLocationPoint(Option[1], Double.parseDouble(Option[4]), Double.parseDouble(Option[5]));
							if(!Result) return false;
						}
						else
						{
							Result = false;
						}
					}
					else
					{
						Result = false;
					}
				}
				else if(EditObject.equals("2"))
				{
					if (EditParkingPointOverlay != null)
					{
						if(EditParkingPointOverlay.getAnnotations().length > 0)
						{
							// Log
							LOG.ProcessLog(TAG, "駐車位置の変更", "", "");

							String[] Option = EditParkingPointOverlay.getAnnotations()[0].option;

							// データベースに登録
							Result = ComMap.UpdParkingPoint(Option[1], Double.parseDouble(Option[6]), Double.parseDouble(Option[7]));
							if(!Result) return false;
						}
						else
						{
							Result = false;
						}
					}
					else
					{
						Result = false;
					}
				}

				return Result;

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正確定スレッド", e);
				// Any exception, including a non-numeric coordinate, is reported as failure, and
				// onPostExecute then shows the alert.
				return false;
			}
		}

		/**
		 * Runs on the UI thread after the save. On success it moves the location icon, reloads the
		 * schedule and closes the edit menu.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(result)
				{
					mMenuEdit.EditPositionMenuChangeButton("1");

					// Reads the location edit overlay even when the parking point was edited, so
					// that overlay must hold an annotation.
					String[] Option = EditLocationPointOverlay.getAnnotations()[0].option;

					double TerminalLatitude = 0.0;
					double TerminalLongitude = 0.0;

					// Despite their names, TerminalLatitude and TerminalLongitude hold the parking
					// position. They come from the parking edit annotation when there is one, and
					// otherwise fall back to the location's coordinates. Example: location
					// 10.5/20.25 with no parking annotation gives parking 10.5/20.25.
					if (EditParkingPointOverlay != null)
					{
						if(EditParkingPointOverlay.getAnnotations().length > 0)
						{

							String[] OptionT = EditParkingPointOverlay.getAnnotations()[0].option;
							TerminalLatitude = Double.parseDouble(OptionT[6]);
							TerminalLongitude = Double.parseDouble(OptionT[7]);
						}
						else
						{
							TerminalLatitude = Double.parseDouble(Option[4]);
							TerminalLongitude = Double.parseDouble(Option[5]);
						}
					}
					else
					{
						TerminalLatitude = Double.parseDouble(Option[4]);
						TerminalLongitude = Double.parseDouble(Option[5]);
					}


					// 地点位置アイコンを修正後の位置に移動
					ComMap.MoveIconLocationPoint(Option[1],
							Double.parseDouble(Option[4]),
							Double.parseDouble(Option[5]),
							TerminalLatitude,
							TerminalLongitude);

					// DBからScheduleDataを再取得
					ActScheduleDetails.mSchedule = ((ActScheduleDetails) FActivity).getScheduleData(mBusinessDate,mScheduleNo);

					// 位置修正メニューを非表示
					mMenuEdit.EditPositionMenuVisible(false);

					// Coming from normal mode, it only closes the dialog. Coming from route
					// search, it replaces the edit markers with route markers and starts a new
					// route search, whose finally block closes the dialog.
					if(LastMapViewMode.equals(MAP_VIEW_MODE_NORMAL))
					{
						// プログレスダイアログを閉じる
						ActScheduleDetails.mProgressDialog.close();
					}
					else if(LastMapViewMode.equals(MAP_VIEW_MODE_ROUTE_SEARCH))
					{
						// 位置修正アイコン削除
						ComMap.EraseMarkerParkingPoint();

						// 地点位置と駐車位置にアイコンを表示
						ComMap.DrawMarkerLocationPoint(Option[1],
								Option[2],
								Double.parseDouble(Option[4]),
								Double.parseDouble(Option[5]),
								TerminalLatitude,
								TerminalLongitude);
						// ルートを表示
						DrawRouteLocationPoint(Option[2]);

						// Swaps the modes back, so taps open the optional popup again.
						LastMapViewMode = MAP_VIEW_MODE_MOD_LOCATION;
						ThisMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
					}
				}
				else
				{
					// On failure the edit menu, markers and modes stay as they were, so the user
					// can try again or cancel.
					ActScheduleDetails.mProgressDialog.close();

					// エラーメッセージ表示
					ComMessage.showAlertDialog(FActivity.getApplicationContext(), FActivity.getSupportFragmentManager(), ErrorMessageCode, null, "").show();
				}

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正確定スレッド", e);
			}
		}
	}
	// 地点位置修正確定スレッド終わり


	// 地点位置修正中止スレッド
	private class asyncEditPositionCancel extends AsyncTask<Void, Void, Boolean> {
		private String ErrorMessageCode = null;
		/**
		 * Uses its own progress dialog rather than the shared mProgressDialog, and closes it in
		 * onPostExecute's finally block.
		 */
		private DlgProgress progressDialog = null;

		@Override
		protected void onPreExecute() {
			try {
				// Log
				LOG.FunctionLog(TAG, "位置修正中止スレッド", "", "start");

				// Uses the support FragmentManager, with the activity's class name as tag.
				progressDialog = DlgProgress.newInstance(getActivity().getApplicationContext(), "", "PD00A00002I", "", "");
				progressDialog.show(getActivity().getSupportFragmentManager(), getActivity().getLocalClassName());

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
			}
		}

		/**
		 * Does no background work and just returns true. All the restoring happens in
		 * onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				return true;

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
				return false;
			}
		}

		/**
		 * Resets the edit buttons, hides the edit menu and removes the edit markers before
		 * choosing what to restore.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				mMenuEdit.EditPositionMenuChangeButton("1");
				mMenuEdit.EditPositionMenuVisible(false);

				ComMap.EraseMarkerParkingPoint();

				if(LastMapViewMode.equals(MAP_VIEW_MODE_NORMAL))
				{
					// Log
					LOG.ProcessLog(TAG, "位置修正メニュー　「修正を中止」", "", "標準モード");
				}
				else if(LastMapViewMode.equals(MAP_VIEW_MODE_ROUTE_SEARCH))
				{
					// Log
					LOG.ProcessLog(TAG, "位置修正メニュー　「修正を中止」", "", "ルート探索モード");

					// 経路探索マーカー、ルート情報バー、ルート探索メニューを再表示
					ComMap.DrawMarkerSearchRouteVisible(true);
					mRouteInformation.RouteBarVisible(true);
					mMenuRoute.SearchRouteMenuVisible(true);
					// A route menu in state "2" (expanded) gets the padded zoom controls, and any
					// other state gets none.
					if(mMenuRoute.getSize().equals("2"))
					{
						setZoomButtonPosition(true);
					}
					else
					{
						setZoomButtonPosition(false);
					}
					// Returns to route search, with LastMapViewMode recording that an edit was
					// just left.
					LastMapViewMode = MAP_VIEW_MODE_MOD_LOCATION;
					ThisMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
				}

				LOG.FunctionLog(TAG, "位置修正中止スレッド", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "位置修正中止スレッド", e);
			} finally {
				progressDialog.close();
			}
		}
	}
	// 地点位置修正中止スレッド終わり

    /*
     * 表示中のスケジュールで地図を再描画する
     */
    private class asyncReDraw extends AsyncTask<Void, Void, Boolean> {

        /**
         * Started by onNextSchedule when the parent activity moves to another schedule.
         */
        @Override
        protected void onPreExecute() {
            // Log
            LOG.FunctionLog(TAG, "再描画スレッド", "", "start");
        }
        /**
         * Only copies the schedule number and data from the parent activity, with no downloads.
         * mBusinessDate keeps the value read in onCreate.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 親アクティビティからスケジュール番号を取得
				mScheduleNo = ((ActScheduleDetails) FActivity).mScheduleNo;
                // Log
                LOG.ProcessLog(TAG, "再描画スレッド", "", "BusinessDate=" + mBusinessDate + ",ScheduleNo=" + mScheduleNo);
                // 親アクティビティからスケジュールデータを取得
				mSchedule = ActScheduleDetails.mSchedule;
                return true;
            } catch (Exception e) {
                // Log
                LOG.ErrorLog(TAG, "再描画スレッド", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
			try
			{

				// Failure closes the shared dialog and shows an alert without changing the map.
				if(!result)
				{
					// 取得に失敗したらここで処理終わり
					ActScheduleDetails.mProgressDialog.close();
					// エラーメッセージ表示
					ComMessage.showAlertDialog(FActivity.getApplicationContext(), FActivity.getSupportFragmentManager(), "PD00A00010W", null).show();
					return;
				}

				// Log
				LOG.ProcessLog(TAG, "レイアウトの設定", "", "");
				// スケジュールの種別に応じたパネルを表示する
				((ActScheduleDetails)FActivity).setLayout();

				// Example: ResultStatusNo "3" selects normal mode, while "2" or any value other
				// than "1", "3" or "4" keeps route search.
				String MapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
				// Same status rule as initialization. The normal branch also leaves route search
				// mode: its markers, lines, bar and menu go, and map taps no longer route.
				if(mSchedule.ResultStatusNo.equals("1")
						||mSchedule.ResultStatusNo.equals("3")
						||mSchedule.ResultStatusNo.equals("4"))
				{
					MapViewMode = MAP_VIEW_MODE_NORMAL;
				}

				// Log
				LOG.ProcessLog(TAG, "各モードに対応するメニューとバーを表示", "", "");
				if(MapViewMode.equals(MAP_VIEW_MODE_NORMAL))
				{
					// Log
					LOG.ProcessLog(TAG, "標準モード", "", "");
					// Normal mode removes route markers and lines, hides the bar and menu, draws
					// the plain location icon and closes the dialog here.
					ComMap.EraseMarkerSearchRoute();
					ComMap.EraseRoute();
					mRouteInformation.RouteBarVisible(false);
					mMenuRoute.SearchRouteMenuVisible(false);
					setZoomButtonPosition(false);
					LastMapViewMode = MAP_VIEW_MODE_NORMAL;
					ThisMapViewMode = MAP_VIEW_MODE_NORMAL;
					ComMap.DrawIconLocationPoint(mSchedule.LocationId);
					ActScheduleDetails.mProgressDialog.close();
				}
				else if(MapViewMode.equals(MAP_VIEW_MODE_ROUTE_SEARCH))
				{
					// Log
					LOG.ProcessLog(TAG, "ルート探索モード", "", "");
					// Route-search mode swaps the plain icon for route markers and starts a route
					// search. That task's finally block closes the dialog.
					ComMap.EraseIconLocation();
					ComMap.DrawMarkerLocationPoint(mSchedule.LocationId, mSchedule.LocationName, mSchedule.Latitude,  mSchedule.Longitude, mSchedule.ParkLatitude, mSchedule.ParkLongitude);
					DrawRouteLocationPoint(mSchedule.LocationName);
					LastMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
					ThisMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
				}

				// Log
				LOG.FunctionLog(TAG, "再描画スレッド", "", "end");
			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG,"再描画スレッド",e);
			}
        }
    }

	/**
	 * Called by the parent activity through mapTabListener, which the init task sets. Every call
	 * starts a new redraw task.
	 */
	@Override
	public void onNextSchedule() {
		asyncReDraw asyncRedraw = new asyncReDraw();
		asyncRedraw.execute();
	}

	private class asyncInitializing extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Shows the shared progress dialog unless it is already showing.
		 */
		@Override
		protected void onPreExecute() {
			try {
				// Log
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "start");
				if(!ActScheduleDetails.mProgressDialog.isShowing()){
					// プログレスダイアログを起動
					ActScheduleDetails.mProgressDialog.show(FActivity, "", "PD00A00002I", "", "");
				}

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Downloads only while ActScheduleDetails.isInitialStartUp() is false. It fetches
				// option flags, the schedule, attachments, items and images, then reloads all
				// three data sets into the activity's static fields. onPostExecute sets the flag,
				// so later starts skip this block.
				if(!ActScheduleDetails.isInitialStartUp())
				{
					// 初回起動時のみダウンロード処理を行う
					// Log
					LOG.ProcessLog(TAG, "初期表示スレッド","", "地図タブ初回描画");

					// オプション使用フラグを取得
					ComOther.getOptionUsedOnOff(FActivity.getApplicationContext());

					// Log
					LOG.ProcessLog(TAG, "初期表示スレッド","", "ダウンロード（スケジュール情報）");
					ComSchedule.downloadSchedule(FActivity.getApplicationContext
							(), mBusinessDate, mScheduleNo);

					// Log
					LOG.ProcessLog(TAG, "初期表示スレッド","", "ダウンロード（スケジュール情報（添付ファイル））");
					// The boolean each download returns is handed to the activity unchanged
					// through its setter.
					boolean failed =  ComSchedule.downloadScheduleFileAttachItem(FActivity.getApplicationContext
							(), mBusinessDate, mScheduleNo);
					((ActScheduleDetails) FActivity).setFileAttachDownLoadFlag(failed);

					// Log
					LOG.ProcessLog(TAG, "初期表示スレッド","", "ダウンロード（スケジュール情報（集荷・配送））");
					boolean failed2 =  com.caldavo.system.CALDAVOLocationService.schedule.ComSchedule.downloadScheduleItem
							(FActivity.getApplicationContext
							(), mBusinessDate, mScheduleNo);
					((ActScheduleDetails) FActivity).setDownLoadFlag(failed2);

					// Log
					LOG.ProcessLog(TAG, "初期表示スレッド","", "ダウンロード（スケジュール情報（添付画像））");
					com.caldavo.system.CALDAVOLocationService.schedule.ComSchedule.downloadScheduleAttach(FActivity
							.getApplicationContext(), mBusinessDate, mScheduleNo);

					ActScheduleDetails.mSchedule = ((ActScheduleDetails) FActivity).getScheduleData(mBusinessDate,mScheduleNo);
					ActScheduleDetails.mScheduleFileAttachItem = ((ActScheduleDetails) FActivity).getScheduleFileAttachItemData(mBusinessDate, mScheduleNo);
					ActScheduleDetails.mScheduleItem =((ActScheduleDetails) FActivity).getScheduleItemData(mBusinessDate, mScheduleNo);

					// The location is downloaded only for a non-empty LocationId. The schedule row
					// is then loaded a second time.
					if (!TextUtils.isEmpty(ActScheduleDetails.mSchedule.LocationId)) {
						// Log
						LOG.ProcessLog(TAG, "初期表示スレッド","", "ダウンロード（地点情報）");

						// 地点情報ダウンロード
						LocationApi.DownloadLocation(FActivity.getApplicationContext(), ActScheduleDetails.mSchedule.LocationId);

						ActScheduleDetails.mSchedule = ((ActScheduleDetails) FActivity).getScheduleData(mBusinessDate,mScheduleNo);
					}
				}
				// Log
				LOG.ProcessLog(TAG, "初期表示スレッド", "", "スケジュールデータ格納");
				// 親アクティビティのスケジュールデータを保持
				mSchedule = ActScheduleDetails.mSchedule;
				((ActScheduleDetails) FActivity).mapTabListener = FrgScheduleDetailsMap.this;
				// 地図定義ファイル読み込み完了イベント受取まで待機
				while(!MapReady.equals(MAP_READYSTATE_OK) && !isCancelled())
				{
					// Polls every 1000 ms until onReadyState sets MapReady to "1", or until
					// onDestroy cancels the task (onPostExecute then does not run). This wait runs
					// on the background thread, so the UI thread that delivers that event stays
					// free. Overlays and markers are only drawn after the map definition has
					// loaded.
					Thread.sleep(1000);
				}

				// Log
				LOG.ProcessLog(TAG, "初期表示スレッド", "", "地図初期設定完了");
				// Also reached after a cancel ends the wait, but AsyncTask does not run
				// onPostExecute for a cancelled task.
				return true;

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
				// Any exception, including from a download, sends onPostExecute down the error
				// path.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Log
				LOG.ProcessLog(TAG, "初期表示スレッド", "", "地図描画");

				// On failure it sets the activity's InitializeError, closes the dialog and shows
				// an alert. None of the overlays or menus are built.
				if(!result)
				{
					ActScheduleDetails.mProgressDialog.close();
					((ActScheduleDetails)FActivity).InitializeError = true;
					// エラーメッセージ表示
					ComMessage.showAlertDialog(FActivity.getApplicationContext(), FActivity.getSupportFragmentManager(), "PD00A00010W", null).show();
					return;
				}

				// The first successful start builds the activity's layout once and sets the
				// startup flag, which stops later init tasks from downloading again.
				if(!ActScheduleDetails.isInitialStartUp())
				{
					// スケジュール詳細画面のパーツ構成を表示
					((ActScheduleDetails)FActivity).setLayout();
					ActScheduleDetails.setInitialStartUp(true);
				}

				// 地図操作コントロール初期化 zoom用イベントリスナ登録
				ZoomControls MapZoomControls = (ZoomControls)FragmentView.findViewById(R.id.zoomControls_Map);
				// The zoom buttons call ComMap directly. Each press is caught separately, so one
				// failure does not disable the buttons.
				MapZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							ComMap.DrawMapZoomIn();
						} catch (Exception e) {
							// Log
							LOG.ErrorLog(TAG, "初期表示スレッド", e);
						}
					}
				});
				MapZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							ComMap.DrawMapZoomOut();
						} catch (Exception e) {
							// Log
							LOG.ErrorLog(TAG, "初期表示スレッド", e);
						}
					}
				});

				// 各オーバーレイ初期化
				initOverLayer();

				// 端末位置アイコン描画
				DrawTerminalIcon();


				// 位置修正メニュー初期化 
				LinearLayout MenuRoot = (LinearLayout) FragmentView.findViewById(R.id.map_menu_edit_position);
				// The menus and the bar are built before any route search is started below,
				// because the route task's onPostExecute uses mRouteInformation and mMenuRoute.
				mMenuEdit = new MenuScheduleMapMenuEditPosition(MenuRoot);
				mMenuEdit.setListener(MenuEditListener);
				mMenuEdit.Initialize();

				// 経路探索メニュー初期化
				RouteLinear = (LinearLayout) FragmentView.findViewById(R.id.map_menu_route_search);
				mMenuRoute = new MenuScheduleMapMenuRouteSearch(RouteLinear);
				mMenuRoute.setListener(MenuRouteSearchListener);
				mMenuRoute.Initialize();

				// ルート情報バー初期化
				LinearLayout BarRoot = (LinearLayout) FragmentView.findViewById(R.id.map_bar_route_information_sch);
				mRouteInformation = new MenuScheduleMapBarRouteInformation(BarRoot);
				mRouteInformation.setListener(BarRouteListener);
				mRouteInformation.Initialize();

				// Re-measures the route menu on every global layout, so the padding follows
				// changes in the menu's height. The listener is never removed.
				RouteLinear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						MapMenuHeight = RouteLinear.getHeight();
					}
				});

				// 写真詳細オプション有効時のみ、地図上に写真アイコンを描画
				if(ComOther.OptionValidOnOff5.equals("1"))
				{
					// 写真位置アイコン描画
					ComMap.DrawIconPhotoPoint();
				}

				// スケジュールの状態に応じた地図操作モードの決定
				String MapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
				// Example: ResultStatusNo "4" gives normal mode, with the location icon only and
				// the dialog closed. "2" gives route search.
				if(mSchedule.ResultStatusNo.equals("1")
						||mSchedule.ResultStatusNo.equals("3")
						||mSchedule.ResultStatusNo.equals("4"))
				{
					MapViewMode = MAP_VIEW_MODE_NORMAL;
				}


				// 各モードに対応するメニューとバーを表示
				if(MapViewMode.equals(MAP_VIEW_MODE_NORMAL))
				{
					// 標準モード

					ComMap.DrawIconLocationPoint(mSchedule.LocationId);

					ActScheduleDetails.mProgressDialog.close();
				}
				else if(MapViewMode.equals(MAP_VIEW_MODE_ROUTE_SEARCH))
				{
					// With an empty LocationId there is nothing to route to, so route markers are
					// erased and the dialog is closed here. Route-search mode is still recorded.
					if(!TextUtils.isEmpty(mSchedule.LocationId)) {
						// ルート探索モード
						ComMap.DrawMarkerLocationPoint(mSchedule.LocationId, mSchedule.LocationName, mSchedule.Latitude, mSchedule.Longitude, mSchedule.ParkLatitude, mSchedule.ParkLongitude);

						// The route task closes the dialog in its finally block.
						DrawRouteLocationPoint(mSchedule.LocationName);
					} else {
						ComMap.EraseMarkerSearchRoute();
						ActScheduleDetails.mProgressDialog.close();
					}

					LastMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
					ThisMapViewMode = MAP_VIEW_MODE_ROUTE_SEARCH;
				}

				// Log
				LOG.FunctionLog(TAG, "初期表示スレッド", "", "end");

			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "初期表示スレッド", e);
			}
		}
	}
	// 画面初期表示スレッド終わり

	public boolean DrawRouteLocationPoint(String iLocationName) throws Exception {
		// Returns true as soon as the task is queued. The search result arrives later in the
		// task's onPostExecute.
		try {
			asyncDrawRouteLocationPoint asyncDrawRoute = new asyncDrawRouteLocationPoint();
			asyncDrawRoute.execute(iLocationName);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 位置情報ルート描画スレッド
	 */
	private class asyncDrawRouteLocationPoint extends AsyncTask<String, Void, Boolean> {

		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background step. Both results are allocated up front, so onPostExecute
		 * can read them even when no search ran.
		 */
		private List<ComMap.clsSearchRouteResult> SearchRouteResult = null;
		private ComMap.clsSearchRouteResult firstRouteResult = new ComMap.clsSearchRouteResult();
		private ComMap.clsSearchRouteResult secondRouteResult = new ComMap.clsSearchRouteResult();
		
		/**
		 * Clears both route lines, with a null list and color 0, before the search. Each line's
		 * next draw then repaints its previous points once in transparent and forgets them.
		 */
		@Override
		protected void onPreExecute() {
			try {
				// Log
				LOG.FunctionLog(TAG, "地点位置ルートの描画スレッド", "", "start");
				ToParkingRouteOverlay.setRoutePointList(null, 0);
				ToGoalRouteOverlay.setRoutePointList(null, 0);
				ComMap.DrawMarkerSearchRouteVisible(true);
			} catch (Exception e) {
				// Log
				LOG.FunctionLog(TAG, "地点位置ルートの描画スレッド", "", "start");
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// With automatic route search off, no search runs. onPostExecute then skips the
				// lines and the bar but still applies the scale option.
				if(!AppSettings.SearchRouteAutoRun().equals("1")) return true;

				SearchRouteResult = new ArrayList<ComMap.clsSearchRouteResult>();

				// If the device, location or parking point is out of the search range, two empty
				// placeholder results are added. The first uses the user's movement setting and
				// the second uses movement "2".
				if(!ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(), ComMap.Longitude())
						||!ComMap.isInRangeSearchRouteLatLon(ComMap.LocationLat(), ComMap.LocationLon())
						||!ComMap.isInRangeSearchRouteLatLon(ComMap.ParkingLat(), ComMap.ParkingLon()))
				{
					// Log
					LOG.ProcessLog(TAG, "緯度経度が範囲外なので、描画されているルートを消去", "", "");

					firstRouteResult.Movement = AppSettings.Movement();
					firstRouteResult.RouteName = "";
					SearchRouteResult.add(firstRouteResult);
					secondRouteResult = new ComMap.clsSearchRouteResult();
					secondRouteResult.Movement = "2";
					secondRouteResult.RouteName = "";
					SearchRouteResult.add(secondRouteResult);
				}
				else
				{
					// Exact double comparison. Example: location and parking both at 10.5/20.25
					// give one search, device to location. Parking at 10.6/20.25 gives two
					// searches, device to parking and then parking to location.
					if((ComMap.LocationLat() == ComMap.ParkingLat())&&(ComMap.LocationLon() == ComMap.ParkingLon()))
					{
						// Log
						LOG.ProcessLog(TAG, "[Android現在位置～地点位置]ルートを検索", "", "");

						// WEBサービス呼び出し
						// Log
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");

						if (!ComMap.SearchRoute(ComMap.Latitude(), ComMap.Longitude(), ComMap.LocationLat(), ComMap.LocationLon(), AppSettings.Movement(), firstRouteResult)) return false;
						firstRouteResult.Movement = AppSettings.Movement();
						firstRouteResult.RouteName = "現在地→目的地";
						SearchRouteResult.add(firstRouteResult);
					}
					else
					{
						// Log
						LOG.ProcessLog(TAG, "[Android現在位置～駐車位置]ルートを検索", "", "");

						// WEBサービス呼び出し
						// Log
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						// The first leg uses the user's movement setting and the second leg always
						// uses "2". If either search returns false, the task returns false.
						if (!ComMap.SearchRoute(ComMap.Latitude(), ComMap.Longitude(), ComMap.ParkingLat(), ComMap.ParkingLon(), AppSettings.Movement(), firstRouteResult)) return false;
						firstRouteResult.Movement = AppSettings.Movement();
						firstRouteResult.RouteName = "現在地→駐車場";
						SearchRouteResult.add(firstRouteResult);

						// Log
						LOG.ProcessLog(TAG, "WEBサービス呼び出し", "", "");
						if (!ComMap.SearchRoute(ComMap.ParkingLat(), ComMap.ParkingLon(), ComMap.LocationLat(), ComMap.LocationLon(), "2", secondRouteResult)) return false;
						secondRouteResult.Movement = "2";
						secondRouteResult.RouteName = "駐車場→目的地";
						SearchRouteResult.add(secondRouteResult);
					}
				}
				return true;
			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG, "地点位置ルートの描画スレッド", e);
				return false;
			}
		}

		/**
		 * The result argument is not read. The range check from doInBackground is repeated, and
		 * lines are drawn from the point lists the searches filled.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
            try {
				if(AppSettings.SearchRouteAutoRun().equals("1")) {
					// 現在地・地点位置・駐車位置の緯度経度がすべて範囲内の時のみルートを描画する
					if(ComMap.isInRangeSearchRouteLatLon(ComMap.Latitude(), ComMap.Longitude())
							&&ComMap.isInRangeSearchRouteLatLon(ComMap.LocationLat(), ComMap.LocationLon())
							&&ComMap.isInRangeSearchRouteLatLon(ComMap.ParkingLat(), ComMap.ParkingLon()))
					{
						int LineColor = Color.BLUE;
						// The first leg is red when its movement is "1" and blue otherwise. The
						// second leg is always blue.
						if (firstRouteResult.Movement.equals("1"))
						{
							LineColor = Color.RED;
						}
						if((ComMap.LocationLat() == ComMap.ParkingLat())&&(ComMap.LocationLon() == ComMap.ParkingLon()))
						{
							// The single-leg route goes on the parking-route overlay. The
							// goal-route overlay keeps the null list set in onPreExecute.
							ToParkingRouteOverlay.setRoutePointList(firstRouteResult.PointList, LineColor);
							ToParkingRouteOverlay.invalidate();
						}
						else
						{
							ToParkingRouteOverlay.setRoutePointList(firstRouteResult.PointList, LineColor);
							ToGoalRouteOverlay.setRoutePointList(secondRouteResult.PointList, Color.BLUE);
							ToParkingRouteOverlay.invalidate();
							ToGoalRouteOverlay.invalidate();
						}

						// The bar shows every collected result with the schedule's MatchingLevel
						// and opens expanded.
						mRouteInformation.RouteBarViewData(getActivity().getApplicationContext(), SearchRouteResult, mSchedule.MatchingLevel);
						mRouteInformation.RouteBar("2");
					}
					else
					{
						// Out of range, the bar is hidden, and the lines stay cleared from
						// onPreExecute.
						mRouteInformation.RouteBarVisible(false);
					}
				}

	    		// 地図の拡大スケールを設定
	    		if(AppSettings.SearchRouteResultSchedule().equals("0"))
	    		{
					// Scale option "0" fits the device and the location and stops auto-centering.
					// "1" centers on the device at scale 10000, level 9, with auto-centering. "2"
					// centers on the location at the same scale without it. Any other value leaves
					// the view unchanged.
					int ScaleLevel = GaMapTools.setRouteResultScale(GAMap,
							ComMap.Latitude(), ComMap.Longitude(),
							ComMap.LocationLat(), ComMap.LocationLon());
					ComMap.setScaleLevel(ScaleLevel);
					setCenterPosition(false);
	    		}
	    		else if(AppSettings.SearchRouteResultSchedule().equals("1"))
	    		{
					// 端末位置
					GAMap.setCenterWithScale(new DPoint(ComMap.Longitude(), ComMap.Latitude()), 10000.0F);
					ComMap.setScaleLevel(9);
					setCenterPosition(true);
	    		}
	    		else if(AppSettings.SearchRouteResultSchedule().equals("2"))
	    		{
					// 目的地位置
					GAMap.setCenterWithScale(new DPoint(ComMap.LocationLon(), ComMap.LocationLat()), 10000.0F);
					ComMap.setScaleLevel(9);
					setCenterPosition(false);
	    		}

        		// The route menu opens expanded, and the zoom controls are padded to match.
        		mMenuRoute.SearchRouteMenu("2");

        		// ズームコントロールの位置を調整
    			setZoomButtonPosition(true);

        		// Log
    			LOG.FunctionLog(TAG, "地点位置ルートの描画スレッド", "", "end");
            } catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG,"地点位置ルートの描画スレッド",e);
			} finally {
				// Closes the shared dialog that the init task, the redraw task, the save task or
				// onActivityResult left open, on success or failure.
				ActScheduleDetails.mProgressDialog.close();
			}
		}
	}
	// 位置情報ルート描画スレッド終わり

    /**
     * GAOverlay 目的地ルートライン描画
     */
	public class ToGoalRouteLineOverlay extends GAOverlay {

		/**
		 * A 14-element array with the three-argument constructor, and null with the no-argument
		 * one.
		 */
		public String[] option= null;
		private int LineColor;
		private int LineWidth;
		/**
		 * RoutePointList is the polyline to draw. PreRoutePointList is the last list drawn in
		 * full, kept so a cleared route is repainted once.
		 */
		private List<DPoint> RoutePointList;
		private List<DPoint> PreRoutePointList;

		/**
		 * Uses the application context of FActivity and leaves the color and width at 0.
		 */
		public ToGoalRouteLineOverlay() throws GAException {
			super(FActivity.getApplicationContext());
		}

		public ToGoalRouteLineOverlay(Context context, int color, int width) throws GAException {
	    	super(context);

	    	this.LineColor = color;
	    	this.LineWidth = width;
	    	
			option = new String[14];
		}

		/**
		 * Only stores the list and color. The caller must invalidate the overlay to redraw it.
		 */
		public void setRoutePointList(List<DPoint> pointList, int iColor) {
			RoutePointList = pointList;
			LineColor = iColor;
		}

		/**
		 * Joins consecutive points with straight segments after GAMap.L2D turns map coordinates
		 * into screen points. Example: points A, B and C give segments A-B and B-C. After a full
		 * pass the list is kept in PreRoutePointList.
		 */
		@Override
		public void draw(Canvas canvas) {
		    try{
		    	if((RoutePointList == null)||(RoutePointList.size() < 0))
		    	{
			    	// With no current list, the previous list is drawn once in Color.TRANSPARENT
			    	// and then dropped, so the next pass returns at once.
			    	if(PreRoutePointList == null)
			    	{
			    		return;
			    	}
			    	else
			    	{
			    		// 前回のルートを透明色で描画
			    		DPoint tmpPoint = null;
				    	for(DPoint point : PreRoutePointList)
				    	{
				    		Paint paint = new Paint();
				    		if(tmpPoint != null)
				    		{
								// 地図の位置座標を画面の描画座標に変換
								Point sPoint = GAMap.L2D(tmpPoint);
								Point ePoint = GAMap.L2D(point);
					    		// A point that cannot be converted ends the whole draw.
					    		// PreRoutePointList then stays unchanged for that pass.
					    		if((sPoint == null)||(ePoint == null)) return;
					    		
					    		paint.setColor(Color.TRANSPARENT);
					    		paint.setStrokeWidth(LineWidth);
								canvas.drawLine(sPoint.x, sPoint.y, ePoint.x, ePoint.y, paint);
				    		}
				    		tmpPoint = point;
				    	}

		    			PreRoutePointList = null;
		    	    	return;
			    	}
		    	}

				DPoint tmpPoint = null;
		    	for(DPoint point : RoutePointList)
		    	{
		    		Paint paint = new Paint();
		    		if(tmpPoint != null)
		    		{
						// 地図の位置座標を画面の描画座標に変換
						Point sPoint = GAMap.L2D(tmpPoint);
						Point ePoint = GAMap.L2D(point);
			    		if((sPoint == null)||(ePoint == null)) return;
			    		
			    		paint.setColor(LineColor);
			    		paint.setStrokeWidth(LineWidth);
						canvas.drawLine(sPoint.x, sPoint.y, ePoint.x, ePoint.y, paint);
		    		}
		    		tmpPoint = point;
		    	}
		    	
	    		// Set only after every segment has been drawn.
	    		PreRoutePointList = RoutePointList;

		    } catch(Exception e) {
				// Log
		    	LOG.ErrorLog(TAG, "ルートライン（駐車場→目的地）の描画", e);
		    }
		}
	}

    /**
     * GAOverlay 駐車場ルートライン描画
     */
	public class ToParkingRouteLineOverlay extends GAOverlay {

		/**
		 * Same structure and drawing rules as ToGoalRouteLineOverlay. It carries the first route
		 * leg and is created red, width 5, though setRoutePointList replaces the color.
		 */
		public String[] option= null;
		private int LineColor;
		private int LineWidth;
		private List<DPoint> RoutePointList;
		private List<DPoint> PreRoutePointList;

		public ToParkingRouteLineOverlay() throws GAException {
			super(FActivity.getApplicationContext());
		}

		public ToParkingRouteLineOverlay(Context context, int color, int width) throws GAException {
	    	super(context);

	    	this.LineColor = color;
	    	this.LineWidth = width;
	    	
			option = new String[14];
		}

		public void setRoutePointList(List<DPoint> pointList, int iColor) {
			RoutePointList = pointList;
			LineColor = iColor;
		}
		
		@Override
		public void draw(Canvas canvas) {
			try {
				// A null list switches to the one-time transparent repaint of the previous list.
				if((RoutePointList == null )||( RoutePointList.size() < 0)) {
					if(PreRoutePointList == null) {
						return;
					} else {
						// 前回のルートを透明色で描画
						DPoint tmpPoint = null;

						for (DPoint point : PreRoutePointList) {
							Paint paint = new Paint();
							if (tmpPoint != null) {
								// 地図の位置座標を画面の描画座標に変換
								Point sPoint = GAMap.L2D(tmpPoint);
								Point ePoint = GAMap.L2D(point);
								if ((sPoint == null) || (ePoint == null))
									return;

								paint.setColor(Color.TRANSPARENT);
								paint.setStrokeWidth(LineWidth);
								canvas.drawLine(sPoint.x, sPoint.y, ePoint.x, ePoint.y, paint);
							}
							tmpPoint = point;
						}
						PreRoutePointList = null;

						return;
					}
				}

					DPoint tmpPoint = null;
					for (DPoint point : RoutePointList) {
						Paint paint = new Paint();
						if (tmpPoint != null) {
							// 地図の位置座標を画面の描画座標に変換
							Point sPoint = GAMap.L2D(tmpPoint);
							Point ePoint = GAMap.L2D(point);
							// A point that cannot be converted ends the draw before
							// PreRoutePointList is updated.
							if ((sPoint == null) || (ePoint == null)) return;

							paint.setColor(LineColor);
							paint.setStrokeWidth(LineWidth);
							canvas.drawLine(sPoint.x, sPoint.y, ePoint.x, ePoint.y, paint);
						}
						tmpPoint = point;
					}

					PreRoutePointList = RoutePointList;
			} catch (Exception e) {
				// Log
				LOG.ErrorLog(TAG,"ルートライン（現在地→駐車場）の描画", e);
			}

		}
	}

    /**
     * GAOverlay 駐車位置修正ライン描画
     */
	public class EditParkingRouteLineOverlay extends GAOverlay {

		/**
		 * Same drawing rules as the two route overlays. It is created red, width 5, and the route
		 * search task never fills it.
		 */
		public String[] option= null;
		private int LineColor;
		private int LineWidth;
		private List<DPoint> RoutePointList;
		private List<DPoint> PreRoutePointList;

		public EditParkingRouteLineOverlay() throws GAException {
			super(FActivity.getApplicationContext());
		}

		public EditParkingRouteLineOverlay(Context context, int color, int width) throws GAException {
	    	super(context);

	    	this.LineColor = color;
	    	this.LineWidth = width;
	    	
			option = new String[14];
		}

		public void setRoutePointList(List<DPoint> pointList, int iColor) {
			RoutePointList = pointList;
			LineColor = iColor;
		}

		/**
		 * Draws the current list with LineColor, or repaints the previous list in transparent once
		 * when the current list is null.
		 */
		@Override
		public void draw(Canvas canvas) {
		    try{
		    	if((RoutePointList == null)||(RoutePointList.size() < 0))
		    	{
			    	if(PreRoutePointList == null)
			    	{
			    		return;
			    	}
			    	else
			    	{
			    		// 前回のルートを透明色で描画
			    		DPoint tmpPoint = null;
				    	for(DPoint point : PreRoutePointList)
				    	{
				    		Paint paint = new Paint();
				    		if(tmpPoint != null)
				    		{
								// 地図の位置座標を画面の描画座標に変換
								Point sPoint = GAMap.L2D(tmpPoint);
								Point ePoint = GAMap.L2D(point);
					    		if((sPoint == null)||(ePoint == null)) return;
					    		
					    		paint.setColor(Color.TRANSPARENT);
					    		paint.setStrokeWidth(LineWidth);
								canvas.drawLine(sPoint.x, sPoint.y, ePoint.x, ePoint.y, paint);
				    		}
				    		tmpPoint = point;
				    	}

		    			PreRoutePointList = null;
		    	    	return;
			    	}
		    	}

				DPoint tmpPoint = null;
		    	for(DPoint point : RoutePointList)
		    	{
		    		Paint paint = new Paint();
		    		if(tmpPoint != null)
		    		{
						// 地図の位置座標を画面の描画座標に変換
						Point sPoint = GAMap.L2D(tmpPoint);
						Point ePoint = GAMap.L2D(point);
			    		if((sPoint == null)||(ePoint == null)) return;
			    		
			    		paint.setColor(LineColor);
			    		paint.setStrokeWidth(LineWidth);
						canvas.drawLine(sPoint.x, sPoint.y, ePoint.x, ePoint.y, paint);
		    		}
		    		tmpPoint = point;
		    	}

	    		PreRoutePointList = RoutePointList;

		    } catch(Exception e) {
				// Log
		    	LOG.ErrorLog(TAG, "駐車位置ラインの描画", e);
		    }
		}
	}
}
