/*
 * Fills the schedule map's route information bar from route search results: each of up to two
 * routes gets a name, a clock time and a formatted distance, the estimated arrival label gets a
 * time, and a matching-level label gets text and a color. Each clock time is the current time plus
 * the hour, minute and second fields of that route's TimeRequired, shown as HH:mm. An empty list
 * hides both route rows and blanks the arrival label, and the matching level is shown whatever the
 * list holds. Views are looked up in the inherited Linear layout, and any failure is logged and
 * rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.schedule.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.map.ComMap;
import com.caldavo.system.CALDAVOLocationService.map.menu.MenuMapBarRouteInformation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MenuScheduleMapBarRouteInformation extends MenuMapBarRouteInformation implements View.OnClickListener
{
    // クラス名
    private static final String TAG = "MenuScheduleMapBarRouteInformation";

    /**
     * Constructor
     *
     * @param linear
     */
    public MenuScheduleMapBarRouteInformation(LinearLayout linear) throws Exception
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
     * ルート情報バーのデータ表示
     */
    public void RouteBarViewData(Context context ,List<ComMap.clsSearchRouteResult> lstRouteResult,int matching_level) throws Exception
    {
        try
        {
            // ルート数を確認
            if (lstRouteResult.size() <= 0)
            {
                // 到着時間
                TextView txtEstinatedArrival = (TextView) Linear.findViewById(R.id.lbl_estinated_arrival);
                // With no routes the arrival label is emptied rather than hidden, while all six
                // route views are removed from the layout with GONE.
                txtEstinatedArrival.setText("");

                // ルート１名称
                TextView txtRouteName1 = (TextView) Linear.findViewById(R.id.lbl_route_name_1);
                txtRouteName1.setVisibility(View.GONE);

                // ルート１所要時間
                TextView txtRouteTime1 = (TextView) Linear.findViewById(R.id.lbl_route_time_1);
                txtRouteTime1.setVisibility(View.GONE);

                // ルート１所要距離
                TextView txtRouteDistance1 = (TextView) Linear.findViewById(R.id.lbl_route_distance_1);
                txtRouteDistance1.setVisibility(View.GONE);

                // ルート２名称
                TextView txtRouteName2 = (TextView) Linear.findViewById(R.id.lbl_route_name_2);
                txtRouteName2.setVisibility(View.GONE);

                // ルート２所要時間
                TextView txtRouteTime2 = (TextView) Linear.findViewById(R.id.lbl_route_time_2);
                txtRouteTime2.setVisibility(View.GONE);

                // ルート２所要距離
                TextView txtRouteDistance2 = (TextView) Linear.findViewById(R.id.lbl_route_distance_2);
                txtRouteDistance2.setVisibility(View.GONE);
            }
            else
            {
                // 現在時刻を取得する
                Calendar WorkTime = Calendar.getInstance(Locale.JAPAN);
                // The current time is captured once; WorkTime is then set from this value and
                // shifted forward to build arrival times.
                Date CurDate = WorkTime.getTime();

                // 到着時刻を出力するためのフォーマットの作成
                SimpleDateFormat datFormat = new SimpleDateFormat("HH:mm", Locale.JAPANESE);

                String routeName = "";
                String arrivalTime = "";

                // Kept so the code below can decide whether the second route row must be hidden.
                int intRouteNum = lstRouteResult.size();

                // Every entry is visited, but only indexes 0 and 1 have a branch, so routes after
                // the second are ignored.
                for (int cs = 0; cs < lstRouteResult.size(); cs++)
                {
                    if (cs == 0)
                    {
                        // 検索したルート名称
                        TextView txtRouteName1 = (TextView) Linear.findViewById(R.id.lbl_route_name_1);
                        txtRouteName1.setVisibility(View.VISIBLE);
                        routeName = lstRouteResult.get(cs).RouteName;
                        txtRouteName1.setText(routeName);

                        // 検索したルートの到着時刻
                        TextView txtRouteTime = (TextView) Linear.findViewById(R.id.lbl_route_time_1);
                        // Only the hour-of-day, minute and second fields of this Date, read in the
                        // device's default time zone, are used; its date part is dropped.
                        Date requredDate = new Date(lstRouteResult.get(cs).TimeRequired.getTime());
                        Calendar NotifyDate = Calendar.getInstance();
                        NotifyDate.setTime(requredDate);

                        // Reset to the captured time before adding, so the first route's time
                        // counts from now. Example: now 09:50 and fields 01:25:00 give 11:15.
                        WorkTime.setTime(CurDate);
                        WorkTime.add(Calendar.HOUR_OF_DAY, NotifyDate.get(Calendar.HOUR_OF_DAY));
                        WorkTime.add(Calendar.MINUTE, NotifyDate.get(Calendar.MINUTE));
                        WorkTime.add(Calendar.SECOND, NotifyDate.get(Calendar.SECOND));
                        // Formatted as 24-hour HH:mm, so a sum that passes midnight shows only the
                        // next day's clock time, for example 23:30 plus 01:00 shown as 00:30.
                        arrivalTime = datFormat.format(WorkTime.getTime());
                        txtRouteTime.setVisibility(View.VISIBLE);
                        txtRouteTime.setText(arrivalTime);

                        // 検索したルートの所要距離
                        TextView txtRouteDistance = (TextView) Linear.findViewById(R.id.lbl_route_distance_1);
                        txtRouteDistance.setVisibility(View.VISIBLE);
                        // DistanceFormat, which is not declared in this class, turns the raw
                        // Distance into the label text.
                        txtRouteDistance.setText(DistanceFormat(lstRouteResult.get(cs).Distance));

                    }
                    else if (cs == 1)
                    {
                        // 検索したルート名称
                        TextView txtRouteName2 = (TextView) Linear.findViewById(R.id.lbl_route_name_2);
                        txtRouteName2.setVisibility(View.VISIBLE);
                        routeName = lstRouteResult.get(cs).RouteName;
                        txtRouteName2.setText(routeName);

                        // 検索したルートの到着時刻
                        TextView txtRouteTime = (TextView) Linear.findViewById(R.id.lbl_route_time_2);
                        // Same field extraction as for the first route, read from the second
                        // entry.
                        Date NotifyDate = new Date(lstRouteResult.get(cs).TimeRequired.getTime());
                        Calendar requredDate = Calendar.getInstance();
                        requredDate.setTime(NotifyDate);

                        WorkTime.add(Calendar.HOUR_OF_DAY, requredDate.get(Calendar.HOUR_OF_DAY));
                        WorkTime.add(Calendar.MINUTE, requredDate.get(Calendar.MINUTE));
                        WorkTime.add(Calendar.SECOND, requredDate.get(Calendar.SECOND));
                        arrivalTime = datFormat.format(WorkTime.getTime());
                        txtRouteTime.setVisibility(View.VISIBLE);
                        txtRouteTime.setText(arrivalTime);

                        // 検索したルートの所要距離
                        TextView txtRouteDistance = (TextView) Linear.findViewById(R.id.lbl_route_distance_2);
                        txtRouteDistance.setVisibility(View.VISIBLE);
                        txtRouteDistance.setText(DistanceFormat(lstRouteResult.get(cs).Distance));
                    }
                }

                // 到着時間
                TextView txtEstinatedArrival = (TextView) Linear.findViewById(R.id.lbl_estinated_arrival);
                // Shows WorkTime as the loop left it; with a single route this is that route's
                // time, so the two labels match.
                txtEstinatedArrival.setText(datFormat.format(WorkTime.getTime()));

                // 一つのみの際 ルート2の情報を見えなくする
                if (intRouteNum == 1)
                {
                    // Needed when one route follows an earlier call that showed two, since row two
                    // would otherwise keep its old values on screen.
                    TextView txtRouteName2 = (TextView) Linear.findViewById(R.id.lbl_route_name_2);
                    txtRouteName2.setVisibility(View.GONE);

                    TextView txtRouteTime2 = (TextView) Linear.findViewById(R.id.lbl_route_time_2);
                    txtRouteTime2.setVisibility(View.GONE);

                    TextView txtRouteDistance2 = (TextView) Linear.findViewById(R.id.lbl_route_distance_2);
                    txtRouteDistance2.setVisibility(View.GONE);
                }

            }

            // マッチングレベル取得
            String[] MatchingLevelList = context.getResources().getStringArray(R.array.MatchingLevel);
            TextView txtMatchingLevel = (TextView) Linear.findViewById(R.id.lbl_matching_level);

            // matching_level is used directly as an index into the MatchingLevel array, so it must
            // lie inside that array; a bad index throws here and is logged and rethrown below.
            txtMatchingLevel.setText(MatchingLevelList[matching_level]);

            // フォントカラーを変更する
            if (matching_level >= 0 && matching_level <= 3)
            {
                txtMatchingLevel.setTextColor(Color.RED);
            }
            else if (matching_level >= 4 && matching_level <= 6)
            {
                // Levels 4 to 6 use a dark red given as a hex string, which parseColor reads as
                // #RRGGBB.
                txtMatchingLevel.setTextColor(Color.parseColor("#8B0000"));
            }
            else
            {
                // Reached by any level above 6 that still has an entry in the array, because
                // negative values have already failed at the lookup.
                txtMatchingLevel.setTextColor(Color.BLACK);   //プログラム不正の場合
            }

        }
        catch (Exception ex)
        {
            LOG.ErrorLog(TAG, "\u30eb\u30fc\u30c8\u60c5\u5831\u30d0\u30fc\u306e\u30c7\u30fc\u30bf\u8868\u793a", ex);
            // Rethrown after logging so the caller sees the failure.
            throw ex;
        }
    }
}
