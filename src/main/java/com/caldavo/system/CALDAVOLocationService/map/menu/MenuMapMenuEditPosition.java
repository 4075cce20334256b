/*
 * Drives the left-hand position-correction menu of the map screen by switching views inside one
 * LinearLayout and passing its button clicks to a single listener. Beside the views it keeps three
 * fields: the size ("1" minimized, "2" maximized), a visible flag and the button display type. The
 * display methods read and write these fields, so a hidden menu can later be redrawn in its last
 * state. The expected order of calls is construction with the layout, then Initialize to set
 * defaults and register this object on the five buttons, then setListener, then EditPositionMenu
 * or EditPositionMenuVisible to draw. Clicks reach the host only through the listener, and only
 * after Initialize has registered them.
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
 * 左メニュー：位置修正メニュー
 */
public class MenuMapMenuEditPosition implements View.OnClickListener {

    /**
     * デバック用ログTAG
     */
    private static final String TAG = "MenuMapMenuEditPosition";

    //ボタンタイプ：キャンセルボタン表示
    public static final String BUTTON_TYPE_CANCEL = "1";

    //ボタンタイプ：確定ボタン表示
    public static final String BUTTON_TYPE_FIX = "2";

    /**
     * イベントリスナー
     */
    private OnMenuMapMenuEditPositionClickListener Listener = null;

    /**
     * 位置修正メニューのレイアウト
     */
    protected LinearLayout Linear = null;

    /**
     * 最小化・最大化フラグ
     *  "1"：最小化
     *  "2"：最大化
     */
    private String mSize;

    /**
     * Null until Initialize or EditPositionMenu stores a value; EditPositionMenuVisible reads it
     * through this getter to choose a sub-layout.
     */
    public String getSize() { return this.mSize; }

    public void setSize(String val) {this.mSize = val;}

    /**
     * 表示・非表示
     */
    private boolean mVisible;

    /**
     * Records the last state requested through Initialize or the display methods; it is not read
     * back from the layout views.
     */
    public boolean getVisible() { return this.mVisible; }

    public void setVisible(boolean val) {this.mVisible = val;}

    /**
     * ボタン表示タイプ
     */
    private String mButtonType;

    /**
     * Holds the value last passed to EditPositionMenuChangeButton, or BUTTON_TYPE_CANCEL after
     * Initialize.
     */
    public String getButtonType() {
        return this.mButtonType;
    }

    public void setButtonType(String val) {
        this.mButtonType = val;
    }

