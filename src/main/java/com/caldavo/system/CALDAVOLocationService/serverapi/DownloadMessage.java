/*
 * Downloads message records from the web API as JSON and stores them in the local T_MESSAGE table.
 * Execute sends the key, download date, range datetime and order as query parameters and lets Gson
 * map the reply onto Response. Insert takes the ResponseData list and upserts every record in one
 * SQLite transaction, trimming and converting text fields on the way. The two methods share no
 * state, so Insert works on any list of this shape.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.ComSQLite;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.net.URLEncoder;
import java.util.List;

/**
 * ＷＥＢサーバサービス　ダウンロード（メッセージ情報）
 * 
 */
public class DownloadMessage extends BaseWebService {

	private static final String TAG = DownloadMessage.class.getSimpleName();

	public DownloadMessage(String iApiUrl, String iPlsKey) {
		ApiUrl = iApiUrl;
		PlsKey = iPlsKey;
	}

	/**
	 * メッセージ情報を取得
	 * @param iRangeDatetime		絞込み日時
	 * @param iOrder	並び順
	 * @param iDownloadDate	ダウンロード日
	 * @throws Exception
	 */
	public Response Execute(String iRangeDatetime, String iOrder, String iDownloadDate) throws Exception {

		// Every query value is passed through URLEncoder, which throws on null, so all four
		// strings must be set.
		try {
		
			//ログ出力
			LOG.ProcessLog(TAG, "WEBサービス ダウンロード（メッセージ情報）", "", "PlsKey=" + PlsKey + ", iRangeDatetime=" + iRangeDatetime + ", iOrder=" + iOrder + ", iDownloadDate=" + iDownloadDate);

			//////////////////////////////////////////////////////////////////
			// HTTP通信実行
			//////////////////////////////////////////////////////////////////
			String jsonstr =
				_HttpGet(
					ApiUrl + "DownloadMessage.aspx" +
					"?iPlsKey=" + URLEncoder.encode(PlsKey, "UTF-8") +
					"&iDownloadDate=" + URLEncoder.encode(iDownloadDate, "UTF-8") +
					"&iRangeDatetime=" + URLEncoder.encode(iRangeDatetime, "UTF-8") +
					"&iOrder=" + URLEncoder.encode(iOrder, "UTF-8"));

			// A null body from _HttpGet is returned as a null Response rather than parsed.
			if (jsonstr == null) {
				return null;
			}

			Gson gson = new Gson();
			// The message list must sit under the JSON key MESSAGE to reach Response.MESSAGE,
			// since Gson matches keys to field names exactly.
			Response response = gson.fromJson(jsonstr, Response.class);
			
			return response;
		} 
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 受信データを元にＤＢを更新する
	 * @param iContext	コンテキスト
	 * @param iList	受信したレスポンス内のデータリスト
	 * @throws Exception
	 */
	public void Insert(Context iContext, List<ResponseData> iList) throws Exception {

		SQLiteDatabase db = null;
		SQLiteStatement inerSmt = null;

		try {

			//データベースオブジェクト作成
			ComSQLite listOpenHelper = new ComSQLite(iContext);
			db = listOpenHelper.getWritableDatabase();
			// One transaction covers all rows: any exception skips setTransactionSuccessful, and
			// endTransaction in finally then rolls back every row written by this call.
			db.beginTransaction();

			// SQL文のコンパイル
			inerSmt = db.compileStatement("INSERT OR REPLACE INTO\n" +
					"    T_MESSAGE\n" +
					"(\n" +
					"    SendUserId\n" +
					",   SendUserName\n" +
					",   SendDatetime\n" +
					",   SendTelNo\n" +
					",   Subject\n" +
					",   Body\n" +
					",   AttachOnOff\n" +
					",   AttachFilename\n" +
					",   ReplyType\n" +
					",   SendOpenFlag\n" +
					",   ReplyUserId\n" +
					",   ReplyUserName\n" +
					",   ReplyDatetime\n" +
					",   ReplyTelNo\n" +
					",   ReplyComment\n" +
					",   ReplyOpenFlag\n" +
					",   ReplyOnOff\n" +
					",   ReplyFlag\n" +
					",   SendReceiveFlag\n" +
					",   RegistState\n" +
					",   SendFlag\n" +
					")\n" +
					"VALUES\n" +
					"(\n" +
					"    ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					",   ?\n" +
					")");

			for (int i = 0; i < iList.size(); i++) {

				ResponseData rec = iList.get(i);

				int c = 1;

				// Each field that is trimmed must be non-null: trim on a null throws
				// NullPointerException and the whole batch rolls back.
				inerSmt.bindString(c++, rec.SendUserId.trim());
				inerSmt.bindString(c++, rec.SendUserName.trim());
				inerSmt.bindString(c++, rec.SendDatetime.trim());
				inerSmt.bindString(c++, rec.SendTelNo.trim());
				inerSmt.bindString(c++, rec.Subject.trim());
				// Body, and ReplyComment below, are trimmed and then passed through
				// ComOther.convRepstringToNewLine; the other text fields are stored only trimmed.
				inerSmt.bindString(c++, ComOther.convRepstringToNewLine(rec.Body.trim()));
				// Flag and type fields such as AttachOnOff are bound as received, without
				// trimming.
				inerSmt.bindString(c++, rec.AttachOnOff);
				inerSmt.bindString(c++, rec.AttachFilename.trim());
				inerSmt.bindString(c++, rec.ReplyType);
				inerSmt.bindString(c++, rec.SendOpenFlag);
				inerSmt.bindString(c++, rec.ReplyUserId.trim());
				inerSmt.bindString(c++, rec.ReplyUserName.trim());
				inerSmt.bindString(c++, rec.ReplyDatetime.trim());
				inerSmt.bindString(c++, rec.ReplyTelNo.trim());
				inerSmt.bindString(c++, ComOther.convRepstringToNewLine(rec.ReplyComment.trim()));
				inerSmt.bindString(c++, rec.ReplyOpenFlag);
				inerSmt.bindString(c++, rec.ReplyOnOff);
				inerSmt.bindString(c++, rec.ReplyFlag);
				inerSmt.bindString(c++, rec.SendReceiveFlag);

				// Every downloaded message is stored with RegistState "0" and SendFlag "1".
				int iRegistState = 0;
				inerSmt.bindString(c++, String.valueOf(iRegistState));

				int iSendFlag = 1;
				inerSmt.bindString(c++, String.valueOf(iSendFlag));

				// INSERT OR REPLACE replaces an existing row whose key clashes instead of failing.
				inerSmt.executeInsert();

			}

			db.setTransactionSuccessful();
		} 
		catch (Exception ex) {
			throw ex;
		}
		finally {

			// The statement is closed first; endTransaction commits only if
			// setTransactionSuccessful was reached.
			if (inerSmt != null) {
				inerSmt.close();
			}

			if ((db != null) && (db.isOpen())) {
				db.endTransaction();
				db.close();
			}
		}
	}

	//------------------------------------------------------------------
	//
	// 以下サーバから受信するJSONのフォーマット
	//
	//------------------------------------------------------------------

	/**
	 * レスポンス
	 * 
	 */
	public static class Response {
		public String ResultCode = null;
		public String ResultMessage = null;
		public String DownloadDate = null;
		public List<ResponseData> MESSAGE = null;
	}

	/**
	 * 
	 * レスポンス内のデータ
	 *
	 */
	public static class ResponseData {
		public String SendUserId = null; //  送信者ユーザＩＤ
		public String SendUserName = null; //  送信者ユーザ名称
		public String SendDatetime = null; //  送信日時
		public String SendTelNo = null; //  送信者ユーザの電話番号
		public String Subject = null; //  件名
		public String Body = null; //  本文
		public String AttachOnOff = null; //  添付ファイルの有り無し区分
		public String AttachFilename = null; //  添付ファイル名
		public String ReplyType = null; // 返信タイプ
		public String SendOpenFlag = null; //  送信者の公開フラグ
		public String ReplyUserId = null; //  返信者ユーザＩＤ
		public String ReplyUserName = null; //  返信者ユーザ名
		public String ReplyDatetime = null; //  返信日時
		public String ReplyTelNo = null; //  返信ユーザの電話番号
		public String ReplyComment = null; //  返信コメント
		public String ReplyOpenFlag = null; //  返信者の公開フラグ
		public String ReplyOnOff = null; //  返信有り無し区分
		public String ReplyFlag = null; //  返信が有るＭＳＧかどうか
		public String SendReceiveFlag = null; //  送信受信フラグ
	}

}
