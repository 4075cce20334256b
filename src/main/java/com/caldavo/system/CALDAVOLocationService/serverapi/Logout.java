/*
 * Reports a logout. The caller's status record is wrapped in a one-element STATUS list and posted
 * as a JSON multipart part to Logout.aspx, with the PlsKey in the query. The JSON reply is reduced
 * to a boolean: true only when ResultCode is exactly "0". A null reply, a reply that parses to
 * null, or a missing code all give false. Exceptions are logged to both logs and rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * WEBサービス連携クラス ログアウト処理
 */
public class Logout extends BaseWebService {

	/** クラスのタグ. */
	private static final String TAG = Logout.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public Logout(final String iBaseUrl, final String iPlsKey) {
		ApiUrl = iBaseUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * WEBサービス呼び出し
	 *
	 * @param iLogoutData
	 *            ログアウト情報
	 * @return WEB戻り値
	 */
	public boolean Execute(final RequestData iLogoutData) throws Exception {
		try {
			// iLogoutData must not be null. Its fields are read here, so a null argument throws
			// before any request is made, and the exception is logged and rethrown.
			LOG.ProcessLog(TAG, "WEBサービス ログアウト", "", "PlsKey=" + PlsKey
					+ ", WorkingDateTime=" + iLogoutData.WorkingDateTime
					+ ", CarId=" + iLogoutData.CarId + ", CarName="
					+ iLogoutData.CarName + ", CarNo=" + iLogoutData.CarNo
					+ ", StatusNo=" + iLogoutData.StatusNo + ", Latitude="
					+ iLogoutData.Latitude + ", Longitude=" + iLogoutData.Longitude
					+ ", GPSAccuracy=" + iLogoutData.GPSAccuracy
					+ ", MovementDirection=" + iLogoutData.MovementDirection
					+ ", MovementSpeed=" + iLogoutData.MovementSpeed
					+ ", Altitude=" + iLogoutData.Altitude
					+ ", TerminalFlag=" + iLogoutData.TerminalFlag);

			// リクエスト文字列作成
			String url = ApiUrl + "Logout.aspx";
			url = url + "?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

			// リクエストオブジェクトを作成
			Request request = new Request();
			request.STATUS = new ArrayList<RequestData>();
			// The caller's own object goes into the list, so Gson serializes whatever values it
			// holds at this moment.
			request.STATUS.add(iLogoutData);

			Gson gson = new Gson();

			// 送信パラメータ
			String jsonString = gson.toJson(request);

			// Part を作成
			ContentType t = ContentType.create("text/plain", Consts.UTF_8);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.addPart("iSTATUS", new StringBody(jsonString, t));

			// WEBサーバーに要求を送信する
			String sResult = _HttpPost(url, multipartEntityBuilder.build());
			if (sResult == null) {
				return false;
			}

			// 戻り値をオブジェクトに変換
			Response res = gson.fromJson(sResult, Response.class);
			// Gson returns null for an empty body, so an empty reply yields false instead of an
			// exception.
			if (res == null) {
				return false;
			}
			if (res.ResultCode == null) {
				return false;
			}
			// This is an exact string comparison, so "-1", "00" and " 0" all yield false.
			return res.ResultCode.equals("0");
		} catch (Exception ex) {
			Log.e(TAG, "message", ex);
			LOG.ErrorLog(TAG, "WEBサービス（ログアウト）", ex);
			throw ex;
		}
	}

	/**
	 * クラス定義：リクエストパラメータ
	 */
	public static class Request {
		public List<RequestData> STATUS = null;
	}

	/**
	 * クラス定義：リクエストパラメータ
	 */
	public static class RequestData {
		public String WorkingDateTime = null; // 稼働日時
		public String CarId = null; // 車両ID
		public String CarName = null; // 車両名
		public String CarNo = null; // 車番
		public String StatusNo = null; // 状態番号
		public double Latitude = 0; // 緯度
		public double Longitude = 0; // 経度
		public String GPSAccuracy = null; // 測位精度
		public int MovementDirection = 0; // 移動方向
		public double MovementSpeed = 0; // 移動速度
		public double Altitude = 0; // 高度
		public String TerminalFlag = null; // 端末接続フラグ
	}

	/**
	 * クラス定義：戻り値
	 */
	public static class Response {
		public String ResultCode; // 処理結果コード(0=正常終了 -1=異常終了)
		public String ResultMessage; // 処理結果メッセージ
	}
}
