/*
 * Asks the server for a route. Ten caller-supplied strings plus the PlsKey go as a GET query to
 * SearchRoute.aspx, and the reply is mapped onto a point list, time required and distance. Unlike
 * the other lookups here, this method checks the result code itself: a reply comes back only when
 * oResultCode is "0". A null reply, a null parse or any other code all give null. Exceptions are
 * written to the Android log and rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
 * WEBサービス連携クラス ルート探索処理
 */
public class SearchRoute extends BaseWebService {

	/** クラスのタグ. */
	private static final String TAG = SearchRoute.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public SearchRoute(final String iBaseUrl, final String iPlsKey) {
		ApiUrl = iBaseUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * WEBサービス呼び出し
	 *
	 * @param iCommand     データの受信先クラス名
	 * @param iPoints      経路指定場所の一覧
	 * @param iMode        探索種類
	 * @param iPreference  探索優先順位
	 * @param iToll        有料道路の使用設定
	 * @param iMotorway    高速道路の使用設定
	 * @param iFerry       フェリーの使用設定
	 * @param iOneway      一方通行の使用設定
	 * @param iProjection  測地系を指定
	 * @param iXyPack      Pack計算を指定
	 * @return WEB戻り値
	 */
	public Response Execute(String iCommand,
							String iPoints,
							String iMode,
							String iPreference,
							String iToll,
							String iMotorway,
							String iFerry,
							String iOneway,
							String iProjection,
							String iXyPack) throws Exception {
		try {
			// The log pieces are joined without separators, so the text reads as one run such as
			// "PlsKey=...iCommand=...iPoints=...".
			LOG.ProcessLog(TAG, "WEBサービス ルート探索", "", "PlsKey=" + PlsKey
					+ "iCommand=" + iCommand
					+ "iPoints=" + iPoints
					+ "iMode=" + iMode
					+ "iPreference=" + iPreference
					+ "iToll=" + iToll
					+ "iMotorway=" + iMotorway
					+ "iFerry=" + iFerry
					+ "iOneway=" + iOneway
					+ "iProjection=" + iProjection
					+ "iXyPack=" + iXyPack);

			// リクエスト文字列作成
			String url = ApiUrl + "SearchRoute.aspx";
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");
			// All ten arguments must be non-null, because URLEncoder throws on null before any
			// request is sent. Each value is encoded separately, so an "&" or "=" inside iPoints
			// cannot split into extra parameters.
			url = url + "&iCommand=" + URLEncoder.encode(iCommand, "UTF-8")
					+ "&iPoints=" + URLEncoder.encode(iPoints, "UTF-8")
					+ "&iMode=" + URLEncoder.encode(iMode, "UTF-8")
					+ "&iPreference=" + URLEncoder.encode(iPreference, "UTF-8")
					+ "&iToll=" + URLEncoder.encode(iToll, "UTF-8")
					+ "&iMotorway=" + URLEncoder.encode(iMotorway, "UTF-8")
					+ "&iFerry=" + URLEncoder.encode(iFerry, "UTF-8")
					+ "&iOneway=" + URLEncoder.encode(iOneway, "UTF-8")
				    + "&iProjection=" + URLEncoder.encode(iProjection, "UTF-8")
					+ "&iXyPack=" + URLEncoder.encode(iXyPack, "UTF-8");

			// WEBサーバーに要求を送信する
			String sResult = _HttpGet(url);
			if (sResult == null) {
				return null;
			}

			// 戻り値をオブジェクトに変換
			Gson gson = new Gson();
			Response res = gson.fromJson(sResult, Response.class);

			// 処理結果判定
			if (res == null || !res.oResultCode.equals("0")) {
				return null;
			}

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
		 * Gson maps keys by field name, so these o-prefixed names must match the reply's JSON keys
		 * exactly, or the fields stay null.
		 */
		public String oResultCode = null;                // 処理結果コード(0=正常終了 -1=異常終了)
		public String oResultMessage = null;            // 処理結果メッセージ
		public List<String> oPointList = null;            // 座標列
		public String oTimeRequired = null;                // 予測所要時間
		public String oDistance = null;                    // 予測走行距離
	}
}