    /**
     * 位置修正メニュー コンストラクタ
     *
     * @param  位置修正メニューのレイアウト(最小化・最大化ボタン)
     * @return none
     */
    public MenuMapMenuEditPosition(LinearLayout linear) throws Exception {
        // Only stores the layout: no view is looked up and no click handler is set until
        // Initialize runs, so a null layout fails there and not here.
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
        // Only flags and click handlers are set here: size, visible and button type get defaults,
        // but no view visibility changes, so the screen matches these defaults only after a
        // display method runs.
        try {
            LOG.FunctionLog(TAG, "初期化", "", "start");

            //(1)最大化フラグの設定（最大化状態にしておく）
            setSize("2");

            //表示/非表示
            setVisible(true);

            //(2)ボタン表示タイプは、キャンセルボタン表示
            setButtonType(BUTTON_TYPE_CANCEL);

            //(3)ボタン押下設定
            ( (ImageButton)Linear.findViewById(R.id.btn_minimization) ).setOnClickListener(this);
            ( (Button)Linear.findViewById(R.id.btn_you_are_here) ).setOnClickListener(this);
            ( (Button)Linear.findViewById(R.id.btn_edit_cancel) ).setOnClickListener(this);
            ( (Button)Linear.findViewById(R.id.btn_edit_settlement) ).setOnClickListener(this);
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
    public void setListener(OnMenuMapMenuEditPositionClickListener val) {
        //位置修正画面のイベントリスナーを受け取る
        this.Listener = val;
    }

    /**
     * GPS操作メニューの位置修正(最小化・最大化ボタン)
     * 左メニューに表示するメニューは1つのみのため、ここで管理しない
     *
     * @param  枠サイズ
     * @return none
     */
    public void EditPositionMenu(String size) throws Exception {
        // The outer layout is shown before size is checked, so even a null size, which throws at
        // equals, leaves it visible without storing anything. "1" shows only min_layout and "2"
        // only max_layout. Any other string leaves both sub-layouts unchanged but is still stored,
        // so a later EditPositionMenuVisible(true) draws it as maximized.
        try {
            //(1)左メニューの位置修正メニュー領域を表示
            this.Linear.setVisibility(View.VISIBLE);

            //(2)左メニューの位置修正メニュー領域の最大化/最小化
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
            LOG.ErrorLog(TAG, "位置修正メニューの表示", e);
            throw e;
        }
    }

    /**
     * 位置修正メインメニュー表示非表示切り替え
     *
     * @param  表示/非表示
     * @return none
     */
    public void EditPositionMenuVisible(boolean bVisible) throws Exception {
        // false hides the outer layout and both sub-layouts but keeps the stored size. true shows
        // the outer layout and picks the sub-layout from that size, treating anything but "1",
        // null included, as maximized. For example, after EditPositionMenu("1") and a hide,
        // passing true shows min_layout again.
        try {
            //(1)閉じる場合
            if (bVisible == false) {
                //左メニューの位置修正メニュー領域を消す
                this.Linear.setVisibility(View.GONE);

                //最小化のメニューを非表示
                ((LinearLayout) this.Linear.findViewById(R.id.min_layout)).setVisibility(View.GONE);
                //最大化のメニューを非表示
                ((LinearLayout) this.Linear.findViewById(R.id.max_layout)).setVisibility(View.GONE);
            } else {
                //左メニューの位置修正メニュー領域を表示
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
            LOG.ErrorLog(TAG, "位置修正メニューの表示切替", e);
            throw e;
        }
    }

    /**
     * 位置修正メインメニューのボタン情報の変更（キャンセルボタン or 確定ボタン）
     *
     * @param  ボタンタイプ
     * @return none
     */
    public void EditPositionMenuChangeButton(String buttonType) throws Exception {
        // Only BUTTON_TYPE_CANCEL shows the cancel button alone; any other value, BUTTON_TYPE_FIX
        // or not, shows both cancel and confirm. A null buttonType throws at equals before the
        // type is stored, and this catch rethrows without logging.
        try {
            //キャンセルボタン表示の場合の処理
            if (buttonType.equals(BUTTON_TYPE_CANCEL)) {
                //確定ボタン表示を消して、キャンセルボタンを表示する
                ((Button) this.Linear.findViewById(R.id.btn_edit_cancel)).setVisibility(View.VISIBLE);
                ((Button) this.Linear.findViewById(R.id.btn_edit_settlement)).setVisibility(View.GONE);
            } else {//確定ボタン表示の場合の処理
                //両方表示する
                ((Button) this.Linear.findViewById(R.id.btn_edit_cancel)).setVisibility(View.VISIBLE);
                ((Button) this.Linear.findViewById(R.id.btn_edit_settlement)).setVisibility(View.VISIBLE);
            }
            //ボタン表示タイプを記憶する
            setButtonType(buttonType);

        } catch (Exception e) {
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
            // One handler serves all five buttons registered in Initialize, told apart by view ID;
            // any other ID falls to default and does nothing. If setListener was never called, the
            // listener call throws NullPointerException, which the catch below handles.
            switch (view.getId()) {
                case R.id.btn_edit_cancel: //キャンセル
                    //リスナー経由でキャンセル処理を呼び出す
                    this.Listener.onMenuMapMenuEditPositionBtnEditCancel();
                    break;
                case R.id.btn_edit_settlement: //確定
                    //リスナー経由で確定処理を呼び出す
                    this.Listener.onMenuMapMenuEditPositionBtnEditSettlement();
                    break;
                case R.id.btn_maximization: //最大化ボタン
                    //リスナー経由で最大化処理を呼び出す
                    this.Listener.onMenuMapMenuEditPositionBtnMaximization();
                    break;
                case R.id.btn_minimization: //最小化ボタン
                    //リスナー経由で最小化処理を呼び出す
                    this.Listener.onMenuMapMenuEditPositionBtnMinimization();
                    break;
                case R.id.btn_you_are_here: //現在地
                    //リスナー経由で現在地処理を呼び出す
                    this.Listener.onMenuMapMenuEditPositionBtnYouAreHere();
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
     * 位置修正メニューのイベントリスナー
     */
    public interface OnMenuMapMenuEditPositionClickListener {
        /**
         * Each method answers one button in onClick and takes no arguments. onClick changes no
         * view or flag itself, so any change on screen, such as minimizing, has to be made by the
         * implementer, for example through EditPositionMenu.
         */
        public void onMenuMapMenuEditPositionBtnMinimization();
        public void onMenuMapMenuEditPositionBtnMaximization();
        public void onMenuMapMenuEditPositionBtnYouAreHere();
        public void onMenuMapMenuEditPositionBtnEditCancel();
        public void onMenuMapMenuEditPositionBtnEditSettlement();
    }
}
