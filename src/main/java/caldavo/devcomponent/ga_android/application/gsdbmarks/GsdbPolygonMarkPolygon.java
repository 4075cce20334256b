/*
 * Polygon mark holding a vertex list. toString writes the tag "P" and then the x,y pairs without a
 * count, and parse treats every field from index 5 onward as alternating x and y values.
 */
package caldavo.devcomponent.ga_android.application.gsdbmarks;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * Polygonの編集状態を含むマーククラス
 */
public class GsdbPolygonMarkPolygon extends GsdbPolygonBase {

	private static final long serialVersionUID = -911677428173853666L;

	/**
	 * Shared with callers through getPoints. parse appends to it, so parsing twice on one instance
	 * duplicates the vertices.
	 */
	private ArrayList<DPoint> points = new ArrayList<DPoint>();

	/**
	 * 頂点列を取得します
	 * 
	 * @return 頂点列
	 */
	public ArrayList<DPoint> getPoints() {
		return this.points;
	} // getPoints()

	/**
	 * 現在の状態を文字列化して返します
	 * 
	 * @return LabelString,LabelStyle,LabelPosition,SymbolStyle,P,x,y,x,y
	 */
	public String toString() {
		// Captured before getBuilder resets the shared builder that super.toString used.
		String label = super.toString();
		StringBuilder builder = getBuilder();
		builder.append(label);
		// With no vertices the string ends in "P,"; split drops the trailing empty field, so parse
		// then reads no pairs.
		builder.append("P,");
		int size = this.points.size();
		for (int index = 0; index < size; index++) {
			DPoint point = this.points.get(index);
			builder.append(point.x);
			builder.append(",");
			builder.append(point.y);
			if (index < size - 1)
				builder.append(",");
		} // for index
		return builder.toString();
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

		double x, y;
		DPoint point;

		// The pair count comes from csv.length, so an odd number of fields after the tag makes
		// csv[i + 1] fall out of range.
		for (int i = 5; i < csv.length; i += 2) {
			x = Double.parseDouble(csv[i]);
			y = Double.parseDouble(csv[i + 1]);
			point = new DPoint(x, y);
			this.points.add(point);
		} // for
	} // parse(String)
}
