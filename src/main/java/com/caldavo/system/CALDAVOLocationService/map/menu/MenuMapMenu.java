/*
 * Controls the map main menu, the map_menu layout of a host activity, switching between a
 * minimized child (min_layout) and a maximized child (max_layout). It also shows or hides the
 * whole menu and passes taps on its seven buttons to the activity through
 * OnMenuMapMenuClickListener. Size "1" means minimized and "2" maximized; the size and a
 * visibility flag are recorded so MapMenuVisible(true) brings back the last size. The constructor
 * only stores the activity, so Initialize must run once map_menu is in the activity's content, as
 * it casts the activity to the listener and attaches the handlers. Each display method looks
 * map_menu up again instead of caching it.
 */
package com.caldavo.system.CALDAVOLocationService.map.menu;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 　<li>クラス名　: MenuMapMenu</li>
 * 　<li>クラス概要　: マップメインメニュー画面[クラス]</li>
 */
public class MenuMapMenu implements View.OnClickListener {
    /**
     * 定数宣言
     */
    private static final String TAG = MenuMapMenu.class.getSimpleName();

    /**
     * 変数宣言
     */
    private FragmentActivity FActivity = null;
    /**
     * Null until Initialize, which sets it to the host activity itself.
     */
    private OnMenuMapMenuClickListener Listener = null;

    /**
     * 表示サイズ
     */
    private String mSize;

    /*****************************************
     * 　<li>関数名　: Size</li>
     * 　<li>関数概要　: 表示サイズの取得</li>
     * 　<li>引数 : </li>
     *
     * @return 表示サイズ
     *****************************************/
    public String getSize() {
        // Holds "1" or "2" after Initialize or MapMenu, or any other string MapMenu last received;
        // null before either runs.
        return mSize;
    }

    /*****************************************
     * 　<li>関数名　: Size</li>
     * 　<li>関数概要　: 表示サイズ設定</li>
     * 　<li>引数 : 表示サイズ</li>
     *****************************************/
    public void setSize(String size) {
        mSize = size;
    }

    /**
     * 表示／非表示状態
     */
    private boolean mVisible;

    /*****************************************
     * 　<li>関数名　: Visible</li>
     * 　<li>関数概要　: 表示／非表示状態の取得</li>
     * 　<li>引数 : </li>
     *
     * @return 表示／非表示状態
     *****************************************/
    public boolean getVisible() {
        // Returns the recorded flag, not the menu layout's actual visibility.
        return mVisible;
    }

    /*****************************************
     * 　<li>関数名　: Visible</li>
     * 　<li>関数概要　: 表示／非表示状態の設定</li>
     * 　<li>引数 : 表示／非表示状態</li>
     *****************************************/
    public void setVisible(boolean value) {
        // Stores the flag only; MapMenuVisible changes the layout and the flag together.
        mVisible = value;
    }

    /******************
     * 関数名　: MenuMapMenu
     * 関数 : コンストラクタ
     * 引数 : メイン画面class
     * 戻値 : なし
     *******************/
    public MenuMapMenu(FragmentActivity mainActivity)
            throws Exception {
        // The catch rethrows unchanged, so the constructor acts as a plain assignment.
        try {
            // 親メイン画面のインスタンスを保持
            this.FActivity = mainActivity;
        } catch (Exception e) {
            throw e;
        }
    }

