/*
 * Searches staff users by a search string and a starting row number. A GET request carrying the
 * PlsKey goes to SearchUser.aspx. The reply is mapped onto Response, whose USER list holds group
 * and user details per entry. A null reply becomes null, and exceptions are rethrown without
 * logging.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
 * WEBサービス連携クラス 担当者情報取得処理
 */
public class SearchUser extends BaseWebService {
	/** クラスのタグ. */
	private static final String TAG = SearchUser.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public SearchUser(final String iBaseUrl, final String iPlsKey) {
		ApiUrl = iBaseUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * WEBサービス呼び出し
	 *
	 * @param iSearchString 検索文字列
	 * @param iRowString    開始行NO
	 * @return WEB戻り値
	 */
	public Response Execute(String iSearchString, String iRowString) throws Exception {
		try {
			if (iSearchString == null) {
				iSearchString = "";
			}
			// Null and empty row strings both become "", so the query always ends with an
			// iRowString parameter, even if it is blank.
			if ((iRowString == null) || (iRowString.length() <= 0)) {
				iRowString = "";
			}
			LOG.ProcessLog(TAG, "WEBサービス 担当者検索", "", "PlsKey=" + PlsKey + ", SearchString=" + iSearchString
					+ ", RowString=" + iRowString);

			// リクエスト文字列作成
			String url = ApiUrl + "SearchUser.aspx";
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
			url = url + "&iSearchString=" + URLEncoder.encode(iSearchString, "UTF-8");
			// For example, search "A B" with row "1" produces
			// "...&iSearchString=A+B&iRowString=1".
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
			// Unlike LoginCertify and ModifyPassword, nothing is logged here before rethrowing.
			throw ex;
		}
	}

	/**
	 * クラス定義：戻り値
	 */
	public static class Response {
		public String ResultCode;                        // 処理結果コード(0=正常終了 -1=異常終了)
		public String ResultMessage;                    // 処理結果メッセージ
		/**
		 * USER stays null when the reply has no USER key, so callers should check it before
		 * iterating.
		 */
		public List<ResponseData> USER;                // 担当者情報
	}

	/**
	 * クラス定義：担当者情報
	 */
	public static class ResponseData {
		public String GroupId;                            // グループID
		public String GroupName;                        // グループ名
		public String UserId;                            // ユーザID
		public String UserName;                            // ユーザ名称
		public String UserKana;                            // ユーザ読み
	}
}
