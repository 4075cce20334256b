/*
 * Drives the left-hand route-search menu of the map screen: it switches the minimized and
 * maximized sub-layouts inside one LinearLayout and passes its five button clicks to a single
 * listener. Size ("1" minimized, "2" maximized) and a visible flag are kept as fields, so
 * SearchRouteMenuVisible can restore the last size after a hide. The expected order of calls is
 * constructor, Initialize to set defaults and register this object on the buttons, setListener,
 * then SearchRouteMenu or SearchRouteMenuVisible to draw.
 */
package com.caldavo.system.CALDAVOLocationService.map.menu;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 地図操作画面
 * 左メニュー：ルート探索メニュー
 */
public class MenuMapMenuRouteSearch implements View.OnClickListener {

    /**
     * デバック用ログTAG
     */
    private static final String TAG = "MenuMapMenuRouteSearch";

    /**
     * イベントリスナー
     */
    private OnMenuMapMenuRouteSearchClickListener Listener = null;

    /**
     * ルート探索メニューのレイアウト
     */
    protected LinearLayout Linear = null;

    /**
     * 最小化・最大化フラグ
     *  "1"：最小化
     *  "2"：最大化
     */
    private String mSize;

    /**
     * Null until Initialize or SearchRouteMenu stores a value; SearchRouteMenuVisible reads it to
     * decide which sub-layout to show.
     */
    public String getSize() { return this.mSize; }

    public void setSize(String val) {this.mSize = val;}

    /**
     * 表示・非表示
     */
    private boolean mVisible;

    /**
     * Set by Initialize and both display methods; it records the requested state and is not read
     * from the views.
     */
    public boolean getVisible() { return this.mVisible; }

    public void setVisible(boolean val) {this.mVisible = val;}

