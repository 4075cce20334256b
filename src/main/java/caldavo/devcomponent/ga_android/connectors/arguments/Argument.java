/*
 * Base class for request arguments that render themselves as strings; subclasses override
 * serialize and reuse one per-instance StringBuilder, which is transient and so recreated lazily
 * after deserialization.
 */
package caldavo.devcomponent.ga_android.connectors.arguments;

import java.io.Serializable;

/**
 *	リクエスト引数オブジェクト抽象クラスです。
 */
abstract public class Argument implements Serializable{

	private static final long serialVersionUID = 8232991281869376894L;

	/**
	 * コンストラクタ
	 */
	public Argument(){
		
	}
	
	/**
	 * StringBuilderを取得します。
	 * @return StringBuilder
	 */
	protected StringBuilder getBuilder(){
		if(builder == null){
			builder = new StringBuilder();
		}
		// Clearing on every call wipes what the previous call built, so each use must finish
		// before the next begins.
		builder.delete(0, builder.length());
		return builder;
	}
	
	private transient StringBuilder builder = null;
	
	/**
	 * 引数を文字列型に変換して返します。
	 * @return String
	 */
	public String serialize(){
		return null;
	}
}
