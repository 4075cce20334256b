/*
 * Sets up the schedule map's route search menu: Initialize marks it visible at size "2" and makes
 * this object the click handler of four buttons, and SearchRouteMenu hands everything to
 * MenuMapMenuRouteSearch. Initialize replaces the parent's version instead of calling it. No
 * onClick is declared here, so clicks go to the one inherited from the parent.
 */
package com.caldavo.system.CALDAVOLocationService.schedule.menu;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuRouteSearch;

public class MenuScheduleMapMenuRouteSearch extends MenuMapMenuRouteSearch implements View.OnClickListener
{
    // クラス名
    private static final String TAG = "MenuScheduleMapMenuRouteSearch";

    /**
     * Constructor
     *
     * @param linear
     */
    public MenuScheduleMapMenuRouteSearch(LinearLayout linear) throws Exception
    {
        super(linear);
    }

    /**
     * 初期化
     *
     */
    @Override
    public void Initialize() throws Exception
    {
        try
        {
            LOG.FunctionLog(TAG, "\u521d\u671f\u5316", "", "start");

            // レイアウトとVisibleの設定
            setVisible(true);
            // The menu starts at size "2" each time Initialize runs.
            setSize("2");

            // [最小化]ボタン
            ImageButton btnMapMenuRouteSearchMin= (ImageButton) Linear.findViewById(R.id.btn_minimization);
            // All four buttons share this object as their listener, so the handler must tell them
            // apart by view id.
            btnMapMenuRouteSearchMin.setOnClickListener(this);

            // [あなたはここ]ボタン
            Button btnYouAreHere = (Button) Linear.findViewById(R.id.btn_you_are_here);
            btnYouAreHere.setOnClickListener(this);

            // [ルート検索]ボタン
            Button btnSearchRoute= (Button) Linear.findViewById(R.id.btn_settings);
            btnSearchRoute.setOnClickListener(this);

            // [最大化]ボタン
            ImageButton btmMapMenuRouteSearchMax= (ImageButton) Linear.findViewById(R.id.btn_maximization);
            btmMapMenuRouteSearchMax.setOnClickListener(this);

            LOG.FunctionLog(TAG, "\u521d\u671f\u5316", "", "end");
        }
        catch (Exception ex)
        {
            LOG.ErrorLog(TAG, "\u521d\u671f\u5316", ex);
            // Rethrown after logging, so a failed set-up stops the caller.
            throw ex;
        }
    }

    /**
     * ルート探索メニュー
     */
    @Override
    public void SearchRouteMenu(String size) throws Exception
    {
        super.SearchRouteMenu(size);
    }

}
