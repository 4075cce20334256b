/*
 * Point mark that adds one x/y coordinate after the four base fields, written as
 * "label,style,position,symbol,x,y" and read back from indices 4 and 5.
 */
package caldavo.devcomponent.ga_android.application.gsdbmarks;

/**
 * ポイントの編集状態を含むマーククラス
 */
public class GsdbPointMark extends GsdbMarkBase {

	private static final long serialVersionUID = -2466216159922647153L;

	/** マークX座標(経度) */
	public double x = 0;

	/** マークY座標(緯度) */
	public double y = 0;

	
	/**
	 * 現在の状態を文字列化して返します
	 * 
	 * @return Labelstring,LabelStyle,LabelPosition,SymbolStyle,X,Y
	 */
	public String toString() {
		String label = super.toString();
		// label already ends with a comma, so x follows directly; x=139.7 and y=35.6 give
		// "...,139.7,35.6".
		return getBuilder().append(label).append(x).append(",").append(y)
				.toString();
	} // toString()

	/**
	 * toStringで文字列化された文字列をパースしてメンバへセットします
	 * 
	 * @param str
	 *            toStringで作成された文字列
	 */
	public void parse(String str) {
		super.parse(str);
		/*
		 * 座標データを解析
		 */
		String[] csv = str.split(",");
		// With four or fewer fields there are no coordinates to read, and x and y keep their
		// current values.
		if (csv.length <= 3)
			return;

		for (int i = 4; i < csv.length; i++) {
			switch (i) {
			case 4:
				x = Double.parseDouble(csv[i]);
				break;
			case 5:
				y = Double.parseDouble(csv[i]);
				break;
			default:
			}
		} // for i
	} // parse(String)

	
} // GsdbPointMark
