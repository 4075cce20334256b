/*
 * Circle mark that appends the type tag "C", then center x, center y and radius, to the base
 * fields. parse skips the tag at index 4 and reads the three numbers from indices 5 to 7.
 */
package caldavo.devcomponent.ga_android.application.gsdbmarks;

/**
 * Circle編集状態を含むマーククラス
 */
public class GsdbPolygonMarkCircle extends GsdbPolygonBase {

	private static final long serialVersionUID = -2438393470548885381L;

	/** マークX座標(経度) */
	public double centerX = 0;

	/** マークY座標(緯度) */
	public double centerY = 0;

	/** 半径 */
	public double radius = 0;

	/**
	 * 円の頂点情報を文字列化して返します
	 * 
	 * @return Labelstring,LabelStyle,LabelPosition,SymbolStyle,C,X,Y,R
	 */
	public String toString() {
		String label = super.toString();
		// Center (10.0, 20.0) with radius 5.0 yields "...,C,10.0,20.0,5.0".
		return getBuilder().append(label).append("C,").append(centerX)
				.append(",").append(centerY).append(",").append(radius)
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
		if (csv.length <= 4)
			return;

		double tmp;
		// offset4は種別文字"C"のため、offset5より X,Y,R の順
		for (int i = 5; i < csv.length; i++) {
			// Every field from index 5 onward is parsed as a double before the switch, so any
			// extra trailing field must still be numeric or NumberFormatException is thrown.
			tmp = Double.parseDouble(csv[i]);
			switch (i) {
			case 5:
				centerX = tmp;
				break;
			case 6:
				centerY = tmp;
				break;
			case 7:
				radius = tmp;
				break;
			default:
			}
		} // for i
	} // parse(String)

} // GsdbPolygonMarkCircle
