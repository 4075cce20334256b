package caldavo.devcomponent.ga_android.connectors.arguments;

/**
 *	リクエスト引数オブジェクトです。
 */
public class SoapArgument extends Argument {
	
	private static final long serialVersionUID = 7146386411202016911L;
	
	/**
	 * コンストラクタ
	 * @param parameter 引数名
	 * @param value 値
	 */
	public SoapArgument(String parameter, String value){
		this.parameter = parameter;
		this.value = value;
	}
	
	/**
	 * 引数名を取得します。
	 * @return String型引数名
	 */
	public String getParameter(){
		return this.parameter;
	}

	/**
	 * 値を取得します。
	 * @return String型値
	 */
	public String getValue(){
		return this.value;
	}
	
	/**
	 * この引数を文字列型に変換して返します。
	 * @return この引数のString型情報
	 */
	@Override
	public String serialize(){
		// Writes the parameter as both tags, e.g. ("id","5") gives "<id>5</id>". A null field
		// appears as the text "null".
		return getBuilder()
				.append("<")
				.append(parameter)
				.append(">")
				.append(value)
				.append("</")
				.append(parameter)
				.append(">")
				.toString();
	}
	
	/**
	 * 引数名
	 */
	private String parameter = null;
	
	/**
	 * 値
	 */
	private String value = null;
}
