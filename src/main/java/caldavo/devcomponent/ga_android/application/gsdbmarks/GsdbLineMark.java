/*
 * Holds a polyline mark's vertex list and converts it to and from a comma-separated string.
 * toString writes the base label fields, then the vertex count, then the x,y pairs. parse lets the
 * base class read the first four fields, then reads the count at index 4 and that many pairs
 * starting at index 5.
 */
package caldavo.devcomponent.ga_android.application.gsdbmarks;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.utility.DPoint;

/**
 * Lineの編集状態を含むマーククラス
 */
public class GsdbLineMark extends GsdbMarkBase {

	private static final long serialVersionUID = 1196096352946514882L;

	/**
	 * Vertex list. getPoints returns this same list, so callers edit it in place, and parse
	 * appends to it without clearing it first.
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
	 * @return LabelString,LabelStyle,LabelPosition,SymbolStyle,ptcount,P1_x,P1_y,...
	 */
	public String toString() {
		String baseString = super.toString();
		// getBuilder empties the shared builder that super.toString just used, so the base text
		// must be captured into baseString before this call, or it would be erased.
		StringBuilder builder = getBuilder();
		builder.append(baseString);
		int size = this.points.size();
		builder.append(size);
		builder.append(",");
		for (int index = 0; index < size; index++) {
			DPoint point = this.points.get(index);
			builder.append(point.x);
			builder.append(",");
			builder.append(point.y);
			// No comma follows the last pair; two points (1.0,2.0) and (3.0,4.0) end the string
			// with "2,1.0,2.0,3.0,4.0".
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

		// 頂点数取得
		int ptCount = Integer.parseInt(csv[4]);
		double x, y;
		DPoint point;

		// With ptCount 2 this reads indices 5 to 8; a count larger than the stored pairs runs past
		// the array and throws ArrayIndexOutOfBoundsException.
		for (int i = 5; i < (ptCount * 2) + 5; i += 2) {
			x = Double.parseDouble(csv[i]);
			y = Double.parseDouble(csv[i + 1]);
			point = new DPoint(x, y);
			this.points.add(point);
		} // for
	} // parse(String)
}
