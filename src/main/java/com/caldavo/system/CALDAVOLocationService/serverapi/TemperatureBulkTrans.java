/*
 * Uploads a batch of temperature readings and returns the server's result. The constructor fills
 * the inherited ApiUrl and PlsKey, which Execute uses to build the URL for
 * TemperatureBulkTrans.aspx. Execute turns the caller's Request into JSON with Gson, covering the
 * warning number, branch number, serial number and reading list. It posts that JSON as the
 * multipart part iTEMPERATURE and parses the reply into Response, or returns null when no reply
 * text comes back.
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
 * WEBサービス 温度一括送信
 *
 */
public class TemperatureBulkTrans extends BaseWebService {
    private final static String TAG = TemperatureBulkTrans.class.getSimpleName();

    public TemperatureBulkTrans(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス 温度一括送信の実施
     * @return WEBサービス結果
     */
    public Response Execute(Request iRequest)
            throws Exception {
        try {
            // ログの書込み
            LOG.ProcessLog(
                    TAG,
                    "温度一括送信",
                    "",
                    "PlsKey=" + PlsKey);

            // WEBサービスの実行
            String csHttpUrl = ApiUrl + "TemperatureBulkTrans.aspx";
            csHttpUrl += "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
            Request request = new Request();
            // The caller's object is serialized directly, so its field values at this moment are
            // exactly what the server receives.
            request = iRequest;
            Gson gson = new Gson();
            String sContent = gson.toJson(request);

            // ContentType
            ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);

            // MultipartEntityBuilderの構築
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The part is text/plain in UTF-8. Gson drops null fields, so a Request with only
            // TEMPERATURE set is sent as
            // {"TEMPERATURE":[{"RecordDatetime":"...","Temperature":"..."}]}.
            builder.addPart("iTEMPERATURE", new StringBody(sContent, contentType));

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
            // Logs to logcat and rethrows the same exception, so failures still reach the caller.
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

        /**
         * Sets both result fields in one step. When Gson fills a Response from the reply, the
         * values come from the JSON keys ResultCode and ResultMessage.
         */
        Response(String iResultCode, String iResultMessage) {
            ResultCode = iResultCode;
            ResultMessage = iResultMessage;
        }
    }

    /**
     * WEBサービス用クラス-Requestクラス
     */
    static public class Request {
        /**
         * These two fields are Integer, so they serialize as JSON numbers, while SerialNo and the
         * readings go out as strings.
         */
        public Integer WarningNo = null;
        public Integer WarningBranchNo = null;
        public String SerialNo = null;
        public List<RequestData> TEMPERATURE = null;
    }
    /**
     * WEBサービス用クラス-RequestDataクラス
     */
    static public class RequestData {
        public String RecordDatetime = null;
        public String Temperature = null;
    }


}
