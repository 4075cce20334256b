/*
 * Switches the schedule map's position-edit menu between a full layout and a minimal one, and
 * records the chosen size through setSize. Size "1" shows min_layout and hides max_layout, and "2"
 * does the reverse; any other value leaves both as they are but is still stored.
 */
package com.caldavo.system.CALDAVOLocationService.schedule.menu;

import android.view.View;
import android.widget.LinearLayout;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapMenuEditPosition;

public class MenuScheduleMapMenuEditPosition extends MenuMapMenuEditPosition implements View.OnClickListener
{
    // クラス名
    private static final String TAG = "MenuScheduleMapMenuEditPosition";

    public MenuScheduleMapMenuEditPosition(LinearLayout linear) throws Exception
    {
        super(linear);
    }

    /**
     * 初期化
     */
    @Override
    public void Initialize() throws Exception
    {
        super.Initialize();
    }

    /**
     * 位置修正メニュー
     */
    @Override
    public void EditPositionMenu( String size) throws Exception
    {
        // A null size throws at the first equals call and is logged and rethrown.
        try
        {
            // 指定されたサイズにあわせてレイアウトを切り替える
            if (size.equals("1"))
            {
                // Both layouts are looked up on every call, so the menu can be switched in either
                // direction any number of times.
                LinearLayout LinearCtlMapTopMenuButton = (LinearLayout)Linear.findViewById(R.id.max_layout);
                LinearCtlMapTopMenuButton.setVisibility(View.GONE);

                LinearLayout LinearCtlMapTopMinimumButton = (LinearLayout)Linear.findViewById(R.id.min_layout);
                LinearCtlMapTopMinimumButton.setVisibility(View.VISIBLE);

            }
            else if (size.equals("2"))
            {
                LinearLayout LinearCtlMapTopMenuButton = (LinearLayout)Linear.findViewById(R.id.max_layout);
                LinearCtlMapTopMenuButton.setVisibility(View.VISIBLE);

                LinearLayout LinearCtlMapTopMinimumButton = (LinearLayout)Linear.findViewById(R.id.min_layout);
                LinearCtlMapTopMinimumButton.setVisibility(View.GONE);

            }

            // Sizeの設定
            setSize(size);
        }
        catch (Exception ex)
        {
            // Also reached if either layout id is absent from Linear, because the lookup then
            // returns null and setVisibility throws.
            LOG.ErrorLog(TAG, "\u4f4d\u7f6e\u4fee\u6b63\u30e1\u30cb\u30e5\u30fc\u306e\u8868\u793a", ex);
            throw ex;
        }
    }

}
