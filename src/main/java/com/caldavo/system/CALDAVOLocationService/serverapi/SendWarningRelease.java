/*
 * Sends a batch of warning-release records to the server and returns the server's answer. The
 * constructor stores the base URL and key in the inherited ApiUrl and PlsKey fields, and Execute
 * needs both to be set. Execute wraps the caller's list in a Request and turns it into JSON with
 * Gson. It posts that JSON as the multipart text part iWARNING to SendWarningRelease.aspx, then
 * maps the JSON reply onto Response. A null reply from the inherited _HttpPost comes back to the
 * caller as null instead of a Response.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * WEBサービス 警報解除送信
 *
 */
public class SendWarningRelease extends BaseWebService {
    private final static String TAG = SendWarningRelease.class.getSimpleName();

    public SendWarningRelease(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス 警報解除送信の実施
     * @return WEBサービス結果
     */
    public Response Execute(List<RequestData> iRequestDataList)
            throws Exception {
        try {
            // ログの書込み
            LOG.ProcessLog(
                    TAG,
                    "WEBサービス 警報解除送信",
                    "",
                    "PlsKey=" + PlsKey);

            // WEBサービスの実行
            String csHttpUrl = ApiUrl + "SendWarningRelease.aspx";
            // The page name is appended directly to ApiUrl, so the base must already end with a
            // slash. The key is URL-encoded so that characters such as & or spaces cannot split
            // the query string. A null PlsKey makes URLEncoder.encode throw NullPointerException.
            csHttpUrl += "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
            Request request = new Request();
            request.WARNING = iRequestDataList;
            Gson gson = new Gson();
            String sContent = gson.toJson(request);

            // ContentType
            ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);

            // MultipartEntityBuilderの構築
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The JSON travels as one form part, text/plain in UTF-8, so non-ASCII values such as
            // car names keep their characters. Gson leaves out null fields by default, so a record
            // with only GroupId set is sent as {"WARNING":[{"GroupId":"1"}]}.
            builder.addPart("iWARNING", new StringBody(sContent, contentType));

            // POST
            String sResult = _HttpPost(csHttpUrl, builder.build());

            // 結果がnullの場合はnullを返す
            if (sResult == null) {
                return null;
            }

            // JSON-文字列からResponseクラスへの変換
            return gson.fromJson(sResult, Response.class);
        }
        catch (Exception ex) {
            // Writes the failure to logcat and rethrows the same exception, so callers still
            // receive the original cause.
            Log.e(TAG, "message", ex);
            throw ex;
        }
    }

    /**
     * WEBサービス用クラス-Responseクラス
     */
    static public class Response {
        public String ResultCode = null;
        public String ResultMessage = null;
    }

    /**
     * WEBサービス用クラス-Requestクラス
     */
    static public class Request {
        public List<RequestData> WARNING = null;
    }
    /**
     * WEBサービス用クラス-RequestDataクラス
     */
    static public class RequestData {
        /**
         * Every field is a String, so coordinates, speed and altitude are sent as text in whatever
         * format the caller wrote them.
         */
        public String GroupId = null;
        public String WorkingDateTime = null;
        public String CarId = null;
        public String CarName = null;
        public String CarNo = null;
        public String Latitude = null;
        public String Longitude = null;
        public String GPSAccuracy = null;
        public String MovementDirection = null;
        public String MovementSpeed = null;
        public String Altitude = null;
        public String TerminalFlag = null;
    }

}
