/*
 * Builds a nested element tree. serialize writes an opening tag named by className, then each
 * child argument's own serialized text in insertion order, then the closing tag. Children are
 * either name/value leaves or further SoapObjectArguments, so serialization recurses.
 */
package caldavo.devcomponent.ga_android.connectors.arguments;

import java.util.ArrayList;

/**
 * リクエスト引数オブジェクトです。
 */
public class SoapObjectArguments extends Argument {
	
	private static final long serialVersionUID = -2747196763177490316L;
	
	/**
	 * plainコンストラクタ
	 */
	public SoapObjectArguments(){	
		properties = new ArrayList<Argument>();
	}
	
	/**
	 * コンストラクタ
	 * @param  className 引数クラス名
	 */
	public SoapObjectArguments(String className){
		this();
		this.className = className;
	}
	
	/**
	 * 引数を追加します。
	 * @param argument
	 */
	public void addObjectArgument(SoapObjectArguments argument){
		properties.add(argument);
	}
	
	/**
	 * 引数を追加します。
	 * @param parameter 引数名
	 * @param value 値
	 */
	public void addParameterWithValue(String parameter, String value){
		properties.add(new SoapArgument(parameter,value));
	}
	
	/**
	 * この引数を文字列型に変換して返します。
	 * @return この引数のString型情報
	 */
	@Override
	public String serialize(){
		StringBuilder builder = getBuilder();
		builder.append("<");
		builder.append(className);
		builder.append(">");
		// Each child serializes with its own builder, so the recursion does not clear this one.
		// For example, className "Req" with child a=1 gives <Req><a>1</a></Req>.
		for(Argument arg:this.properties){
			builder.append(arg.serialize());
		}
		builder.append("</");
		builder.append(className);
		builder.append(">");
		return builder.toString();
	}
	
	/**
	 * 引数クラス名
	 */
	public String className = "";
	
	/**
	 * 値
	 */
	private ArrayList<Argument> properties = new ArrayList<Argument>();
}
