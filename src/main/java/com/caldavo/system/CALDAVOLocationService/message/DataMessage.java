package com.caldavo.system.CALDAVOLocationService.message;

/**
 * メッセージ詳細データ（T_MESSAGEの1行）です。
 * The message screens read one T_MESSAGE row into it and pass its fields on to the web services.
 */
public class DataMessage {
	/** 送信者ユーザID */
	public String SendUserId = null;
	/** 送信者ユーザ名 */
	public String SendUserName = null;
	/** 送信日時 */
	public String SendDatetime = null;
	/** 送信者連絡先 */
	public String SendTelNo = null;
	/** 件名 */
	public String Subject = null;
	/** 本文 */
	public String Body = null;
	/** 添付ON/OFF区分 */
	public String AttachOnOff = null;
	/** 添付ファイル名 */
	public String AttachFilename = null;
	/** 返信タイプ（0=テキスト） */
	public String ReplyType = null;
	/** 開封区分（送信者） */
	public String SendOpenFlag = null;
	/** 返信者ユーザID */
	public String ReplyUserId = null;
	/** 返信者ユーザ名 */
	public String ReplyUserName = null;
	/** 返信日時 */
	public String ReplyDatetime = null;
	/** 返信者連絡先 */
	public String ReplyTelNo = null;
	/** 返信コメント */
	public String ReplyComment = null;
	/** 開封区分（返信者） */
	public String ReplyOpenFlag = null;
	/** 返信有無 */
	public String ReplyOnOff = null;
	/** 返信フラグ */
	public String ReplyFlag = null;
	/** 送受信区分（1=送信, 2=受信） */
	public String SendReceiveFlag = null;
}
