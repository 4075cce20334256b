/*
 * Launches an external navigation app with a route to a schedule's location, picking the app from
 * the car-navigation setting in AppSettings. Induction rejects a destination with a zero
 * coordinate, then dispatches by mode to one of three builders. Each builder builds a URI query
 * string, wraps it in an ACTION_VIEW intent in a new task, and starts it only if some installed
 * activity resolves it. The first builder sends WGS-converted degrees through a custom scheme. The
 * other two share identical logic and send the device's last position, an optional parking
 * waypoint and the destination, as integer milliseconds of arc from getMillisecond.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.coordconverter.ComCoordConverter;
import com.caldavo.system.CALDAVOLocationService.common.message.DlgAlertMessage;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 車ナビ連携
 */
public class CarNaviCooperative {
    /** Debug */
    private static final String TAG = "CarNaviCooperative";

    /**
     * 連携モード
     */
    public class CooperativeMode {
        /**
         * Values returned by AppSettings.CarNaviCooperative(); Induction dispatches on them, and
         * NONE or any unlisted value launches nothing.
         */
        public static final int NONE            = 0;  // 利用しない
        public static final int YAHOO           = 1;  // Yahoo!カーナビ
        public static final int NAVITIME_DRIVE  = 2;  // NAVITIME Drive
        public static final int NAVITIME_TRUCK  = 3;  // NAVITIME Truck
    }

    /**
     * 車ナビ連携
     * @param activity コンテキスト
     * @param data スケジュール情報
     */
    public static void Induction(FragmentActivity activity, ActScheduleDetails.ScheduleData data){
        // 緯度経度0の場合エラー
        if(data.Latitude == 0 || data.Longitude == 0){
            // Shows the alert keyed PD00A05006W with no click handler and stops before the
            // navigation setting is read.
            DlgAlertMessage dlg = DlgAlertMessage.get("PD00A05006W", null);
            dlg.setOnClickListener(null);
            dlg.show(activity.getSupportFragmentManager(), "");
            return;
        }

        // 車ナビ連携の設定を取得
        int mode = new AppSettings(activity).CarNaviCooperative();
        // There is no default branch, so NONE and unknown modes return without any feedback.
        switch(mode){
            case CooperativeMode.YAHOO:
                Yahoo(activity, data);
                break;
            case CooperativeMode.NAVITIME_DRIVE:
                NavitimeDrive(activity, data);
                break;
            case CooperativeMode.NAVITIME_TRUCK:
                NavitimeTruck(activity, data);
                break;
        }
    }

    /**
     * Yahoo!カーナビ
     * @param activity コンテキスト
     * @param data スケジュール情報
     */
    private static void Yahoo(FragmentActivity activity, ActScheduleDetails.ScheduleData data) {
        Intent intent;
        Uri item_uri;
        // パラメータ情報
        String uri_str; // URI

        try{
            // 緯度経度を WGS に変換して指定する
            ComCoordConverter c = new ComCoordConverter();
            // Index 0 is used as latitude and index 1 as longitude; only this route converts the
            // coordinates, while the other two pass the stored values straight to getMillisecond.
            double[] newLatLon = c.tokyo2wgs(data.Latitude, data.Longitude);

            // URIの生成
            uri_str  = "yjcarnavi://navi/select?lat=" + String.valueOf(newLatLon[0]);
            uri_str += "&lon=" + String.valueOf(newLatLon[1]);
            // URLEncoder form-encodes, so spaces become '+' and non-ASCII characters become UTF-8
            // percent escapes.
            uri_str += "&name=" + URLEncoder.encode(data.LocationName, "UTF-8");
            item_uri = Uri.parse(uri_str);
            // Intentの生成
            intent = new Intent(Intent.ACTION_VIEW, item_uri);
            // Starts the navigation app in its own task instead of on this activity's back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ナビ連携処理
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            else {
                // Reached when no installed app handles the yjcarnavi scheme; checking
                // resolveActivity first avoids ActivityNotFoundException and shows alert
                // PD00A05004W instead.
                DlgAlertMessage dlg = DlgAlertMessage.get("PD00A05004W", null);
                dlg.setOnClickListener(null);
                dlg.show(activity.getSupportFragmentManager(), "");
            }
        }catch(Exception e){
            // Any failure while building or launching is only printed; the user sees no dialog.
            e.printStackTrace();
        }
    }

