/*
 * Asks GetAndroidVersion.aspx for the latest APK version and its download URL for a given release
 * type. Unlike the other requests here, it sends no key, only iReleaseType. When no body comes
 * back it writes a business-error log and returns null. Any exception is written to the error log
 * and rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;

/**
 * APKの最新バージョンを取得します。
 */
public class GetAndroidVersion extends BaseWebService
{
    private static final String TAG = GetAndroidVersion.class.getSimpleName();
    
    /**
     * コンストラクタ
     * @param apiUrl API URL
     */
    public GetAndroidVersion(String apiUrl)
    {
		this.ApiUrl = apiUrl;
	}
	
    /**
     * APKの最新バージョンを取得するwebサービスを実行します。
     *
     * @param releaseType APKのリリースタイプ
     * @return 実行結果
     */
    public Response Execute(String releaseType) throws Exception
    {
        try
        {
            LOG.ProcessLog(TAG, "WEBサービス Androidバージョン取得", "",
                    "iReleaseType=" + releaseType);
            // releaseType must be non-null, because URLEncoder.encode throws on null.
            String parameter = "?iReleaseType=" + URLEncoder.encode(releaseType, "UTF-8");
            String jsonText = this._HttpGet(this.ApiUrl + "GetAndroidVersion.aspx" + parameter);
            // A missing body is logged as a business error and returned as null, so the caller
            // must check before reading Version or DownloadUrl.
            if (jsonText == null)
            {
                LOG.BusinessErrorLog(TAG, "Execute", "", "WEBサービス Androidバージョン取得　失敗");
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(jsonText, Response.class);
        }
        catch(Exception e)
        {
            LOG.ErrorLog(TAG, "Execute", e);
			throw e;
		}
    }
	
	/**
	 * Gson fills Version and DownloadUrl by exact JSON key names; a key that is absent leaves the
	 * field null.
	 */
	public class Response
    {
        public String ResultCode=null;		// 結果コード
        public String ResultMessage=null;	// 結果メッセージ
        public String Version=null;			// バージョン
        public String DownloadUrl=null;		// ダウンロードURL
    }
}
