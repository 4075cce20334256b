/*
 * Uploads one set of terminal settings to the server. Execute wraps the single RequestData in a
 * one-element TERMINAL_SETTING list and serializes it with Gson. It posts that JSON as the
 * iTERMINALSETTING multipart part, with PlsKey URL-encoded in the query string. It parses the
 * reply into Response, or returns null when _HttpPost yields null.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 端末設定情報アップロードサービス（アップロード）
 *
 */
public class UploadTerminalSetting extends BaseWebService
{
	private static final String TAG = UploadTerminalSetting.class.getSimpleName();

	public static class Request
	{
		/**
		 * When Execute builds this, the list holds one element, so Gson writes
		 * {"TERMINAL_SETTING":[{...}]}.
		 */
		public List<RequestData> TERMINAL_SETTING = null;
	}

	public static class RequestData
	{
		public String AutoLoginType = null;
		public String StartUpType = null;
		public String InitialDisplayType = null;
		public String ResultCommentInputType = null;
	}

	/**
	 * Only the result code and message are read from the reply; Gson ignores any other JSON
	 * fields.
	 */
	public static class Response
	{
		public String ResultCode = null;
		public String ResultMessage = null;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	////////////////////////////////////////////////////////////////////////////////////
	public UploadTerminalSetting(
			String url1
			,	String key
	)
	{
		this.ApiUrl = url1;
		this.PlsKey = key;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// WEBサービス実行
	////////////////////////////////////////////////////////////////////////////////////
	public Response Execute(RequestData item) throws Exception {


		try
		{
			LOG.ProcessLog(TAG, "WEBサービス アップロード（端末設定情報）", "", "PlsKey=" + PlsKey);
			// URLEncoder keeps reserved characters in the key from breaking the query string.
			String strUrl = ApiUrl + "UploadTerminalSetting.aspx?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8");

			Request request = new Request();
			request.TERMINAL_SETTING = new ArrayList<RequestData>();
			request.TERMINAL_SETTING.add(item);

			String iTERMINALSETTING = new Gson().toJson(request);

            // テキストパラメタをセット
            MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder.create();
            // The settings go as one text/plain UTF-8 part.
            mpEntityBuilder.addPart("iTERMINALSETTING", new StringBody(iTERMINALSETTING, ContentType.create("text/plain", Consts.UTF_8)));
            HttpEntity mpEntity = mpEntityBuilder.build();

            String result = _HttpPost(strUrl, mpEntity);
            if (result == null) {
            	return null;
            }
			return new Gson().fromJson(result, Response.class);

		}
		catch (Exception ex)
		{
			// Exceptions reach the caller unchanged, without being logged here.
			throw ex;
		}

	}
}
