/*
 * Uploads one log file as a multipart POST to UploadLogfile.aspx, with the PlsKey, the file's
 * absolute path and the file content as separate parts. The reply is mapped onto Response. Execute
 * never throws: a missing file, a null reply or any exception all give null. DeleteFile is a
 * separate call that removes a file by path.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * web サービス接続クラス ログファイルアップロード処理
 */
public class SendForcedLogfile extends BaseWebService {
	/** クラスのタグ. */
	private static final String TAG = SendForcedLogfile.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public SendForcedLogfile(final String iBaseUrl, final String iPlsKey) {
		ApiUrl = iBaseUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * web サービス呼び出し
	 *
	 * @param targetPath 対象ファイルパス
	 * @return WEB戻り値
	 */
	public Response Execute(String targetPath) throws Exception {
		try {
			File file = new File(targetPath);

			// This check comes before logging, so a missing file returns null with no log entry
			// and no request.
			if(!file.exists()){
				return null;
			}


			LOG.ProcessLog(TAG, "WEBサービス アップロード（ログファイル）", "", "PlsKey=" + PlsKey + ", targetPath=" + targetPath);

			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);



			multipartEntity.addPart("iPlsKey", new StringBody(PlsKey, ContentType.create("text/plain", Consts.UTF_8)));
			// The absolute path is sent rather than the bare name, so a relative targetPath is
			// first resolved against the working directory.
			multipartEntity.addPart("iFilename", new StringBody(file.getAbsolutePath(), ContentType.create("text/plain", Consts.UTF_8)));
			// The file content is attached as the part iLogfile1, built with FileBody without an
			// explicit content type.
			multipartEntity.addPart("iLogfile1", new FileBody(file));


			// WEBサーバーに要求を送信する
			String sResult = _HttpPost(ApiUrl + "UploadLogfile.aspx", multipartEntity);
			if (sResult == null) {
				return null;
			}

			// 戻り値をオブジェクトに変換
			Gson gson = new Gson();
			Response res = gson.fromJson(sResult, Response.class);

			return res;
		} catch (Exception ex) {
			LOG.ProcessLog(TAG, "WEBサービス アップロード（ログファイル） 例外", "", "targetPath=" + targetPath + ", " + ex.toString());
			// Any exception is recorded only through ProcessLog and turned into null, so callers
			// cannot tell a failure apart from a missing file or a null reply.
			return null;
		}
	}

	/**
	 * Deletes the file at filePath if it exists and does nothing otherwise. Exceptions such as a
	 * SecurityException from File.delete are rethrown to the caller.
	 */
	public void DeleteFile(String filePath) throws Exception {
		try {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * クラス定義：戻り値
	 */
	public static class Response {
		/**
		 * Callers compare this string with "0" to learn whether the upload succeeded.
		 */
		public String ResultCode;            // 処理結果コード(0=正常終了 -1=異常終了)
		public String ResultMessage;        // 処理結果メッセージ

	}
}
