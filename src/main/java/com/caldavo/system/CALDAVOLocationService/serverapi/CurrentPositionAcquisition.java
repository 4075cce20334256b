/*
 * Sends one periodic location report for a mobile device to the server. Execute takes a Request
 * whose thirteen string fields hold the device id, timestamps, status, provider and the position
 * readings. It logs them, encodes each into the query string of CurrentPositionAcquisition.aspx
 * and posts with an empty multipart body through _HttpPost. The JSON reply is read into Response.
 * Numbers such as Latitude travel as text, so the caller formats them.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public class CurrentPositionAcquisition extends BaseWebService {
    private static final String TAG = "CurrentPositionAcquisition";

    public CurrentPositionAcquisition(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス呼出し
     *
     * @param iRequest
     * @return
     * @throws Exception
     */
    public Response Execute(Request iRequest) throws Exception {
        try {
            // ログ出力
            String ProcessName = "WEBサービス 定期位置送信";
            String Message = "MobileId=" + iRequest.MobileId + ", RecvDt=" + iRequest.RecvDt + ", SendDt=" + iRequest.SendDt + ", OccursDt=" + iRequest.OccursDt + ", StatusId=" + iRequest.StatusId + ", Provider=" + iRequest.Provider + ", LocationDt=" + iRequest.LocationDt + ", Latitude=" + iRequest.Latitude + ", Longitude=" + iRequest.Longitude + ", Altitude=" + iRequest.Altitude + ", Speed=" + iRequest.Speed + ", Bearing=" + iRequest.Bearing + ", Accuracy=" + iRequest.Accuracy;
            LOG.ProcessLog(TAG, ProcessName, "", Message);
            // パラメータを設定
            String URL = ApiUrl + "CurrentPositionAcquisition.aspx?MobileId=" + URLEncoder.encode(iRequest.MobileId, "UTF-8")
                    + "&RecvDt=" + URLEncoder.encode(iRequest.RecvDt, "UTF-8")
                    + "&SendDt=" + URLEncoder.encode(iRequest.SendDt, "UTF-8")
                    + "&OccursDt=" + URLEncoder.encode(iRequest.OccursDt, "UTF-8")
                    + "&StatusId=" + URLEncoder.encode(iRequest.StatusId, "UTF-8")
                    + "&Provider=" + URLEncoder.encode(iRequest.Provider, "UTF-8")
                    + "&LocationDt=" + URLEncoder.encode(iRequest.LocationDt, "UTF-8")
                    + "&Latitude=" + URLEncoder.encode(iRequest.Latitude, "UTF-8")
                    + "&Longitude=" + URLEncoder.encode(iRequest.Longitude, "UTF-8")
                    + "&Altitude=" + URLEncoder.encode(iRequest.Altitude, "UTF-8")
                    + "&Speed=" + URLEncoder.encode(iRequest.Speed, "UTF-8")
                    + "&Bearing=" + URLEncoder.encode(iRequest.Bearing, "UTF-8")
                    + "&Accuracy=" + URLEncoder.encode(iRequest.Accuracy, "UTF-8");
            // All data is in the URL, so the multipart body built here carries no parts.
            String ResponseText = this._HttpPost(URL, MultipartEntityBuilder.create().build());
            // A null reply yields a null result. Otherwise Gson fills ResultCode and ResultMessage
            // from matching JSON keys, leaving either null when its key is absent.
            return ResponseText != null ?
                    new Gson().fromJson(ResponseText, CurrentPositionAcquisition.Response.class) :
                    null;
        } catch (Exception e) {
            // The exception is logged and rethrown, so the caller still decides how a failed
            // report is handled.
            Log.e(TAG, "message", e);
            throw e;
        }
    }

    /**
     * WEBサービス リクエスト
     */
    public static class Request {
        // モバイル機器ID
        public String MobileId = null;
        // 受信日時
        public String RecvDt = null;
        // 送信日時
        public String SendDt = null;
        // 事象発生日時
        public String OccursDt = null;
        // ステータス
        public String StatusId = null;
        // プロバイダー
        public String Provider = null;
        // 位置情報取得日時
        public String LocationDt = null;
        // 緯度
        public String Latitude = null;
        // 経度
        public String Longitude = null;
        // 高度
        public String Altitude = null;
        // 速度
        public String Speed = null;
        // 方位
        public String Bearing = null;
        // 精度
        public String Accuracy = null;
    }

    /**
     * WEBサービスレスポンス
     */
    public static class Response {
        // 処理結果コード
        public String ResultCode = null;
        // 処理結果メッセージ
        public String ResultMessage = null;
    }
}
