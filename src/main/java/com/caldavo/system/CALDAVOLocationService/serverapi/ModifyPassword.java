/*
 * Changes the password. The new password is encrypted together with the user ID and sent,
 * alongside the PlsKey, as a GET query to ModifyPassword.aspx. The reply is mapped onto ResultCode
 * and ResultMessage. A timeout gives null; any other exception is logged to both logs and
 * rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComCipher;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;

/**
 * WEBサービス連携クラス パスワード変更処理
 */
public class ModifyPassword extends BaseWebService {

	/** クラスのタグ. */
	private static final String TAG = ModifyPassword.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public ModifyPassword(final String iBaseUrl, final String iPlsKey) {
		ApiUrl = iBaseUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * WEBサービス呼び出し
	 *
	 * @param iUserId　ユーザID
	 * @param iPassword　パスワード
	 * @return WEB戻り値
	 */
	public Response Execute(String iUserId, String iPassword) throws Exception {
		try {
			// Only the PlsKey is logged; the user ID is left out and the password is masked.
			LOG.ProcessLog(TAG, "WEBサービス パスワード変更", "", "PlsKey=" + PlsKey + ", iPassword=****");

			// リクエスト文字列作成
			String url = ApiUrl + "ModifyPassword.aspx";
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

			// パスワードを暗号化する
			String password = URLEncoder.encode(ComCipher.getInstance().Encrypt(iUserId, iPassword), "UTF-8");
			url = url + "&iPassword=" + password;

			// WEBサーバーに要求を送信する
			String sResult = _HttpGet(url);
			if (sResult == null) {
				return null;
			}

			// 戻り値をオブジェクトに変換
			Gson gson = new Gson();
			Response res = gson.fromJson(sResult, Response.class);

			return res;
		} catch (SocketTimeoutException ex) {
			// A timeout gives null, the same as a null reply, so callers see no difference between
			// the two.
			return null;
		} catch (Exception ex) {
			Log.e(TAG, "message", ex);
			LOG.ErrorLog(TAG, "WEBサービス パスワード変更", ex);
			throw ex;
		}
	}

	/**
	 * クラス定義：戻り値
	 */
	public static class Response {
		public String ResultCode; // 処理結果コード(0=正常終了 -1=異常終了)
		public String ResultMessage; // 処理結果メッセージ
	}
}
