/*
 * Reports the installed application version to the server. The constructor fills the inherited
 * ApiUrl and PlsKey, which Execute needs to address UploadApplicationVersion.aspx. Execute puts
 * the single RequestData into a new one-element list under APPLICATION_VERSION and turns it into
 * JSON with Gson. It posts the JSON as the multipart part iAPPLICATIONVERSION and parses the reply
 * into Response, or returns null when no reply text came back.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * WEBサービス アップロード（アプリケーションバージョン）
 *
 */
public class UploadApplicationVersion extends BaseWebService {
    private final static String TAG = UploadSchedule.class.getSimpleName();

    public UploadApplicationVersion(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス アップロード（アプリケーションバージョン）の実施
     * @return WEBサービス結果
     */
    public Response Execute(RequestData data)
            throws Exception {
        try {
            // ログの書込み
            LOG.ProcessLog(
                    TAG,
                    "WEBサービス アップロード（スケジュール情報）",
                    "",
                    "PlsKey=" + PlsKey);

            // WEBサービスの実行
            String csHttpUrl = ApiUrl + "UploadApplicationVersion.aspx";
            csHttpUrl += "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
            Request request = new Request();
            // The server expects an array, so even one version is sent inside a list.
            request.APPLICATION_VERSION = new ArrayList<>();
            request.APPLICATION_VERSION.add(data);
            Gson gson = new Gson();
            String sContent = gson.toJson(request);

            // ContentType
            ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);

            // MultipartEntityBuilderの構築
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The part is text/plain in UTF-8, and the JSON reads, for example,
            // {"APPLICATION_VERSION":[{"InstallVersion":"1.2.0"}]}. A null InstallVersion is
            // omitted by Gson.
            builder.addPart("iAPPLICATIONVERSION", new StringBody(sContent, contentType));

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
            // Rethrows the exception unchanged without logging it.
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
        public List<RequestData> APPLICATION_VERSION = null;
    }
    /**
     * WEBサービス用クラス-RequestDataクラス
     */
    static public class RequestData {
        /**
         * Sent as text, so the version format is whatever the caller supplies.
         */
        public String InstallVersion = null;
    }
}