    /************************************************************************
     * 　<li>関数名　　　: Initialize</li>
     * 　<li>関数概要　　: 初期化</li>
     * 　<li>引数 　　　: なし</li>
     * 　<li>戻り値 　　: なし</li>
     ************************************************************************/
    public void Initialize() throws Exception {
        try {
            // ログ出力
            LOG.FunctionLog(TAG, "初期化", "", "start");

            //表示サイズ・表示状態・リスナーを保持
            setSize("2");
            setVisible(true);
            // Throws ClassCastException if the activity does not implement the listener interface;
            // it is logged and rethrown. Setting the listener before attaching handlers means
            // onClick never runs with it null.
            Listener = (OnMenuMapMenuClickListener) FActivity;

            // The ids btn_minimization, btn_maximization, min_layout and max_layout are also used
            // in the route information bar's code, so lookups are made within map_menu to reach
            // this menu's own views.
            LinearLayout Layout = (LinearLayout) FActivity.findViewById(R.id.map_menu);
            //＜各ボタン 押下 ＞
            ((ImageButton) Layout.findViewById(R.id.btn_minimization)).setOnClickListener(this);

            ((Button) Layout.findViewById(R.id.btn_you_are_here)).setOnClickListener(this);
            ((Button) Layout.findViewById(R.id.btn_address_search)).setOnClickListener(this);
            ((Button) Layout.findViewById(R.id.btn_location_search)).setOnClickListener(this);
            ((Button) Layout.findViewById(R.id.btn_go_back_company)).setOnClickListener(this);
            ((Button) Layout.findViewById(R.id.btn_settings)).setOnClickListener(this);
            ((ImageButton) Layout.findViewById(R.id.btn_maximization)).setOnClickListener(this);

            // ログ出力
            LOG.FunctionLog(TAG, "初期化", "", "end");

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "初期化", e);
            throw e;
        }
    }

    /*****************************************
     * 　<li>関数名　: MapMenu</li>
     * 　<li>関数概要　: 地図メニューの表示設定</li>
     * 　<li>引数 :表示サイズ 1：最小化/2：最大表示 </li>
     *****************************************/
    public void MapMenu(String size) throws Exception {

        try {

            //地図メニューのインスタンスを取得
            LinearLayout Layout = (LinearLayout) FActivity.findViewById(R.id.map_menu);

            // The menu is shown first. A size other than "1" or "2" leaves both children as they
            // were but is still stored, and a null size throws NullPointerException, which is
            // logged and rethrown.
            Layout.setVisibility(View.VISIBLE);


            //表示サイズ：最小化
            if (size.equals("1")) {
                ((LinearLayout) Layout.findViewById(R.id.max_layout)).setVisibility(View.GONE);
                ((LinearLayout) Layout.findViewById(R.id.min_layout)).setVisibility(View.VISIBLE);
            }
            //表示サイズ：最大化
            else if (size.equals("2")) {
                ((LinearLayout) Layout.findViewById(R.id.max_layout)).setVisibility(View.VISIBLE);
                ((LinearLayout) Layout.findViewById(R.id.min_layout)).setVisibility(View.GONE);
            }

            //サイズと表示状態を保持
            setSize(size);
            // Always true, because this method always shows the menu.
            setVisible(true);

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "地図メニューの表示", e);
            throw e;
        }
    }

    /*****************************************
     * 　<li>関数名　: MapMenuVisible</li>
     * 　<li>関数概要　: 地図メニューの表示／非表示状態の設定</li>
     * 　<li>引数 : trueの場合は、地図メニューを表示します。 falseの場合は、地図メニューを非表示にします。</li>
     *****************************************/
    public void MapMenuVisible(boolean bVisible) throws Exception {
        try {

            // findViewById returns null if map_menu is absent from the activity's content, and the
            // calls below then throw; the error is logged and rethrown.
            LinearLayout Layout = (LinearLayout) FActivity.findViewById(R.id.map_menu);

            // バーを表示／非表示に設定
            if (!bVisible) {//非表示
                // Both children are hidden with the menu; showing it again chooses one from the
                // stored size.
                Layout.setVisibility(View.GONE);
                // 最小サイズ用レイアウトを非表示設定
                ((LinearLayout) Layout.findViewById(R.id.min_layout)).setVisibility(View.GONE);

                // 最大サイズ用レイアウトを非表示設定
                ((LinearLayout) Layout.findViewById(R.id.max_layout)).setVisibility(View.GONE);
            } else {   //表示
                Layout.setVisibility(View.VISIBLE);

                // Comparing from the literal avoids NullPointerException on a null size. Anything
                // other than "1", including null, shows the maximized child, whereas MapMenu
                // leaves the children unchanged for unknown sizes.
                if ("1".equals(this.getSize())) {
                    // 最小サイズ用レイアウトを表示
                    ((LinearLayout) Layout.findViewById(R.id.min_layout)).setVisibility(View.VISIBLE);

                    // 最大サイズ用レイアウトを非表示
                    ((LinearLayout) Layout.findViewById(R.id.max_layout)).setVisibility(View.GONE);
                } else {
                    // 最小サイズ用レイアウトを非表示
                    ((LinearLayout) Layout.findViewById(R.id.min_layout)).setVisibility(View.GONE);

                    // 最大サイズ用レイアウトを表示
                    ((LinearLayout) Layout.findViewById(R.id.max_layout)).setVisibility(View.VISIBLE);
                }
            }

            // 表示／非表示状態の設定
            setVisible(bVisible);

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "地図メニューの表示切換", e);

            throw e;

        }
    }

    /* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
                                           イベント処理
     = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */

    /*******************
     * 関数名　: OnMenuMapMenuClickListener
     * 関数 : 外部クリックイベントListener
     *******************/
    public interface OnMenuMapMenuClickListener {
        /**
         * Each method is called from onClick, on the UI thread, for the button of the matching
         * name; exceptions they throw are caught and logged by onClick.
         */
        void onMenuMapMenuBtnYouAreHere();

        void onMenuMapMenuBtnAddressSearch();

        void onMenuMapMenuBtnLocationSearch();

        void onMenuMapMenuBtnGoBackCompany();

        void onMenuMapMenuBtnSettings();

        void onMenuMapMenuBtnMinimization();

        void onMenuMapMenuBtnMaximization();
    }

    /*******************
     * 関数名　: onClick
     * 関数 : クリックイベント
     * 引数 : クリックされたView
     * 戻値 : なし
     *******************/
    @Override
    public void onClick(View v) {
        try {
            // Each button id maps to one callback and other ids are ignored. onClick changes no
            // layout itself, so size and visibility change only through MapMenu and
            // MapMenuVisible.
            switch (v.getId()) {
                case R.id.btn_you_are_here:
                    Listener.onMenuMapMenuBtnYouAreHere();
                    break;
                case R.id.btn_address_search:
                    Listener.onMenuMapMenuBtnAddressSearch();
                    break;
                case R.id.btn_location_search:
                    Listener.onMenuMapMenuBtnLocationSearch();
                    break;
                case R.id.btn_go_back_company:
                    Listener.onMenuMapMenuBtnGoBackCompany();
                    break;
                case R.id.btn_settings:
                    Listener.onMenuMapMenuBtnSettings();
                    break;
                case R.id.btn_minimization:
                    Listener.onMenuMapMenuBtnMinimization();
                    break;
                case R.id.btn_maximization:
                    Listener.onMenuMapMenuBtnMaximization();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }
    }
}
