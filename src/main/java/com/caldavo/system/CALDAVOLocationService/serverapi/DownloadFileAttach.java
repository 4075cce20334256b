/*
 * Handles attached files in two independent ways. Execute passes a source folder, a target folder
 * and a file name as URL-encoded query values to the DownloadFileAttach endpoint, and reads back
 * only a result code and message. FileDownload fetches the bytes at any given URL and writes them
 * to a named file in a local directory, creating the directory first; it does not use Execute's
 * result.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class DownloadFileAttach  extends BaseWebService {
	private final static String TAG = DownloadFileAttach.class.getSimpleName();

	public static class Response {
		public String ResultCode = null ;	//処理結果コード
		public String ResultMessage = null ;		//処理結果メッセージ
	}
	/**
	 * コンストラクター
	 */
	public DownloadFileAttach(String iAppiUrl , String iPlsKey){
		ApiUrl = iAppiUrl ;
		PlsKey = iPlsKey ;
	}
	/*----------------------------------------------------------*/
	/*  WEBサービス ダウンロード（スケジュール情報（添付ファイル））をコールします
	/*----------------------------------------------------------*/
	public Response Execute(String iSourceFolder, String iTargetFolder,String iFileAttachname)throws Exception {
		Response logic = null ;
		try {
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（スケジュール情報（添付ファイル））PLS AP->PLS WEBへ転送", "", "PlsKey=" + PlsKey + ", iSourceFolder=" + URLEncoder.encode(iSourceFolder, "UTF-8") + ", iTargetFolder=" + URLEncoder.encode(iTargetFolder, "UTF-8") + ", iFileAttachname=" + URLEncoder.encode(iFileAttachname, "UTF-8"));

			// GETリクエストを実行します
			String json = _HttpGet(
					ApiUrl + "DownloadFileAttach.aspx?iPlsKey=" + URLEncoder.encode(this.PlsKey, "UTF-8")
									+ "&iSourceFolder=" + URLEncoder.encode(iSourceFolder, "UTF-8")
									+ "&iTargetFolder=" + URLEncoder.encode(iTargetFolder, "UTF-8")
									+ "&iFileAttachname=" + URLEncoder.encode(iFileAttachname, "UTF-8")
			);
			// A null from the GET returns null; otherwise Gson fills only ResultCode and
			// ResultMessage and ignores any other keys.
			if (json == null) {
				return null;
			}

			/*----------------------------*/
			/* JSONからオブジェクトに変換 */
			/*----------------------------*/
			// JsonからResponseクラスのオブジェクトを生成💡
			Gson gson = new Gson();
			logic = gson.fromJson(json, Response.class);
		} catch(Exception ex) {
			throw ex;
		}
		return logic;
	}

	// 指定URLからファイルをダウンロードします
	public void FileDownload(Context ctx,String iFileName, String iApiUrl, String iDirectory) throws Exception {
		InputStream input = null ;
		FileOutputStream output = null ;
		String tmpFileFullPath = "" ;
		try
		{
			tmpFileFullPath =iDirectory;

			// フォルダーが存在しない場合は生成します
			File tmpPath = new File(tmpFileFullPath) ;
			// Creates any missing parent folders in one step with mkdirs.
			if ( ! tmpPath.exists())
			{
				tmpPath.mkdirs() ;
			}

			// ファイルパスを生成します
			File tmpFile = new File (iDirectory, iFileName);

			// ファイルOpen
			output = new FileOutputStream(tmpFile);

			// Webサーバーにリクエストします
			URL url = new URL(iApiUrl);

			// The output file is opened, which truncates any existing file of that name, before
			// the connection is made, so a failing URL leaves an empty or partial file behind.
			input = url.openStream();
			InputStream finalInput = input;

			// ダウンロードします
			byte[] buf = new byte[4096];	//4Kづつ転送🚀
			int size;
			// Copies in 4096-byte chunks until read returns -1 at end of stream, writing only the
			// size bytes actually read, so a short final chunk is not padded.
			while ((size = finalInput.read(buf)) != -1) {
				output.write(buf, 0, size);
			}
		}catch (Exception e) {
			Log.e(TAG, "message", e);
			throw e;
		}finally
		{
			// Input is closed before output; both are null-checked because either open may have
			// failed.
			if (input != null )
			{
				// 入力ストリームをクローズします
				input.close();
			}
			if (output != null )
			{
				// ファイルをクローズします
				output.close();
			}
		}
	}
}
