/*
 * Looks up vehicles by a partial match on car number or name. A GET request carrying the PlsKey
 * and the search string goes to SearchCar.aspx. The reply is mapped onto Response, whose CAR list
 * holds one ResponseData per vehicle. A null reply becomes null, and exceptions are rethrown
 * without logging.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
* WEBサービス連携クラス
* 車両一覧取得処理
*/
public class SearchCar extends BaseWebService
{
	/** クラスのタグ. */
	private static final String TAG = SearchCar.class.getSimpleName();

	/**
	* コンストラクタ
	* @param iBaseUrl
	* @param iPlsKey
	*/
	public SearchCar(final String iBaseUrl, final String iPlsKey)
	{
		ApiUrl  = iBaseUrl;
		PlsKey  = iPlsKey;
	}

	/**
	* WEBサービス呼び出し
	* @param iSearchString 車番・車両名（部分一致）
	* @return WEB戻り値
	*/
	public Response Execute(String iSearchString) throws Exception
	{
		try
		{
			if(iSearchString == null)
			{
				// A null search string is replaced with an empty one, so URLEncoder does not throw
				// and the query still carries iSearchString with an empty value.
				iSearchString = "";
			}
			LOG.ProcessLog(TAG, "WEBサービス 車両検索", "", "PlsKey=" + PlsKey + ", SearchString=" + iSearchString);

			// リクエスト文字列作成
			String url = ApiUrl + "SearchCar.aspx";
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
			url = url + "&iSearchString=" + URLEncoder.encode(iSearchString, "UTF-8");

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
	     * CAR stays null when the reply has no CAR key, so callers should check it before
	     * iterating.
	     */
	    public List<ResponseData> CAR = null;		// 車両情報
	}

	/**
	* クラス定義：車両情報
	*/
	public static class ResponseData {
	    public String GroupName = null;				// 車両グループ名
	    public String CarId = null;					// 車両ID
	    public String CarName = null;				// 車両名
	    public String CarNo = null;					// 車番
	}
}
