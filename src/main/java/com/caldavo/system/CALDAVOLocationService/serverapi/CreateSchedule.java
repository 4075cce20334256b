/*
 * Asks the server to create a schedule for one user on one business date from a template. The
 * constructor stores the base URL and key in fields inherited from BaseWebService. Execute logs
 * the inputs, puts every value URL-encoded in the query string of CreateSchedule.aspx, sends it by
 * GET through _HttpGet and maps the JSON reply onto Response.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;

public class CreateSchedule extends BaseWebService {
    private static final String TAG = "CreateSchedule";

    public CreateSchedule(String iApiUrl, String iPlsKey) {
        ApiUrl = iApiUrl;
        PlsKey = iPlsKey;
    }

    /**
     * WEBサービス呼出し
     * @param iCompanyId
     * @param iUserId
     * @param iUserName
     * @param iGroupId
     * @param iTemplateNo
     * @param iBusinessDate
     * @return
     * @throws Exception
     */
    public Response Execute(String iCompanyId,
                            String iUserId,
                            String iUserName,
                            String iGroupId,
                            String iTemplateNo,
                            String iBusinessDate) throws Exception {
        try {
            String ProcessName = "WEBサービス スケジュール作成";
            String Message = "PlsKey=" + PlsKey + ", iCompanyId=" + iCompanyId + ", iUserId=" + iUserId + ", iUserName=" + iUserName + ", iGroupId=" + iGroupId + ", iTemplateNo=" + iTemplateNo + ", iBusinessDate=" + iBusinessDate;
            LOG.ProcessLog(TAG, ProcessName, "", Message);
            // パラメータを設定
            String Url = ApiUrl + "CreateSchedule.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8")
                    + "&iCompanyId=" + URLEncoder.encode(iCompanyId, "UTF-8")
                    + "&iUserId=" + URLEncoder.encode(iUserId, "UTF-8")
                    + "&iUserName=" + URLEncoder.encode(iUserName, "UTF-8")
                    + "&iGroupId=" + URLEncoder.encode(iGroupId, "UTF-8")
                    + "&iTemplateNo=" + URLEncoder.encode(iTemplateNo, "UTF-8")
                    + "&iBusinessDate=" + URLEncoder.encode(iBusinessDate, "UTF-8");
            String ResponseText = this._HttpGet(Url);
            // A null reply from _HttpGet is passed on as null rather than as a Response, so
            // callers must check for it.
            return ResponseText != null ?
                    new Gson().fromJson(ResponseText, CreateSchedule.Response.class) :
                    null;
        } catch (Exception e) {
            Log.e(TAG, "message", e);
            throw e;
        }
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
