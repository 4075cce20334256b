package com.caldavo.system.CALDAVOLocationService.map;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ZoomControls;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.BaseActivity;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.actionbar.ComActionbar;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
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
import caldavo.devcomponent.ga_android.overlay.AnnotationOverlay;
import caldavo.devcomponent.ga_android.tile.GAMapView;
import caldavo.devcomponent.ga_android.tile.IMapListener;
import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * Map screen whose taps, back key and terminal drawing depend on the view mode. Mode "1" is
 * standard, "2" is position editing and "3" is route search. It receives actionbar, menu, popup,
 * map and location callbacks.
 */
public class ActMap extends BaseActivity implements OnDialogClickListener, ComActionbar.OnActionbarClickListener, IMapListener, MenuMapMenu.OnMenuMapMenuClickListener, MenuMapBarAddressSearch.OnMenuMapBarAddressSearchClickListener,
                                                    DlgMapPopupParking.OnDlgMapPopupParkingItemClickListener,DlgMapPopupOptional.OnDlgMapPopupOptionalItemClickListener,DlgMapPopupDestination.OnDlgMapPopupDestinationItemClickListener,DlgMapPopupLocation.OnDlgMapPopupLocationItemClickListener,
                                                    OnLocationChangedListener {

    private ComMap                          ComMap = null;
    public  GAMapView                       GAMap = null;
    private Handler                         TerminalDrawHandler = new Handler();

    private String                          MapViewMode = null;
    private String                          LocationId = null;
    private String                          paramLocationName = null;
    private double                          paramLocationLat = 0;
    private double                          paramLocationLon = 0;
    private double                          paramParkingLat = 0;
    private double                          paramParkingLon = 0;

    public AnnotationOverlay                CompanyOverlay;
    public AnnotationOverlay                DeviceOverlay;
    public AnnotationOverlay                EditLocationPointOverlay;
    public AnnotationOverlay                EditParkingPointOverlay;
    public EditParkingRouteLineOverlay      EditParkingPointLineOverlay;
    public AnnotationOverlay                GoalMarkerOverlay;
    public AnnotationOverlay                ParkingMarkerOverlay;
    public ToGoalRouteLineOverlay           ToGoalRouteOverlay;
    public ToParkingRouteLineOverlay        ToParkingRouteOverlay;
    public AnnotationOverlay                LocationPointOverlay;
    public AnnotationOverlay                MapPhotoPointOverlay;

    private String                          MapReady;
    private String                          LastMapViewMode;
    private String                          ThisMapViewMode;

    /**
     * The current mode must be copied to LastMapViewMode before it is overwritten, or the previous
     * mode is lost.
     */
    private void setMapViewMode(String iMapViewMpde){
        LastMapViewMode = ThisMapViewMode;
        ThisMapViewMode = iMapViewMpde;
    }

    private String getMapViewMode(){
        return ThisMapViewMode;
    }

    private String                          EditObject;
    private boolean                         mCenterTerminalFlag;
    private void setCenterPosition(boolean iCenterTerminalFlag){
        mCenterTerminalFlag = iCenterTerminalFlag;
    }
    private boolean getCenterPosition(){
        return mCenterTerminalFlag;
    }

    private MenuMapMenu                     mMenuMapMenu;
    private MenuMapMenuEditPosition         mMenuEdit;
    private MenuMapMenuRouteSearch          mMenuRoute;
    private MenuMapBarAddressSearch         mAddressSearch;
    private MenuMapBarRouteInformation      mRouteInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            // These are assigned before super.onCreate so they already hold this screen's values
            // when the base class's onCreate runs.
            TAG = ActMap.class.getSimpleName();

            SCREEN_ID = "PLSA04010";
            SCREEN_TYPE = "MAIN";

            super.onCreate(savedInstanceState);

            // A missing MapViewMode extra falls back to standard mode "1".
            if (getIntent().getStringExtra("MapViewMode") == null ){
                MapViewMode  = "1";
            }else{
                MapViewMode  = getIntent().getStringExtra("MapViewMode");
            }
            LocationId  = getIntent().getStringExtra("LocationId");
            paramLocationName  = getIntent().getStringExtra("LocationName");
            // Missing coordinate extras become 0, which is indistinguishable from a real value of
            // 0.
            paramLocationLat = getIntent().getDoubleExtra("Latitude",0);
            paramLocationLon = getIntent().getDoubleExtra("Longitude",0);
            paramParkingLat = getIntent().getDoubleExtra("ParkingLatitude",0);
            paramParkingLon = getIntent().getDoubleExtra("ParkingLongitude",0);

            LOG.ProcessLog(TAG, "初期処理", "","LocationId=" + LocationId  + ", LocationName=" + paramLocationName + ", LocationLat=" + paramLocationLat +  ", LocationLon=" + paramLocationLon +  ", ParkingLat=" + paramParkingLat +  ", ParkingLon=" + paramParkingLon);

            setContentView(R.layout.act_map);
            Actionbar = new ComActionbar(this,"1");
            // The listener is registered before ComMap exists, so updates can reach
            // DrawIconTerminal early. The null-mode check there covers that window.
            ComLBSOperator.getInstance().setLocationListener(this);
            ComMap = new ComMap(this);

            ComMap.Initialize(LocationId);

            final ZoomControls controls = (ZoomControls) findViewById(R.id.zoomControls_Map);

            // Zoom failures are caught and logged under the initialisation tag, so a failed zoom
            // never leaves the click handler.
            controls.setOnZoomInClickListener(new ZoomControls.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try {
                        // 地図　ズームイン
                        ComMap.DrawMapZoomIn();

                    } catch (Exception e) {
                        LOG.ErrorLog(TAG, "初期処理", e);
                    }
                }
            });

            controls.setOnZoomOutClickListener(new ZoomControls.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try {
                        // 地図　ズームアウト
                        ComMap.DrawMapZoomOut();

                    } catch (Exception e) {
                        LOG.ErrorLog(TAG, "初期処理", e);
                    }
                }
            });

            ComMap.DrawMap(LocationId);

            // Asynchronous initialisation starts only after the map has been initialised and first
            // drawn for LocationId.
            new asyncInitializing().execute();

       } catch (Exception e) {
            LOG.ErrorLog(TAG, "初期処理", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        try {
            // Cleanup runs after super.onDestroy. Any exception in it is logged, and the release
            // steps after the failing one are skipped.
            super.onDestroy();

            LOG.ProcessLog(TAG, "画面破棄", "","Viewのクリンアップ");
            ComOther.cleanupView(findViewById(R.id.lay_map));

            LOG.ProcessLog(TAG, "画面破棄", "","メモリ解放");
            // Each overlay is destroyed only once. The field is cleared only when it is destroyed
            // here, so an overlay that was already destroyed keeps its reference.
            if(CompanyOverlay != null){
                if(!CompanyOverlay.isDestroyed()){
                    CompanyOverlay.destroy();
                    CompanyOverlay = null;
                }
            }
            if(DeviceOverlay != null){
                if(!DeviceOverlay.isDestroyed()){
                    DeviceOverlay.destroy();
                    DeviceOverlay = null;
                }
            }
            if(EditLocationPointOverlay != null){
                if(!EditLocationPointOverlay.isDestroyed()){
                    EditLocationPointOverlay.destroy();
                    EditLocationPointOverlay = null;
                }
            }
            if(EditParkingPointOverlay != null){
                if(!EditParkingPointOverlay.isDestroyed()){
                    EditParkingPointOverlay.destroy();
                    EditParkingPointOverlay = null;
                }
            }
            if(EditParkingPointLineOverlay != null){
                if(!EditParkingPointLineOverlay.isDestroyed()){
                    EditParkingPointLineOverlay.destroy();
                    EditParkingPointLineOverlay = null;
                }
            }
            if(GoalMarkerOverlay != null){
                if(!GoalMarkerOverlay.isDestroyed()){
                    GoalMarkerOverlay.destroy();
                    GoalMarkerOverlay = null;
                }
            }
            if(ParkingMarkerOverlay != null){
                if(!ParkingMarkerOverlay.isDestroyed()){
                    ParkingMarkerOverlay.destroy();
                    ParkingMarkerOverlay = null;
                }
            }
            if(ToGoalRouteOverlay != null){
                if(!ToGoalRouteOverlay.isDestroyed()){
                    ToGoalRouteOverlay.destroy();
                    ToGoalRouteOverlay = null;
                }
            }
            if(ToParkingRouteOverlay != null){
                if(!ToParkingRouteOverlay.isDestroyed()){
                    ToParkingRouteOverlay.destroy();
                    ToParkingRouteOverlay = null;
                }
            }
            if(LocationPointOverlay != null){
                if(!LocationPointOverlay.isDestroyed()){
                    LocationPointOverlay.destroy();
                    LocationPointOverlay = null;
                }
            }
            if(MapPhotoPointOverlay != null){
                if(!MapPhotoPointOverlay.isDestroyed()){
                    MapPhotoPointOverlay.destroy();
                    MapPhotoPointOverlay = null;
                }
            }

            if(Actionbar != null){
                Actionbar.dismissStatusWindow();
            }
            // Overlays are detached from the map before the map itself is destroyed. Like the
            // overlays, the map is skipped if it was already destroyed.
            if(GAMap != null){
                if(!GAMap.isDestroyed()){
                    GAMap.removeAllOverlays();
                    GAMap.destroy();
                    GAMap = null;
                }
            }
            MapViewMode = null;
            LocationId = null;
            LastMapViewMode = null;
            ThisMapViewMode = null;
            EditObject = null;
            mMenuMapMenu = null;
            mMenuEdit = null;
            mMenuRoute = null;
            mAddressSearch = null;
            mRouteInformation = null;

            System.gc();

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "画面破棄", e);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled by the current view mode, not by the MapViewMode extra. Mode "1" keeps
        // the default behaviour. Mode "2" cancels position editing and mode "3" clears the route,
        // both asynchronously and consuming the key. Any other mode swallows the key with no
        // action.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getMapViewMode().equals("1")) {

                    return super.onKeyDown(keyCode, event);

                } else if (getMapViewMode().equals("2")) {

                    new asyncEditPositionCancel().execute();
                    return true;

                } else if (getMapViewMode().equals("3")) {

                    new asyncRouteClear().execute();
                    return true;

                } else {
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void mapTapped(DPoint point) {

        try {
            LOG.FunctionLog(TAG, "地図タップイベント", "", "start");

            // キーボードを閉じる
            ComOther.setKeybordOff(this, (EditText) findViewById(R.id.txt_address));

            // Both coordinates pass through GaMapTools.roundingOff6Scale, and y is always passed
            // before x in the calls below.
            double Y = GaMapTools.roundingOff6Scale(point.y);
            double X = GaMapTools.roundingOff6Scale(point.x);

            if (ThisMapViewMode.equals("1")) {
                LOG.ProcessLog(TAG, "標準モード", "", "");

                // 住所バーを隠す
                mAddressSearch.AddressBarVisible(false);


                // The popup type matches the view mode: "1" here for standard mode, "3" below for
                // route search mode.
                new DlgMapPopupOptional().PopupMenuOptionalPoint("1", Y, X, getApplicationContext(), getSupportFragmentManager());

            } else if (ThisMapViewMode.equals("2")) {
                LOG.ProcessLog(TAG, "位置修正モード", "", "");

                // Any tap in edit mode switches the edit menu buttons to state "2", even when
                // EditObject matches neither branch.
                mMenuEdit.EditPositionMenuChangeButton("2");

                // EditObject "1" moves the location marker and "2" moves the parking marker. Any
                // other value moves nothing.
                if (EditObject.equals("1")) {
                    ComMap.MoveMarkerLocationPoint(Y, X);

                } else if (EditObject.equals("2")) {
                    ComMap.MoveMarkerParkingPoint(Y, X);

                }
            } else if (ThisMapViewMode.equals("3")) {
                LOG.ProcessLog(TAG, "ルート探索モード", "", "");

                new DlgMapPopupOptional().PopupMenuOptionalPoint("3", Y, X, getApplicationContext(), getSupportFragmentManager());
            }

            LOG.FunctionLog(TAG, "地図タップイベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図タップイベント", e);
        }

    }

    @Override
    public void onDoubleTap(DPoint point) {
        try {
            LOG.FunctionLog(TAG, "地図ダブルタップイベント", "", "start");
            // 地図をズームイン
            ComMap.DrawMapZoomIn();

            LOG.FunctionLog(TAG, "地図ダブルタップイベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図ダブルタップイベント", e);
        }
    }

    @Override
    public void onReadyState(GAMapView gaMapView) {

        LOG.FunctionLog(TAG, "地図定義ファイル読み込み完了時イベント", "", "start");
        getClass();
        // The map is marked ready ("1") only after its definition file has finished loading.
        MapReady = "1";
        LOG.FunctionLog(TAG, "地図定義ファイル読み込み完了時イベント", "", "end");

    }

    @Override
    public void onScrollFinish() {

        LOG.FunctionLog(TAG, "地図のスクロール終了イベント", "", "start");
        // A user scroll ends terminal following, so later location updates no longer pull the map
        // away from where the user moved it.
        setCenterPosition(false);
        LOG.FunctionLog(TAG, "地図のスクロール終了イベント", "", "end");
    }

    private void DrawIconTerminal(double iLatitude, double iLongitude, int iMoveSpeed, double iMoveDirection) throws Exception {

        // The Handler is built when the activity is constructed, so it is bound to the activity's
        // thread. Location callbacks may arrive on any thread, but drawing always runs there. The
        // parameters are only logged, because ComMap.DrawIconTerminal takes no arguments.
        TerminalDrawHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.FunctionLog(TAG, "端末位置アイコンの表示", "", "start");
                    LOG.ProcessLog(TAG, "パラメータ　","","iLatitude=" + iLatitude  + ", iLongitude=" + iLongitude +  ", iMoveSpeed=" + iMoveSpeed +  ", iMoveDirection=" + iMoveDirection);
                    // ThisMapViewMode stays null until setMapViewMode runs. Location updates can
                    // arrive before that, since the listener is registered in onCreate. They are
                    // dropped here rather than drawn.
                    if(ThisMapViewMode == null){
                        return;
                    }
                    // 端末画像の表示
                    ComMap.DrawIconTerminal();
                    // The map re-centres on the terminal only while following is on (see
                    // onMenuMapMenuBtnYouAreHere and onScrollFinish), and only in standard mode
                    // "1".
                    if(getCenterPosition() && ThisMapViewMode.equals("1")){
                        ComMap.MoveMapTerminalPoint();
                    }

                    LOG.FunctionLog(TAG, "端末位置アイコンの表示", "", "end");
                } catch (Exception e) {
                    LOG.ErrorLog(TAG, "端末位置アイコンの表示", e);
                }
            }
        });
    }

    @Override
    public void onMenuMapMenuBtnMinimization() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　最小化ボタン押下時イベント", "", "start");
            // Menu state "1" goes with zoom position false. The maximise handler pairs state "2"
            // with true.
            mMenuMapMenu.MapMenu("1");
            setZoomButtonPosition(false);
            LOG.FunctionLog(TAG, "地図メニュー　最小化ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　最小化ボタン押下時イベント", e);
        }
    }

    @Override
    public void onMenuMapMenuBtnMaximization() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　最大化ボタン押下時イベント", "", "start");
            mMenuMapMenu.MapMenu("2");
            setZoomButtonPosition(true);
            LOG.FunctionLog(TAG, "地図メニュー　最大化ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　最大化ボタン押下時イベント", e);
        }
    }

    @Override
    public void onMenuMapMenuBtnYouAreHere() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　現在地ボタン押下時イベント", "", "start");

            // The map is moved first, then following is enabled, so later location updates keep it
            // centred on the terminal.
            ComMap.MoveMapTerminalPoint();
            setCenterPosition(true);

            LOG.FunctionLog(TAG, "地図メニュー　現在地ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　現在地ボタン押下時イベント", e);
        }
    }

    @Override
    public void onMenuMapMenuBtnAddressSearch() {
        try{
            LOG.FunctionLog(TAG, "地図メニュー　住所検索ボタン押下時イベント", "", "start");

            LinearLayout mMap_bar_layout = (LinearLayout) findViewById(R.id.map_bar_address_search);
            // Tapping toggles the address bar based on its current visibility. GONE shows it,
            // while VISIBLE or INVISIBLE hides it.
            if (mMap_bar_layout.getVisibility() == LinearLayout.GONE) {
                mAddressSearch.AddressBarVisible(true);

            } else {
                mAddressSearch.AddressBarVisible(false);

            }

            LOG.FunctionLog(TAG, "地図メニュー　住所検索ボタン押下時イベント", "", "end");
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "地図メニュー　住所検索ボタン押下時イベント", e);
        }
    }

}
