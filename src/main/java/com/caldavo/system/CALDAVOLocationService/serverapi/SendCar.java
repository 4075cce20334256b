/*
 * Sends a vehicle ID to SendCar.aspx as a GET query together with the PlsKey, and maps the reply
 * onto ResultCode and ResultMessage. A null reply becomes null. Exceptions are written to the
 * Android log and rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;

/**
 * WEBサービス連携クラス 車両情報送信処理
 */
public class SendCar extends BaseWebService {
	/** クラスのタグ. */
	private static final String TAG = SendCar.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public SendCar(final String iBaseUrl, final String iPlsKey) {
		ApiUrl = iBaseUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * WEBサービス呼び出し
	 *
	 * @param iCarId 車両ID
	 * @return WEB戻り値
	 */
	public Response Execute(String iCarId) throws Exception {
		try {
			LOG.ProcessLog(TAG, "WEBサービス 車両情報送信", "", "PlsKey=" + PlsKey + ", iCarId=" + iCarId);

			// リクエスト文字列作成
			String url = ApiUrl + "SendCar.aspx";
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
			// iCarId must be non-null, because URLEncoder throws on null before the request is
			// sent.
			url = url + "&iCarId=" + URLEncoder.encode(iCarId, "UTF-8");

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
		/**
		 * Callers test for success by comparing this string with "0"; the method itself does not
		 * check it.
		 */
		public String ResultCode = null;            // 処理結果コード(0=正常終了 -1=異常終了)
		public String ResultMessage = null;          // 処理結果メッセージ

	}
}
