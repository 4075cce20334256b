/*
 * Wraps the address search bar, the map_bar_address_search layout of a host activity. It shows or
 * hides that layout, records the visibility in a flag and passes taps on its search and speak
 * buttons to the activity. The constructor only stores the activity. Initialize must therefore run
 * once the activity's content holds the bar, since it finds the bar and its buttons and casts the
 * activity to the listener interface. AddressBarVisible looks the bar up again on each call rather
 * than caching it.
 */
package com.caldavo.system.CALDAVOLocationService.map.menu;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/**
 * 　<li>クラス名　: MenuMapBarAddressSearch</li>
 * 　<li>クラス概要　: 住所検索バー[クラス]</li>
 */
public class MenuMapBarAddressSearch implements View.OnClickListener {
    /**
     * 定数宣言
     */
    private static final String TAG = MenuMapBarAddressSearch.class.getSimpleName();

    /**
     * 変数宣言
     */
    private FragmentActivity FActivity = null;
    /**
     * Null until Initialize, which sets it to the host activity itself.
     */
    private OnMenuMapBarAddressSearchClickListener Listener = null;

    /**
     * 表示／非表示状態
     */
    private boolean Visible;

    /*****************************************
     * 　<li>関数名　: Visible</li>
     * 　<li>関数概要　: 表示／非表示状態の取得</li>
     * 　<li>引数 : </li>
     *
     * @return 表示／非表示状態
     *****************************************/
    public boolean Visible() {
        // Returns the recorded flag, not the layout's actual visibility; Initialize sets it to
        // true without touching the view.
        return Visible;
    }

    /*****************************************
     * 　<li>関数名　: Visible</li>
     * 　<li>関数概要　: 表示／非表示状態の設定</li>
     * 　<li>引数 : 表示／非表示状態</li>
     *****************************************/
    public void Visible(boolean value) {
        // Stores the flag only; AddressBarVisible is the call that changes the layout and the flag
        // together.
        Visible = value;
    }

    /******************
     * 関数名　: MenuMapBarAddressSearch
     * 関数 : コンストラクタ
     * 引数 : メイン画面class
     * 戻値 : なし
     *******************/
    public MenuMapBarAddressSearch(FragmentActivity mainActivity)
            throws Exception {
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

            //表示状態とリスナーを保持
            Visible(true);
            // Throws ClassCastException if the activity does not implement the listener interface;
            // the catch below logs and rethrows it.
            Listener = (OnMenuMapBarAddressSearchClickListener) FActivity;
            // findViewById returns null when the id is absent from the activity's content, so the
            // button lookups below would then throw.
            LinearLayout Layout = (LinearLayout) FActivity.findViewById(R.id.map_bar_address_search);

            //＜Adress Bar 操作 ＞
            ((ImageButton) Layout.findViewById(R.id.btn_search)).setOnClickListener(this);
            ((ImageButton) Layout.findViewById(R.id.btn_speak)).setOnClickListener(this);

            // ログ出力
            LOG.FunctionLog(TAG, "初期化", "", "end");

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "初期化", e);
            throw e;
        }
    }

    /*****************************************
     * 　<li>関数名　　: AddressBarVisible</li>
     * 　<li>関数概要　: 住所検索バーの表示／非表示状態の設定</li>
     * 　<li>引数 : trueの場合は、住所検索バーを表示します。 falseの場合は、住所検索バーを非表示にします。</li>
     *****************************************/
    public void AddressBarVisible(boolean bVisible) throws Exception {
        try {
            // 住所検索バーインスタンスの取得
            LinearLayout layoutLeftArea = (LinearLayout) FActivity.findViewById(R.id.map_bar_address_search);

            // 表示／非表示に設定
            if (!bVisible) {
                // GONE rather than INVISIBLE, so the hidden bar takes no space in its parent
                // layout.
                layoutLeftArea.setVisibility(View.GONE);
            } else {
                layoutLeftArea.setVisibility(View.VISIBLE);
            }

            // 表示／非表示状態の設定
            Visible(bVisible);

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "住所検索バーの表示切替", e);

            throw e;

        }
    }

    /******************
     * 関数名　: onClick
     * 関数 : クリックイベント
     * 引数 : クリックされたView
     * 戻値 : なし
     *******************/
    @Override
    public void onClick(View v) {
        try {
            // Listener is assigned in Initialize before these buttons get their click handlers, so
            // it is set here. Other view ids are ignored, and an exception from the activity's
            // handler is logged rather than propagated.
            switch (v.getId()) {
                case R.id.btn_search:
                    Listener.onMenuMapBarAddressSearchBtnSearch();
                    break;
                case R.id.btn_speak:
                    Listener.onMenuMapBarAddressSearchBtnSpeak();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "ボタン押下", e);
        }
    }

    /*******************
     * 関数名　: OnMenuMapBarAddressSearchClickListener
     * 関数 : 外部クリックイベントListener
     * 戻値 : なし
     *******************/
    public interface OnMenuMapBarAddressSearchClickListener {
        void onMenuMapBarAddressSearchBtnSearch();

        void onMenuMapBarAddressSearchBtnSpeak();
    }
}
