/*
 * Fetches per-terminal settings from DownloadTerminalSetting.aspx and saves them to AppSettings
 * instead of the database. Execute sends only the key and returns the parsed Response, or null
 * when no body arrives. The caller passes that Response to SaveAppSettings, which needs it to be
 * non-null. SaveAppSettings copies four values from the first TERMINAL_SETTING record, then sets
 * the send flag.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
 * サーバ接続（ダウンロード：端末設定）
 *
 */
public class DownloadTerminalSetting extends BaseWebService
{
    private static final String TAG = DownloadTerminalSetting.class.getSimpleName();

    /**
     * コンストラクタ
     * @param apiUrl API URL
     * @param plsKey API KEY
     */
    public DownloadTerminalSetting(String apiUrl, String plsKey)
    {
        this.ApiUrl = apiUrl;
        this.PlsKey = plsKey;
    }

    /**
     * ダウンロード：端末設定を取得します。
     *
     * @return レスポンスデータ
     */
    public Response Execute() throws Exception
    {
        try
        {
            LOG.ProcessLog(TAG, "WEBサービス ダウンロード（ステータス情報）", "",
                    "PlsKey=" + this.PlsKey);
            // Only the key is sent; unlike the other downloads, this request has no date or ID
            // parameters.
            String parameter = "?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8");
            String jsonText = this._HttpGet(this.ApiUrl + "DownloadTerminalSetting.aspx" + parameter);
            // Null signals that no body was received. SaveAppSettings dereferences its argument,
            // so this null must not be passed on.
            if (jsonText == null)
            {
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(jsonText, Response.class);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * レスポンスデータより端末設定を保存します。<br>
     * AppSettings に保存します。
     *
     * @param context コンテキスト
     * @param response レスポンスデータ
     */
    public void SaveAppSettings(Context context, Response response) throws Exception
    {
        try
        {
            List<ResponseData> data = response.TERMINAL_SETTING;
            // A null or empty list returns early and leaves AppSettings as it was, so any earlier
            // stored values are kept.
            if ((data == null) || (data.size() <= 0))
            {
                // 1件も登録されていなければ、デフォルト値のまま
                return;
            }
            // Only the first record is used; any further records in the list are ignored.
            ResponseData record = data.get(0);
            AppSettings appSettings = new AppSettings(context);
            appSettings.AutoLoginOnOff(record.AutoLoginType);
            appSettings.StartUpOnOff(record.StartUpType);
            appSettings.ScheduleInitialScreen(record.InitialDisplayType);
            appSettings.ResultsCommentOnOff(record.ResultCommentInputType);
            // The flag is set last, so it is reached only if all four earlier setters completed
            // without throwing.
            appSettings.TerminalSettingSendFlag("1");
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * This Response has no DownloadDate field; Gson simply ignores any JSON key that matches no
     * field.
     */
    public static class Response
    {
        public String ResultCode = null;
        public String ResultMessage = null;
        public List<ResponseData> TERMINAL_SETTING = null;
    }

    public static class ResponseData
    {
        public String AutoLoginType = null;             // 自動ログインON/OFF
        public String StartUpType = null;               // 自動起動ON/OFF
        public String InitialDisplayType = null;        // 初期表示
        public String ResultCommentInputType = null;    // ステータス送信時のコメント入力ON/OFF
    }

}
