/*
 * Asks the server for the unread message count with a single GET request that carries the stored
 * PlsKey and a range datetime, then maps the JSON reply onto Response. If _HttpGet returns null,
 * the caller also gets null. Any exception goes up to the caller unchanged, with no logging here.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;

/**
* WEBサービス連携クラス
* 未読メッセージ件数取得処理
*/
public class GetMessageUnOpendCount extends BaseWebService
{
	/** クラスのタグ. */
	private static final String TAG = GetMessageUnOpendCount.class.getSimpleName();
	
	/**
	* コンストラクタ
	* @param iBaseUrl
	* @param iPlsKey
	*/
	public GetMessageUnOpendCount(final String iBaseUrl, final String iPlsKey)
	{
		ApiUrl  = iBaseUrl;
		PlsKey  = iPlsKey;
	}

	/**
	* WEBサービス呼び出し
	* @param iRangeDatetime 最終更新日時
	* @return WEB戻り値
	*/
	public Response Execute(String iRangeDatetime) throws Exception
	{
		try
		{
			LOG.ProcessLog(TAG, "WEBサービス 未読メッセージ件数取得", "", "PlsKey=" + PlsKey + ", iRangeDatetime=" + iRangeDatetime);
			
			// リクエスト文字列作成
			String url = ApiUrl + "GetMessageUnOpendCount.aspx";
			// Both values are URL-encoded as UTF-8, so a space becomes "+". A null iRangeDatetime
			// makes URLEncoder throw before any request is sent.
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
			url = url + "&iRangeDatetime=" + URLEncoder.encode(iRangeDatetime, "UTF-8");
			
			// WEBサーバーに要求を送信する
			String sResult = _HttpGet(url);
			if(sResult == null)
			{
				return null;
			}
			
			// 戻り値をオブジェクトに変換
			Gson gson = new Gson();
			Response res = gson.fromJson(sResult, Response.class);
			
			return res;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	* クラス定義：戻り値
	*/
	public static class Response {
	    public String ResultCode = null;			// 処理結果コード(0=正常終了 -1=異常終了)
	    public String ResultMessage = null;			// 処理結果メッセージ
	    /**
	     * The count arrives as a string, so callers must parse it to get a number.
	     */
	    public String UnOpendCount = null;			// 未読メッセージ件数
	}
}
