/*
 * Registers the device with the LBS server through RestApi. It collects the phone number and
 * device identifier, posts them with the default heartbeat and a TEL/OS/MODEL info string, and on
 * success stores the server's device id in Prefs. Returns an empty string on success and an error
 * code otherwise. Host-lookup and no-response errors become codes, and other exceptions are
 * rethrown.
 */
package com.caldavo.system.CALDAVOLocationService.common.lbs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ELTEVAN.tracking.Prefs;
import com.ELTEVAN.tracking.Props;
import com.ELTEVAN.tracking.serverapi.PostDevice;
import com.ELTEVAN.tracking.serverapi.RestApi;
import com.caldavo.system.CALDAVOLocationService.common.TerminalInfo;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.serverapi.BaseWebService;

import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;

/**
 * LBSの利用開始共通処理
 */
public class LbsPostDevice extends BaseWebService {
    private static final String TAG = LbsPostDevice.class.getSimpleName();

    /**
     * コンストラクタ
     *
     * @param url 接続先フルURL
     */
    public LbsPostDevice(String url) {
        // ApiUrl is inherited from BaseWebService and is read by Execute to build the RestApi.
        ApiUrl = url;
    }

    /**
     * LBSの利用開始
     *
     * @param context        コンテキスト
     * @param registrationId LBS用登録ID
     * @param packageName    アプリパッケージ名
     * @return エラーコード
     */
    public String Execute (Context context, String registrationId, String packageName) throws Exception {
        String errCode;

        try {
            // ログ開始
            LOG.ProcessLog(TAG, "WEBサービス LBS利用開始", "", "LbsRegistrationId=" + registrationId);

            RestApi api = new RestApi(this.ApiUrl);
            String tel = TerminalInfo.getTelephoneNumber(context);
            // A null or empty number is normalised to "", so the info string starts with "TEL:,"
            // instead of "TEL:null,".
            if (TextUtils.isEmpty(tel)) {
                tel = "";
            }
            // 端末識別子を取得
            String deviceId = TerminalInfo.getAndroidDeviceId(context, packageName);
            LOG.ProcessLog(TAG, "LBS利用開始 端末識別子", "", "equipmentIdentity=" + deviceId);
            // Without an identifier, this returns a distinct code and never contacts the server.
            if (TextUtils.isEmpty(deviceId)) {
                return "PD00A00013W";
            }

            String info = String.format("TEL:%s,OS:Android %s,MODEL:%s",
                    tel, Build.VERSION.RELEASE, Build.MODEL);
            PostDevice.Response resp = api.postDevice(new PostDevice.Request(registrationId, Props.getDefaultHeartBeatSec(), info, deviceId));

            if (resp.success) {
                LOG.ProcessLog(TAG, "LBS利用開始", "", "response.deviceId=" + resp.deviceId);
                // Persists the server-assigned id for later LBS use. It is saved only when the
                // response reports success.
                Prefs.setDeviceId(resp.deviceId);
                errCode = "";
            } else {
                LOG.BusinessErrorLog(TAG, "LBS利用開始", "", "失敗");
                errCode = "PD00A00012W";
            }

        } catch (UnknownHostException e) {
            // 接続エラー
            LOG.ErrorLog(TAG, "LBS利用開始", e);
            // A host lookup failure maps to the same code as a rejected request, so callers cannot
            // tell them apart.
            errCode = "PD00A00012W";
        } catch (NoHttpResponseException e) {
            // クライアントリクエスト処理中のエラー
            LOG.ErrorLog(TAG, "LBS利用開始", e);
            // A missing HTTP response is also reported with the rejection code instead of being
            // thrown.
            errCode = "PD00A00012W";
        } catch (Exception e) {
            LOG.ErrorLog(TAG, "LBS利用開始", e);
            // Any other exception is logged and propagated, so callers must handle it as well as
            // the returned code.
            throw e;
        }
        return errCode;
    }

}
