/*
 * Shared base for all marks: it keeps the label text, label style, label position and symbol
 * style, and writes them as four comma-terminated fields that subclasses extend with their
 * geometry. Subclasses call super.toString, then reuse getBuilder to append their own fields. For
 * parsing, they call super.parse before reading from index 4 onward.
 */
package caldavo.devcomponent.ga_android.application.gsdbmarks;

import java.io.Serializable;

import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

/**
 * すべてのマーククラスの基本クラス
 */
public abstract class GsdbMarkBase implements Serializable {

	private static final long serialVersionUID = 6543607010404376332L;

	/**
	 * Reused scratch builder. It is transient, so it is null after deserialization and getBuilder
	 * recreates it on demand.
	 */
	private transient StringBuilder builder = null;
	
	/**
	 * シンボルのスタイル
	 */
	public int symbolStyle = 0;

	/**
	 * ラベルのスタイル
	 */
	public int labelStyle = 0;

	/**
	 * ラベルのポジション
	 */
	public GeoAccessEnum.LabelPosition labelPosition = GeoAccessEnum.LabelPosition.CenterCenter;

	/**
	 * ラベル文字列
	 */
	public String labelString = null;

	/**
	 * マークの現在状態を文字列化して返します
	 * 
	 * @return 現在の状態
	 */
	public String toString() {
		// The output always ends with a comma so subclass fields can be appended directly; a null
		// labelString is written as the text "null".
		return getBuilder().append(labelString).append(",").append(labelStyle)
				.append(",").append(labelPosition.toString()).append(",")
				.append(symbolStyle).append(",").toString();
	} // toString()

	/**
	 * toStringで文字列化された文字列をパースしてメンバへセットします
	 * 
	 * @param str
	 *            toStringで作成された文字列
	 */
	public void parse(String str) {
		String[] csv = str.split(",");

		// Only indices 0 to 3 are read here and later fields are left to the subclass; a string
		// with fewer fields leaves the remaining members unchanged.
		for (int i = 0; i < csv.length; i++) {
			switch (i) {
			case 0:
				labelString = csv[i];
				break;
			case 1:
				labelStyle = Integer.parseInt(csv[i]);
				break;
			case 2:
				labelPosition = GeoAccessEnum.LabelPosition.convertTo(csv[i]);
				break;
			case 3:
				symbolStyle = Integer.parseInt(csv[i]);
				break;
			}
		} // for i

	} // parse(String)

	protected StringBuilder getBuilder() {
		if (builder == null)
			builder = new StringBuilder();
		// Clearing the builder invalidates any text a caller is still building, so each caller
		// converts its result with toString before the next call.
		builder.delete(0, builder.length());
		return builder;
	} // getBuilder()
	
} // GsdbMarkBase
