package caldavo.devcomponent.ga_android.utility.async;

import android.content.Context;

import caldavo.devcomponent.ga_android.utility.XmlDocument;

/**
 * <H2>XMLパースクラス</H2>
 * 非同期処理でXMLの読み込みとパースを同時にする
 */
public class XmlParserTask extends BaseAsyncTask<String, Void, XmlDocument> {
	
	public static enum ReadType {
		Read_String,	//文字を渡してXMLをパース
		Read_Path		//パスからXMLを読み込んでパース
	}
	
	/**
	 * The default is Read_String. Call setReadType before execute, because the background thread
	 * reads this field.
	 */
	private ReadType type = ReadType.Read_String;
	
	/**
	 * コンストラクタ
	 *
	 * @param context        コンテキスト
	 * @param dialogShow     ダイアログの表示を行うかどうか
	 * @param message        表示するメッセージ
	 * @param listener       非同期通信の結果のリスナ
	 */
	public XmlParserTask(Context context, boolean dialogShow, CharSequence message, AsyncTaskResultListener listener) {
		super(context, dialogShow, message, listener);
	}
	
	/**
	 * どの形でXMLを読み込むか
	 *
	 * @param type XMLを読み込むの文字列 or パスのどちらか
	 */
	public void setReadType(ReadType type) {
		this.type = type;
	}
	
	/**
	 * 非同期処理を行う
	 *
	 * @param strings 最初の要素に対象のxmlのパスか文字列を格納<br />
	 *
	 * @return 読み込んだXMLドキュメント
	 */
	@Override
	protected XmlDocument doInBackground(String... strings) {
		// Depending on type, this is either XML text or a path to load it from.
		String xmlString = strings[0];
		
		XmlDocument document = new XmlDocument();
		
		switch (type) {
			case Read_String:
				document.parserXml(xmlString);
				break;
			
			case Read_Path:
				document.load(xmlString);
				break;
			
			default:
				break;
		}
		// A document object is returned on both branches, even if nothing was parsed.
		return document;
	}
}
