/*
 * Rectangle mark stored as lower-left and upper-right corners, written after the tag "R" as
 * x1,y1,x2,y2. parse rebuilds both corners from indices 5 to 8.
 */
package caldavo.devcomponent.ga_android.application.gsdbmarks;

import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * Rect編集状態を含むマーククラス
 */
public class GsdbPolygonMarkRect extends GsdbPolygonBase {

	private static final long serialVersionUID = 3245032931885223630L;

	/** マーク矩形左下座標 */
	public DPoint leftBottom = null;

	/** マーク矩形右上座標 */
	public DPoint rightTop = null;

	/**
	 * Rectの状態を文字列化して返します
	 * 
	 * @return Labelstring,LabelStyle,LabelPosition,SymbolStyle,R,x1,y1,x2,y2
	 */
	public String toString() {
		// Both corners are required; until both are set, toString returns null instead of a
		// string.
		if (this.leftBottom == null || this.rightTop == null)
			return null;
		String label = super.toString();
		return getBuilder().append(label).append("R,").append(leftBottom.x)
				.append(",").append(leftBottom.y).append(",")
				.append(rightTop.x).append(",").append(rightTop.y).toString();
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
		// Runs only if at least one coordinate follows the tag, and any missing coordinate
		// defaults to 0.0; with only x1 and y1 present, rightTop becomes (0.0, 0.0).
		if (5 < csv.length) {
			double x1, x2, y1, y2;
			x1 = y1 = x2 = y2 = 0.0;

			// offset4は種別文字"R"のため、offset5より解析
			for (int i = 5; i < csv.length; i++) {
				double tmp = Double.parseDouble(csv[i]);
				switch (i) {
				case 5:
					x1 = tmp;
					break;
				case 6:
					y1 = tmp;
					break;
				case 7:
					x2 = tmp;
					break;
				case 8:
					y2 = tmp;
					break;
				default:
				}
			}
			// New DPoint objects replace the corners, so references held elsewhere to the old
			// corners are not updated.
			this.leftBottom = new DPoint(x1, y1);
			this.rightTop = new DPoint(x2, y2);
		}
	} // parse(String)

}
