/*
 * Drives a route information bar passed in as a LinearLayout, switching between a minimized child
 * (min_layout) and a maximized child (max_layout). It fills in the travel-mode icon, estimated
 * arrival time, total distance and up to two route rows from a list of route search results, and
 * passes taps on its minimize and maximize buttons to a listener. Size "1" means minimized and "2"
 * maximized; the chosen size and a visibility flag are kept so RouteBarVisible(true) can bring
 * back the same child. Initialize sets size "2" and attaches the click handlers, while setListener
 * supplies the listener that onClick calls. Distances in metres go through DistanceFormat and
 * per-route times through RequiredTimeFormat.
 */
package com.caldavo.system.CALDAVOLocationService.map.menu;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.map.ComMap;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 　<li>クラス名　: MenuMapBarRouteInformation</li>
 * 　<li>クラス概要　: ルート情報バー画面[クラス]</li>
 */
public class MenuMapBarRouteInformation implements View.OnClickListener {
    /**
     * 定数宣言
     */
    private static final String TAG = MenuMapBarRouteInformation.class.getSimpleName();

    /**
     * 変数宣言
     */
    protected LinearLayout Linear = null;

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
        // Holds "1" or "2" after Initialize or RouteBar, or whatever other string RouteBar last
        // received; null before either runs.
        return mSize;
    }

    /*****************************************
     * 　<li>関数名　: Size</li>
     * 　<li>関数概要　: 表示サイズ設定</li>
     * 　<li>引数 : 表示サイズ</li>
     *****************************************/
    public void setSize(String size) {
        // Stores the value only; RouteBarVisible reads it the next time the bar is shown.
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
        // Returns the recorded flag, not the layout's actual visibility.
        return mVisible;
    }

    /*****************************************
     * 　<li>関数名　: Visible</li>
     * 　<li>関数概要　: 表示／非表示状態の設定</li>
     * 　<li>引数 : 表示／非表示状態</li>
     *****************************************/
    public void setVisible(boolean value) {
        // Stores the flag only; the layout changes through RouteBar and RouteBarVisible.
        mVisible = value;
    }
    /*****************************************
     * 　<li>クラス名　: clsRouteInfo</li>
     * 　<li>関数概要　: 案内ルート情報</li>
     * 　<li>引数 : なし</li>
     ****************************************/
    public static class clsRouteInfo {
        /**
         * 変数宣言
         */
        // 道路名
        public String RouteName;
        // 所要時間
        public Time TimeRequired;
        // 道路間の距離
        public double Distance;


        /**
         * コンストラクタ
         */
        public clsRouteInfo() {
            // Defaults are an empty route name, a Time of zero milliseconds since the epoch and a
            // distance of 0.
            RouteName = new String();
            TimeRequired = new Time(0);

            Distance = 0;
        }
    }

    /******************
     * 関数名　: MenuMapBarRouteInformation
     * 関数 : コンストラクタ
     * 引数 : ルート情報バーのレイアウト
     * 戻値 : なし
     *******************/
    public MenuMapBarRouteInformation(LinearLayout layout)
            throws Exception {
        // The catch rethrows unchanged, so the constructor acts as a plain assignment.
        try {
            // ルート情報バーのレイアウトを保持
            this.Linear = layout;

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

            //表示サイズと表示状態を初期化
            setSize("2");
            // Only the fields are set here; the layout's visibility is left as it is until
            // RouteBar or RouteBarVisible runs.
            setVisible(true);

            //＜最小化/最大化ボタン 押下 ＞
            ((ImageButton) Linear.findViewById(R.id.btn_minimization)).setOnClickListener(this);
            ((ImageButton) Linear.findViewById(R.id.btn_maximization)).setOnClickListener(this);

            // ログ出力
            LOG.FunctionLog(TAG, "初期化", "", "end");

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "初期化", e);
            throw e;
        }
    }

    /*******************
     * 外部クリックイベントListener
     *******************/
    private OnMenuMapBarRouteInfomationClickListener Listener = null;

    /**
     * May be called at any time; onClick uses whichever listener is current, and until this is
     * called the field is null.
     */
    public void setListener(OnMenuMapBarRouteInfomationClickListener listener) {
        this.Listener = listener;
    }


    /*****************************************
     * 　<li>関数名　: RouteBar</li>
     * 　<li>関数概要　: ルート情報バーの表示設定</li>
     * 　<li>引数 :表示サイズ 1：最小表示/2：最大表示 </li>
     *****************************************/
    public void RouteBar(String size) throws Exception {

        // The whole bar is shown first. A size other than "1" or "2" leaves both children as they
        // were but is still stored, and a null size throws NullPointerException, which is logged
        // and rethrown.
        try {

            //ルートバーを表示
            Linear.setVisibility(View.VISIBLE);


            //表示サイズ：最小化
            if (size.equals("1")) {
                ((LinearLayout) Linear.findViewById(R.id.max_layout)).setVisibility(View.GONE);
                ((LinearLayout) Linear.findViewById(R.id.min_layout)).setVisibility(View.VISIBLE);
            }
            //表示サイズ：最大化
            else if (size.equals("2")) {
                ((LinearLayout) Linear.findViewById(R.id.max_layout)).setVisibility(View.VISIBLE);
                ((LinearLayout) Linear.findViewById(R.id.min_layout)).setVisibility(View.GONE);
            }

            //サイズと表示状態を保持
            setSize(size);
            // Always true, because this method always shows the bar.
            setVisible(true);

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "ルート情報バーの表示", e);
            throw e;
        }
    }

    /*****************************************
     * 　<li>関数名　　: RouteBarVisible</li>
     * 　<li>関数概要　: ルート情報バーの表示／非表示状態の設定</li>
     * 　<li>引数 : trueの場合は、ルート情報バーを表示します。 falseの場合は、ルート情報バーを非表示にします。</li>
     *****************************************/
    public void RouteBarVisible(boolean bVisible) throws Exception {
        try {

            // バーを表示／非表示に設定
            if (!bVisible) {//非表示
                // Both children are hidden with the bar; showing it again picks one of them from
                // the stored size.
                Linear.setVisibility(View.GONE);
                // 最小サイズ用レイアウトを非表示設定
                ((LinearLayout) Linear.findViewById(R.id.min_layout)).setVisibility(View.GONE);

                // 最大サイズ用レイアウトを非表示設定
                ((LinearLayout) Linear.findViewById(R.id.max_layout)).setVisibility(View.GONE);
            } else {   //表示
                Linear.setVisibility(View.VISIBLE);

                // Comparing from the literal avoids NullPointerException on a null size. Any value
                // other than "1", including null, shows the maximized child, unlike RouteBar,
                // which leaves the children unchanged for unknown sizes.
                if ("1".equals(this.getSize())) {
                    // 最小サイズ用レイアウトを表示
                    ((LinearLayout) Linear.findViewById(R.id.min_layout)).setVisibility(View.VISIBLE);

                    // 最大サイズ用レイアウトを非表示
                    ((LinearLayout) Linear.findViewById(R.id.max_layout)).setVisibility(View.GONE);
                } else {
                    // 最小サイズ用レイアウトを非表示
                    ((LinearLayout) Linear.findViewById(R.id.min_layout)).setVisibility(View.GONE);

                    // 最大サイズ用レイアウトを表示
                    ((LinearLayout) Linear.findViewById(R.id.max_layout)).setVisibility(View.VISIBLE);
                }
            }

            // 表示／非表示状態の設定
            setVisible(bVisible);

        } catch (Exception e) {
            // ログ出力
            LOG.ErrorLog(TAG, "ルート情報バーの表示切替", e);

            throw e;

        }
    }

    /*****************************************
     * 　<li>関数名　: RouteBarViewData</li>
     * 　<li>関数概要　: ルート情報バーに表示する情報を設定する。</li>
     * 　<li>引数 : movement：移動手段 "1"：車 "2"：徒歩
     * <br>
     * 　　　routeInfo：所要時間、移動距離、ルート名称
     * </li>
     *****************************************/
    public void RouteBarViewData(String movement, List<ComMap.clsSearchRouteResult> routeInfo) throws Exception {
        // Any movement other than "1" (car) or "2" (pedestrian) keeps the current icon; a null
        // movement or a null routeInfo throws NullPointerException, which is rethrown.
        try {

            //車コンポーネントを表示
            if (movement.equals("1")) {

                //画像変更
                ((ImageButton) Linear.findViewById(R.id.img_movement))
                        .setImageResource(R.drawable.ic_map_car);
            }
            //歩くコンポーネントを表示
            else if (movement.equals("2")) {
                //画像変更
                ((ImageButton) Linear.findViewById(R.id.img_movement))
                        .setImageResource(R.drawable.ic_map_pedestrian);

            }

            // 探索経路情報が存在しない場合
            if (routeInfo.size() <= 0) {
                // 到着予定時刻と距離
                ((TextView) Linear.findViewById(R.id.lbl_estimated_arrival_time)).setText("");
                ((TextView) Linear.findViewById(R.id.lbl_distance)).setText("");

                // 経路ルート1
                ((TextView) Linear.findViewById(R.id.lbl_route_name_1)).setVisibility(View.GONE);
                ((TextView) Linear.findViewById(R.id.lbl_route_time_1)).setVisibility(View.GONE);
                ((TextView) Linear.findViewById(R.id.lbl_route_distance_1)).setVisibility(View.GONE);

                // 経路ルート2
                ((TextView) Linear.findViewById(R.id.lbl_route_name_2)).setVisibility(View.GONE);
                ((TextView) Linear.findViewById(R.id.lbl_route_time_2)).setVisibility(View.GONE);
                ((TextView) Linear.findViewById(R.id.lbl_route_distance_2)).setVisibility(View.GONE);
            }
            //探索経路情報が存在する場合
            else {
                // 到着予定時刻（現在時刻に各経路の所要時間を加算）
                Calendar calendarWk = Calendar.getInstance(Locale.JAPAN);

                // Arrival time starts from now and, for each route, adds the hour-of-day, minute
                // and second fields of its TimeRequired as read by a Calendar in the default time
                // zone. For example, at 10:05 with routes of 0:20:00 and 1:15:00 the result is
                // 11:40.
                Date dateWkSort;
                Calendar calendarSort;

                for (ComMap.clsSearchRouteResult r : routeInfo) {
                    dateWkSort = new Date(r.TimeRequired.getTime());
                    calendarSort = Calendar.getInstance();
                    calendarSort.setTime(dateWkSort);
                    calendarWk.add(Calendar.HOUR_OF_DAY, calendarSort.get(Calendar.HOUR_OF_DAY));
                    calendarWk.add(Calendar.MINUTE, calendarSort.get(Calendar.MINUTE));
                    calendarWk.add(Calendar.SECOND, calendarSort.get(Calendar.SECOND));

                }

                // HH:mm keeps only a 24-hour clock time, so an arrival past midnight shows no
                // date, e.g. 23:50 plus 0:30 gives "00:20".
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.JAPANESE);
                String arrivalTime = sdfTime.format(calendarWk.getTime());
                ((TextView) Linear.findViewById(R.id.lbl_estimated_arrival_time)).setText(arrivalTime);


                // 距離※総移動距離
                double distance_total = 0;
                // Sums every route's distance in metres, including routes beyond the second that
                // get no row, e.g. 800 + 1250 = 2050, shown as "2.1 km".
                for(ComMap.clsSearchRouteResult r: routeInfo) {
                    distance_total = distance_total + r.Distance;
                }
                ((TextView) Linear.findViewById(R.id.lbl_distance)).setText(DistanceFormat(distance_total));

                // 経路ルート
                int line = 0;
                // Only indexes 0 and 1 get rows, and with one route the second row is hidden after
                // the loop. With three or more routes, the extra ones still count toward arrival
                // time and total distance.
                line = routeInfo.size();

                for(int i = 0; i < line; i++){
                    // Index 0 fills the row-1 labels and index 1 the row-2 labels, making each
                    // visible before setting its text.
                    if (i==0){
                        ((TextView) Linear.findViewById(R.id.lbl_route_name_1)).setVisibility(View.VISIBLE);
                        ((TextView) Linear.findViewById(R.id.lbl_route_name_1)).setText(routeInfo.get(i).RouteName);
                        ((TextView) Linear.findViewById(R.id.lbl_route_time_1)).setVisibility(View.VISIBLE);
                        ((TextView) Linear.findViewById(R.id.lbl_route_time_1)).setText(RequiredTimeFormat(routeInfo.get(i).TimeRequired));
                        ((TextView) Linear.findViewById(R.id.lbl_route_distance_1)).setVisibility(View.VISIBLE);
                        ((TextView) Linear.findViewById(R.id.lbl_route_distance_1)).setText(DistanceFormat(routeInfo.get(i).Distance));

                    }else if(i==1){
                        ((TextView) Linear.findViewById(R.id.lbl_route_name_2)).setVisibility(View.VISIBLE);
                        ((TextView) Linear.findViewById(R.id.lbl_route_name_2)).setText(routeInfo.get(i).RouteName);
                        ((TextView) Linear.findViewById(R.id.lbl_route_time_2)).setVisibility(View.VISIBLE);
                        ((TextView) Linear.findViewById(R.id.lbl_route_time_2)).setText(RequiredTimeFormat(routeInfo.get(i).TimeRequired));
                        ((TextView) Linear.findViewById(R.id.lbl_route_distance_2)).setVisibility(View.VISIBLE);
                        ((TextView) Linear.findViewById(R.id.lbl_route_distance_2)).setText(DistanceFormat(routeInfo.get(i).Distance));
                    }
                }
                //2行目以降は非表示にする
                if (line == 1) {
                    //2行目以降を見えなくする
                    ((TextView) Linear.findViewById(R.id.lbl_route_name_2)).setVisibility(View.GONE);
                    ((TextView) Linear.findViewById(R.id.lbl_route_time_2)).setVisibility(View.GONE);
                    ((TextView) Linear.findViewById(R.id.lbl_route_distance_2)).setVisibility(View.GONE);

                }
            }

        } catch (Exception e) {
            // Rethrown without logging, unlike the display methods, so the caller is left to
            // report it.
            throw e;
        }
    }

    /*****************************************
     * 　<li>関数名　: RequiredTimeFormat</li>
     * 　<li>関数 : 所要時間の時刻表記を変換する。</li>
     * 　<li>引数 : 所要時間</li>
     *
     * @return 所要時間(時刻表記「m分」or「H時間m分」)
     *****************************************/
    protected String RequiredTimeFormat(Time requiredTime) throws Exception {
        try {
            // A null requiredTime throws here; the value is read as a clock time through a
            // Calendar in the default time zone.
            Date dateWk = new Date(requiredTime.getTime());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateWk);

            String result = "";

            //1時間未満
            if(calendar.get(Calendar.HOUR_OF_DAY)<=0) {
                // Below one hour only minutes are shown, unpadded, e.g. 0:45:30 gives "45分";
                // seconds are dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("m分", Locale.JAPANESE);
                result = sdf.format(calendar.getTime());
            }
            //1時間以上
            else{
                // From one hour up, hours and minutes are shown unpadded, e.g. 1:05:00 gives
                // "1時間5分".
                SimpleDateFormat sdf = new SimpleDateFormat("H時間m分", Locale.JAPANESE);
                result = sdf.format(calendar.getTime());
            }

            return result;

        } catch (Exception e) {
            throw e;
        }
    }

    /*****************************************
     * 　<li>関数名　: DistanceFormat</li>
     * 　<li>関数 : 距離の表記を変換する。</li>
     * 　<li>引数 : 距離(m)</li>
     *
     * @return 距離表記（1000m未満なら単位m。1000m以上なら単位kmで小数第1位まで四捨五入）
     *****************************************/
    protected String DistanceFormat(double distance) throws Exception {
        try {
            String result = "";

            //距離が1000m未満
            if (distance < 1000.0) {
                // Below 1000 m whole metres are shown with grouping, using DecimalFormat's default
                // HALF_EVEN rounding, e.g. 850.4 gives "850 m".
                DecimalFormat df = new DecimalFormat("###,##0");
                result = df.format(distance) + " m";
            }
            //距離が1000m以上
            else {
                distance = distance / 1000.0;
                // String.valueOf gives the double's shortest decimal text, so 2.05 becomes
                // BigDecimal 2.05 and rounds half up to 2.1. Building it from the double directly
                // would give a value just below 2.05 that rounds to 2.0.
                BigDecimal bd = new BigDecimal(String.valueOf(distance));
                BigDecimal roundWk = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                DecimalFormat df = new DecimalFormat("###,##0.0");
                // The one-decimal pattern keeps a trailing zero and groups thousands, e.g. 1234567
                // m becomes 1234.567, rounds to 1234.6 and prints "1,234.6 km".
                result = df.format(roundWk) + " km";
            }
            return result;
        } catch (Exception e) {
            throw e;
        }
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
            // With no listener set, a tap throws NullPointerException, which is caught and logged
            // so the tap does nothing; exceptions from the listener are handled the same way. The
            // bar's size is not changed here.
            switch (v.getId()) {
                case R.id.btn_minimization:
                    Listener.onMenuMapBarRouteInfomationBtnMinimization();
                    break;
                case R.id.btn_maximization:
                    Listener.onMenuMapBarRouteInfomationBtnMaximization();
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
     * 関数名　: OnMenuMapBarRouteInfomationClickListener
     * 関数 : 外部クリックイベントListener
     * 戻値 : なし
     *******************/
    public interface OnMenuMapBarRouteInfomationClickListener {
        /**
         * Sent when btn_minimization is tapped; RouteBar("1") is the call that actually shows the
         * minimized child.
         */
        void onMenuMapBarRouteInfomationBtnMinimization();

        /**
         * Sent when btn_maximization is tapped; RouteBar("2") shows the maximized child.
         */
        void onMenuMapBarRouteInfomationBtnMaximization();
    }
}