    /**
     * 地図操作画面 ルート探索メニューコンストラクタ
     *
     * @param  ルート探索メニューのレイアウト
     * @return none
     */
    public MenuMapMenuRouteSearch(LinearLayout linear) throws Exception {
        // Stores the layout only; findViewById lookups and click registration wait for Initialize.
        try {
            this.Linear = linear ;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 画面初期化
     *
     * @param  none
     * @return none
     */
    public void Initialize() throws Exception {
        // Only flags and click handlers are set here; view visibility is untouched, so the screen
        // shows these defaults only once SearchRouteMenu or SearchRouteMenuVisible is called.
        try {
            LOG.FunctionLog(TAG, "初期化", "", "start");
            //表示状態・最大化状態にしておく
            setVisible(true);
            setSize("2");

            //ボタン押下設定
            ( (ImageButton)Linear.findViewById(R.id.btn_minimization) ).setOnClickListener(this);
            ( (Button)Linear.findViewById(R.id.btn_you_are_here) ).setOnClickListener(this);
            ( (Button)Linear.findViewById(R.id.btn_route_clear) ).setOnClickListener(this);
            ( (Button)Linear.findViewById(R.id.btn_settings) ).setOnClickListener(this);
            ( (ImageButton)Linear.findViewById(R.id.btn_maximization) ).setOnClickListener(this);

            LOG.FunctionLog(TAG, "初期化", "", "end");

        } catch (Exception e) {
            // A button ID missing from the layout makes findViewById return null, and the
            // following call then throws; the error is logged and rethrown.
            LOG.ErrorLog(TAG, "初期化", e);
            throw e;
        }
    }

    /**
     * リスナーの設定
     *
     * @param  ボタン押下を受け取るリスナー
     * @return none
     */
    public void setListener(OnMenuMapMenuRouteSearchClickListener val) {

        //ルート探索メニューのイベントリスナーを受け取る
        this.Listener = val;
    }

    /**
     * ルート探索メニューの表示処理
     * 左メニューに表示するメニューは1つのみのため、ここで管理しない
     *
     * @param  枠サイズ
     * @return none
     */
    public void SearchRouteMenu(String size) throws Exception {
        // The outer layout is shown before size is checked, so a null size, which throws at
        // equals, still leaves it visible. "1" and "2" each pick one sub-layout. Any other string
        // is stored without changing either, so a later SearchRouteMenuVisible(true) draws it as
        // maximized.
        try {
            //左メニューのルート探索メニュー領域を表示
            this.Linear.setVisibility(View.VISIBLE);

            //2 左メニューのルート探索メニュー領域の最大化/最小化
            //※sizeで判定する
            if (size.equals("1")){
                //最大化の描画を消す
                ((LinearLayout) this.Linear.findViewById(R.id.max_layout)).setVisibility(View.GONE);
                //最小化の描画をonにする
                ((LinearLayout) this.Linear.findViewById(R.id.min_layout)).setVisibility(View.VISIBLE);
            } else if (size.equals("2")){
                //最大化の描画をonにする
                ((LinearLayout) this.Linear.findViewById(R.id.max_layout)).setVisibility(View.VISIBLE);
                //最小化の描画を消す
                ((LinearLayout) this.Linear.findViewById(R.id.min_layout)).setVisibility(View.GONE);
            }

            //最大化フラグの設定
            setSize(size);

            //表示/非表示
            setVisible(true);

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ルート探索メニューの表示", e);
            throw e;
        }
    }

    /**
     * ルート探索方法選択メニュー表示非表示切り替え
     *
     * @param  表示/非表示
     * @return none
     */
    public void SearchRouteMenuVisible(boolean bVisible) throws Exception {
        // Hiding clears the outer layout and both sub-layouts but keeps the stored size, so
        // showing again restores it. For example, after SearchRouteMenu("1") and a hide, true
        // shows min_layout again, while a null or unknown size shows max_layout.
        try {
            //(1)閉じる場合
            if (bVisible == false) {
                //左メニューのルート探索メニュー領域を消す
                this.Linear.setVisibility(View.GONE);

                //最小化のメニューを非表示
                ((LinearLayout) this.Linear.findViewById(R.id.min_layout)).setVisibility(View.GONE);
                //最大化のメニューを非表示
                ((LinearLayout) this.Linear.findViewById(R.id.max_layout)).setVisibility(View.GONE);
            } else {
                //左メニューのルート探索メニュー領域を表示
                this.Linear.setVisibility(View.VISIBLE);

                //現在の状態により、最小化か最大化かを選択し表示する
                if ("1".equals(getSize())) {
                    //最小化のメニューを表示
                    ((LinearLayout) this.Linear.findViewById(R.id.min_layout)).setVisibility(View.VISIBLE);
                    //最大化のメニューを非表示
                    ((LinearLayout) this.Linear.findViewById(R.id.max_layout)).setVisibility(View.GONE);
                } else {
                    //最小化のメニューを非表示
                    ((LinearLayout) this.Linear.findViewById(R.id.min_layout)).setVisibility(View.GONE);
                    //最大化のメニューを表示
                    ((LinearLayout) this.Linear.findViewById(R.id.max_layout)).setVisibility(View.VISIBLE);
                }
            }

            //表示/非表示
            setVisible(bVisible);

        } catch (Exception e) {
            LOG.ErrorLog(TAG, "ルート探索メニューの表示切替", e);
            throw e;
        }
    }

    /**
     * ボタン押下
     *
     * @param  表示要素
     * @return none
     */
    @Override
    public void onClick(View view) {
        //ボタンIDで判定する
        try {
            // One handler serves the five buttons registered in Initialize, told apart by view ID;
            // unknown IDs reach default and are ignored. Without setListener the listener call
            // throws NullPointerException, which is caught below.
            switch (view.getId()) {
                case R.id.btn_maximization: //最大化ボタン
                    //リスナー経由でルート探索方法選択メニューからの最大化処理を呼び出す
                    this.Listener.onMenuMapMenuRouteSearchBtnMaximization();
                    break;
                case R.id.btn_minimization: //最小化ボタン
                    //リスナー経由でルート探索方法選択メニュー画面からの最小化処理を呼び出す
                    this.Listener.onMenuMapMenuRouteSearchBtnMinimization();
                    break;
                case R.id.btn_you_are_here: //現在地入力
                    //リスナー経由で現在地処理を呼び出す
                    this.Listener.onMenuMapMenuRouteSearchBtnYouAreHere();
                    break;
                case R.id.btn_settings: //設定
                    //リスナー経由で設定処理を呼び出す
                    this.Listener.onMenuMapMenuRouteSearchBtnSettings();
                    break;
                case R.id.btn_route_clear: //ルートクリア
                    //リスナー経由でルートクリア処理を呼び出す
                    this.Listener.onMenuMapMenuBtnRouteClear();
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex) {
            // The exception is logged and not rethrown, so a failing callback leaves the click
            // without further effect.
            LOG.ErrorLog(TAG, "ボタン押下", ex);
        }
    }

    /**
     * ルート探索メニューのイベントリスナー
     *
     */
    public interface OnMenuMapMenuRouteSearchClickListener {
        /**
         * Each method answers one button in onClick and takes no arguments. onClick changes no
         * view or flag itself, so any change on screen, such as minimizing, has to be made by the
         * implementer, for example through SearchRouteMenu.
         */
        public void onMenuMapMenuRouteSearchBtnMinimization();
        public void onMenuMapMenuRouteSearchBtnMaximization();
        public void onMenuMapMenuRouteSearchBtnYouAreHere();
        public void onMenuMapMenuRouteSearchBtnSettings();
        public void onMenuMapMenuBtnRouteClear();
    }
}
