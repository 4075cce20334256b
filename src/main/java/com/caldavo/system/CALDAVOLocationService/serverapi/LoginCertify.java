/*
 * Logs a user in. The company ID, user ID and encrypted password go into the query string of
 * LoginCertify.aspx. The device's last known location is wrapped as a JSON status record and
 * posted in a multipart part. The JSON reply is mapped onto Response, which carries the login key,
 * car details, LBS settings and company position. A socket timeout yields null with no logging;
 * any other exception is written to both logs and rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.util.Log;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComCipher;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.location.TerminalLocation;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * WEBサービス連携クラス ログイン認証処理
 */
public class LoginCertify extends BaseWebService {

	/** クラスのタグ. */
	private static final String TAG = LoginCertify.class.getSimpleName();

	/** 接続フラグ */
	private String ConnectFlag = "";

	/**
	 * コンストラクタ
	 */
	public LoginCertify(final String iBaseUrl, final String iTerminalFlag) {
		ApiUrl = iBaseUrl;
		// ConnectFlag is never sent to the server itself. It is only handed to getLastLocation on
		// each Execute call; the TerminalFlag that is sent comes from the returned location.
		ConnectFlag = iTerminalFlag;
	}

	/**
	 * WEBサービス呼び出し
	 *
	 * @param iCompanyId
	 *            　企業ID
	 * @param iUserId
	 *            　ユーザID
	 * @param iPassword
	 *            　パスワード
	 * @return WEB戻り値
	 */
	public Response Execute(String iCompanyId, String iUserId, String iPassword) throws Exception {
		try {
			// The password is masked, so only the company and user IDs reach the process log.
			LOG.ProcessLog(TAG, "WEBサービス ログイン認証", "", "iCompanylId=" + iCompanyId + ", iUserId=" + iUserId
					+ ", iPassword=****");

			// リクエスト文字列作成
			String url = ApiUrl + "LoginCertify.aspx";
			url = url + "?iCompanyId=" + URLEncoder.encode(iCompanyId, "UTF-8");
			url = url + "&iUserId=" + URLEncoder.encode(iUserId, "UTF-8");

			// パスワードを暗号化する
			String password = URLEncoder.encode(ComCipher.getInstance().Encrypt(iUserId, iPassword), "UTF-8");
			url = url + "&iPassword=" + password;

			// 現在地情報を取得
			DeviceLocation location = TerminalLocation.getInstance().getLastLocation(ConnectFlag) ;

			// 送信する状態情報を作成
			RequestData requestData = new RequestData();
			requestData.WorkingDateTime = ComOther.getNowDateTimeMils();
			// The car fields go out as empty strings, while StatusNo is null. With Gson's default
			// settings a null field is left out of the JSON, so StatusNo does not appear in the
			// request at all.
			requestData.CarId = "";
			requestData.CarName = "";
			requestData.CarNo = "";
			requestData.StatusNo = null;
			requestData.Latitude = location.getLatitude();
			requestData.Longitude = location.getLongitude();
			requestData.GPSAccuracy = location.getAccuracy();
			requestData.MovementSpeed = location.getSpeed();
			// The cast truncates toward zero, so a bearing of 123.9 is sent as 123.
			requestData.MovementDirection = (int) location.getBearing();
			requestData.Altitude = location.getAltitude();
			requestData.TerminalFlag = location.getTerminalFlag();

			// リクエストオブジェクトを作成
			Request request = new Request();
			request.STATUS = new ArrayList<RequestData>();
			// The list always holds exactly one record, so the body looks like
			// {"STATUS":[{"WorkingDateTime":...,"Latitude":...}]}.
			request.STATUS.add(requestData);

			Gson gson = new Gson();

			// 送信パラメータ
			String jsonString = gson.toJson(request);

			// Part を作成
			ContentType t = ContentType.create("text/plain", Consts.UTF_8);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			// The JSON travels as a text/plain UTF-8 part named iSTATUS, while the credentials
			// stay in the URL query.
			multipartEntityBuilder.addPart("iSTATUS", new StringBody(jsonString, t));

			// WEBサーバーに要求を送信する
			String sResult = _HttpPost(url, multipartEntityBuilder.build());
			if (sResult == null) {
				return null;
			}

			// 戻り値をオブジェクトに変換
			Response res = gson.fromJson(sResult, Response.class);

			return res;
		} catch (SocketTimeoutException ex) {
			// A timeout returns null, just as a null reply does, so the caller cannot tell the two
			// apart.
			return null;
		} catch (Exception ex) {
			// Other failures are written to both the Android log and the application log before
			// being rethrown.
			Log.e(TAG, "message", ex);
			LOG.ErrorLog(TAG, "WEBサービス（ログイン認証）", ex);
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
		public String UserName; // ユーザ名
		public String PLSKey; // ログイン権限キー
		public String UserAuthority; // ユーザ権限
		public String AuthorityId; // 権限ID
		public String CarId; // 車両ID
		public String CarName; // 車両名
		public String CarNo; // 車番
		public String StatusNo; // 状態No
		public String LbsRegistrationId; // LBSトラッキング登録ＩＤ
		public String LbsAuthKey; // LBSトラッキング認証キー
		public String PointSendInterval; // 定期送信間隔
		public double CompanyLatitude; // 会社位置緯度
		public double CompanyLongitude; // 会社位置経度
		/**
		 * This field is an Integer, so it stays null when the reply omits it. The double fields
		 * above default to 0 instead.
		 */
		public Integer LimitDays; // 経路画面、地点画面表示期間
	}
}
