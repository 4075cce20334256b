/*
 * Searches locations by reading or address, with a row number string. A GET request carrying the
 * PlsKey goes to SearchLocation.aspx, and the reply is mapped onto Response, whose LOCATION list
 * holds one ResponseData per location. A null reply becomes null. Exceptions are written only to
 * the Android log, then rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
 * WEBサービス連携クラス 地点情報取得処理
 */
public class SearchLocation extends BaseWebService {
	/** クラスのタグ. */
	private static final String TAG = SearchLocation.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public SearchLocation(final String iBaseUrl, final String iPlsKey) {
		ApiUrl = iBaseUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * WEBサービス呼び出し
	 *
	 * @param iSearchString 地点フリガナ・住所
	 * @param iRowString    行NO
	 * @return WEB戻り値
	 */
	public Response Execute(String iSearchString, String iRowString) throws Exception {
		try {
			if (iSearchString == null) {
				iSearchString = "";
			}
			// Only null is really changed here, since an empty string already has length 0. Both
			// null and "" end up as "", so the URL ends with "&iRowString=".
			if ((iRowString == null) || (iRowString.length() <= 0)) {
				iRowString = "";
			}
			LOG.ProcessLog(TAG, "WEBサービス 地点検索", "", "PlsKey=" + PlsKey + ", SearchString=" + iSearchString
					+ ", RowString=" + iRowString);

			// リクエスト文字列作成
			String url = ApiUrl + "SearchLocation.aspx";
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
			url = url + "&iSearchString=" + URLEncoder.encode(iSearchString, "UTF-8");
			// For example, search "A B" with row "21" produces
			// "...&iSearchString=A+B&iRowString=21".
			url = url + "&iRowString=" + URLEncoder.encode(iRowString, "UTF-8");

			// WEBサーバーに要求を送信する
			String sResult = _HttpGet(url);
			if (sResult == null) {
				return null;
			}

			// 戻り値をオブジェクトに変換
			Gson gson = new Gson();
			Response res = gson.fromJson(sResult, Response.class);

			return res;
		} catch (Exception ex) {
			Log.e(TAG, "message", ex);
			throw ex;
		}
	}

	/**
	 * クラス定義：戻り値
	 */
	public static class Response {
		public String ResultCode;            // 処理結果コード(0=正常終了 -1=異常終了)
		public String ResultMessage;            // 処理結果メッセージ
		public List<ResponseData> LOCATION;    // 地点情報
	}

	/**
	 * クラス定義：地点情報
	 */
	public static class ResponseData {
		public String LocationId;            // 地点ID
		public String LocationName;            // 地点名称
		public String LocationKana;            // 地点読み
		public String Address;                // 地点所在地
		/**
		 * This field is an Integer, so it is null when the reply omits it rather than 0.
		 */
		public Integer WorkingHours;        // 作業時間（Minute）
		/**
		 * Latitude and longitude arrive as strings, unlike the double coordinates in LoginCertify,
		 * so they must be parsed before any arithmetic.
		 */
		public String Latitude;                // 緯度
		public String Longitude;            // 経度
	}
}
