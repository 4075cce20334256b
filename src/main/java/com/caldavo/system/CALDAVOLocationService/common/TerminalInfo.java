/*
 * Reads device identity values: the SIM line number through TelephonyManager, and a device id.
 * getAndroidDeviceId builds that id by chaining getAndroidId, makeHash and hashToHex over
 * deviceAddition followed by the Android ID, and renders the MD5 result as lowercase hex. A null
 * result means the Android ID was empty or the MD5 algorithm was unavailable.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TerminalInfo {
	private static final String TAG = TerminalInfo.class.getSimpleName();

	/**
	 * 電話番号
	 * 電話番号を取得します。<br/>
	 * ※TelephonyManagerで取得する(SIMが挿入されていない場合は取得できない)<br/>
	 * 
	 * @return 電話番号
	 */
	public static String getTelephoneNumber(Context con) {
		// 電話媒体サービスを取得
        TelephonyManager telManager = (TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
        // 電話番号を返す（未取得の場合は空文字）
		if(TextUtils.isEmpty(telManager.getLine1Number()))
			return "";
		else
			return telManager.getLine1Number();
	}

    /**
     * Android IDにユーザー情報を付加してdeviceIdを生成する<br/>
     * 生成したdeviceIdはMD5ハッシュに変換する<br/>
     * 
     * @param context コンテキスト
     * @param deviceAddition ユーザー情報
     * @return deviceId MD5ハッシュ値、※Android ID取得不可時およびMD5ハッシュ生成時例外発生時はnull
     */
    public static String getAndroidDeviceId(Context context, String deviceAddition) {
        // AndroidIDを取得&MD5変換
        String androidId = getAndroidId(context);
        // Stops here, so deviceAddition is never hashed on its own.
        if (TextUtils.isEmpty(androidId)) return null;

        // ハッシュ変換
        byte[] byteHash = makeHash(HASH_ALGORITHM, deviceAddition + androidId);
        // makeHash returns null only when MessageDigest has no provider for the algorithm.
        if (byteHash == null) return null;

        return hashToHex(byteHash);
    }

    /**
     * Androidの持つIDを取得します<br/>
     * 
     * @param context コンテキスト
     * @return deviceId
     */
    private static String getAndroidId(Context context) {
		// Can be null or empty; the caller checks with TextUtils.isEmpty.
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
    }

    /**
     * 文字列を指定ハッシュアルゴリズムでハッシュ化します<br/>
     * 
     * @param algorithm ハッシュ値アルゴリズム
     * @param src ハッシュ化される文字列
     * @return ハッシュ値
     */
    private static byte[] makeHash(String algorithm, String src) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // getBytes uses the platform default charset, so for non-ASCII input the hash depends
            // on that charset.
            md.update(src.getBytes());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.ErrorLog(TAG, "\u30cf\u30c3\u30b7\u30e5\u5024\u4f5c\u6210", e);	//ハッシュ値作成
            return null;
        }
    }

    /** MD5 */
    private static final String HASH_ALGORITHM = "MD5";
    /**
     * ハッシュ値を16進数文字列に変換した値を返します
     * 
     * @param byteHash ハッシュ値
     * @return hex 16進数
     */
    private static String hashToHex(byte[] byteHash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : byteHash) {
            // Masking removes sign extension, so byte -1 becomes 255 and prints as "ff"; the 16
            // MD5 bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