    /**
     * Builds a route request for the drive_gateway endpoint with the device's last known position
     * as origin, the parking spot as an optional waypoint, the schedule location as destination,
     * and the current device time as 12 digits from year to minute in the default time zone.
     */
    private static void NavitimeDrive(FragmentActivity activity, ActScheduleDetails.ScheduleData data) {
        Intent intent;
        Uri item_uri;
        // パラメータ情報
        String uri_str; // URI
        Double lati, longi;

        try {
            // SDK21未満の場合は使用できない
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // On releases below Lollipop, alert PD00A05005W is shown and nothing is launched.
                DlgAlertMessage dlg = DlgAlertMessage.get("PD00A05005W", null);
                dlg.setOnClickListener(null);
                dlg.show(activity.getSupportFragmentManager(), "");
                return;
            }

            AppSettings appSetting = new AppSettings(activity);
            // 現在地情報を取得
            DeviceLocation Loc = TerminalLocation.getInstance().getLastLocation(appSetting.ConnectFlag());
            // The last location is fetched with the ConnectFlag setting passed through, and it
            // becomes the route origin.
            lati  = Loc.getLatitude();
            longi = Loc.getLongitude();
            // A zero coordinate here returns silently, unlike the destination check in Induction,
            // which shows an alert.
            if (lati == 0 || longi == 0) {
                return;
            }

            // URIの生成
            uri_str  = "https://www.navitime.jp/drive_gateway/launchappli?func=route";
            // 出発地点
            uri_str += "&oLat=" + getMillisecond(lati).toString();
            uri_str += "&oLon=" + getMillisecond(longi).toString();
            uri_str += "&oNm="    + URLEncoder.encode(activity.getString(R.string.ScheduleDetailsInductionYouAreHere), "UTF-8");
            // 経由地点となる駐車場情報（あれば）
            if(data.Latitude != data.ParkLatitude || data.Longitude != data.ParkLongitude) {
                // The parking spot is added as a waypoint only when it differs from the
                // destination in either coordinate; an equal pair means parking is at the
                // destination itself.
                uri_str += "&vLat=" + getMillisecond(data.ParkLatitude).toString();
                uri_str += "&vLon=" + getMillisecond(data.ParkLongitude).toString();
                uri_str += "&vNm=" + URLEncoder.encode(activity.getString(R.string.ScheduleDetailsInductionParking), "UTF-8");
            }
            // 目的地
            uri_str += "&dLat=" + getMillisecond(data.Latitude).toString();
            uri_str += "&dLon=" + getMillisecond(data.Longitude).toString();
            uri_str += "&dNm=" + URLEncoder.encode(data.LocationName, "UTF-8");
            // 日時
            uri_str += "&datetime=" + new SimpleDateFormat ("yyyyMMddHHmm", Locale.JAPAN).format(new Date());
            // ルート探索条件
            uri_str += "&basis=1";

            item_uri = Uri.parse(uri_str);
            // Intentの生成
            intent = new Intent(Intent.ACTION_VIEW, item_uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ナビ連携処理
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                // There is no else branch, so if nothing resolves the https URI, nothing happens
                // and no alert is shown.
                activity.startActivity(intent);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same steps as NavitimeDrive except for the truck_gateway path, so any change to the URI
     * parameters must be made in both methods.
     */
    private static void NavitimeTruck(FragmentActivity activity, ActScheduleDetails.ScheduleData data) {
        Intent intent;
        Uri item_uri;
        // パラメータ情報
        String uri_str; // URI
        Double lati, longi;

        try {
            // SDK21未満の場合は使用できない
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                DlgAlertMessage dlg = DlgAlertMessage.get("PD00A05005W", null);
                dlg.setOnClickListener(null);
                dlg.show(activity.getSupportFragmentManager(), "");
                return;
            }

            AppSettings appSetting = new AppSettings(activity);
            // 現在地情報を取得
            DeviceLocation Loc = TerminalLocation.getInstance().getLastLocation(appSetting.ConnectFlag());
            lati  = Loc.getLatitude();
            longi = Loc.getLongitude();
            if (lati == 0 || longi == 0) {
                return;
            }

            // URIの生成
            uri_str  = "https://www.navitime.jp/truck_gateway/launchappli?func=route";
            // 出発地点
            uri_str += "&oLat=" + getMillisecond(lati).toString();
            uri_str += "&oLon=" + getMillisecond(longi).toString();
            uri_str += "&oNm="    + URLEncoder.encode(activity.getString(R.string.ScheduleDetailsInductionYouAreHere), "UTF-8");
            // 経由地点となる駐車場情報（あれば）
            if(data.Latitude != data.ParkLatitude || data.Longitude != data.ParkLongitude) {
                uri_str += "&vLat=" + getMillisecond(data.ParkLatitude).toString();
                uri_str += "&vLon=" + getMillisecond(data.ParkLongitude).toString();
                uri_str += "&vNm=" + URLEncoder.encode(activity.getString(R.string.ScheduleDetailsInductionParking), "UTF-8");
            }
            // 目的地
            uri_str += "&dLat=" + getMillisecond(data.Latitude).toString();
            uri_str += "&dLon=" + getMillisecond(data.Longitude).toString();
            uri_str += "&dNm=" + URLEncoder.encode(data.LocationName, "UTF-8");
            // 日時
            uri_str += "&datetime=" + new SimpleDateFormat ("yyyyMMddHHmm", Locale.JAPAN).format(new Date());
            // ルート探索条件
            uri_str += "&basis=1";

            item_uri = Uri.parse(uri_str);
            // Intentの生成
            intent = new Intent(Intent.ACTION_VIEW, item_uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ナビ連携処理
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ナビタイム用 度をミリ秒に変換
     * @param degree 度
     * @return ミリ秒
     */
    private static Integer getMillisecond(Double degree) {
        Integer m_sec;

        // Multiplies degrees by 3,600,000 (60 × 60 × 1000) and truncates toward zero; for example
        // 139.767125 gives 503161650. An int holds up to about ±596 degrees, so every valid
        // latitude or longitude fits.
        m_sec =(int)(degree * (60 * 60 * 1000));

        return m_sec;
    }

}
