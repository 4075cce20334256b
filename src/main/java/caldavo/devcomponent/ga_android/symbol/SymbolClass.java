/*
 * Holds one class entry of a drawing definition: a value or value range, an optional alias, an id
 * used for cross ranking, and the Symbols used to draw features that fall in it. serialize writes
 * different parts depending on the symbol type passed in. deserialize reads every part it finds
 * and builds the nested Symbols with this object's own geometry type. Bounds marked GA_DEFAULT on
 * input are replaced with the text of the largest or smallest double.
 */
package caldavo.devcomponent.ga_android.symbol;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithGeometry;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * シンボルクラスです。
 * ドローイングデータの大項目に当たる部分のデータクラスです。
 * シンボルの種類によって出力するデータが変わります。
 * 
 */
public class SymbolClass extends GAObjectBaseWithGeometry {
	
	/**
	 * クラスのバージョンＩＤです。
	 */
	private final static long serialVersionUID = -2594357357826003572L;

	/**
	 * クロス集計に対応したID
	 */
	public int identifier = 0;

	/**
	 * クラスに対するエイリアスです。
	 */
	public String alias = null;
	
	/**
	 * 属性フィールドに対する値(ユニークバリュー)、または最小値(クラスブレイクス)です。
	 */
	public String value1 = "";
	
	/**
	 * クラスブレイクスに指定された状態での最大値が代入されます。
	 */
	public String value2 = "";
	
	/**
	 * シンボルパラメータです。
	 */
	public Symbols symbols = null;
	
	/**
	 * クラスのインスタンスを初期化します。
	 * 
	 * @param type ジオメトリタイプ
	 */
	public SymbolClass(GeoAccessEnum.GeometryType type) {
		super(type);
	}
	
	/**
	 * ＸＭＬフォーマットのクラスデータを生成します。
	 * @param xml ＸＭＬフォーマットのクラスデータ
	 * @param type ジオメトリタイプ
	 * @throws GAException ジオメトリデータの解析時にエラーが発生した場合に例外がスローされます。
	 */
	public SymbolClass(String xml, GeoAccessEnum.GeometryType type) throws GAException {
		this(type);
		this.deserialize(xml);
	}
	/**
	 * ＸＭＬフォーマットのクラスデータを生成します。
	 * @param xml ＸＭＬフォーマットのクラスデータ
	 * @param type ジオメトリタイプ
	 * @throws GAException ジオメトリデータの解析時にエラーが発生した場合に例外がスローされます。
	 */
	public SymbolClass(XmlNode xml, GeoAccessEnum.GeometryType type) throws GAException {
		this(type);
		this.deserialize(xml);
	}
	
	/**
	 * クラスデータをＸＭＬ化します。
	 * 
	 * 下記のタイプの場合のみ値が出力されます。
	 * 
	 * ユニークバリュー
	 * value1のみ出力します。
	 * 
	 * クラスブレイクス
	 * value1とvalue2を出力します。
	 * 
	 * ＸＭＬ化された文字列を返します。
	 * 
	 * @param type シンボルタイプ
	 */
	public String serialize(GeoAccessEnum.SymbolType type) {
		StringBuilder xml = this.getBuilder();
		// The id attribute is written only for CrossRanking, and every other type gets a bare
		// Class tag even when identifier is nonzero.
		if (type == GeoAccessEnum.SymbolType.CrossRanking) {
			xml.append("<Class id=\"").append(this.identifier).append("\">");
		}
		else {
			xml.append("<Class>");
		}

		// Only UniqueValue and ClassBreaks emit a Value element, and for ClassBreaks the two
		// bounds share it, so value1 "0" and value2 "100" become <Value>0,100</Value>, which is
		// the same comma form that deserialize splits.
		if (type == GeoAccessEnum.SymbolType.UniqueValue || type == GeoAccessEnum.SymbolType.ClassBreaks) {
			xml.append("<Value>").append(this.value1);
			if (type == GeoAccessEnum.SymbolType.ClassBreaks) {
				xml.append(",").append(this.value2);
			}
			xml.append("</Value>");
		}
		
		// An empty alias is treated like null, and the element is left out.
		if (this.alias != null && this.alias.length() > 0) {
			xml.append("<Alias>").append(this.alias).append("</Alias>");
		}
		if (this.symbols != null) {
			xml.append(this.symbols.serialize());
		}
		xml.append("</Class>");
		
		return xml.toString();
	}
	
	/**
	 * ＸＭＬデータを解析してクラスデータを生成します。
	 * @param xml ＸＭＬ化されたクラスデータ
	 * @throws GAException ＸＭＬの解析時にエラーが発生した場合に例外がスローされます。
	 */
	@Override
	public void deserialize(XmlNode xml) throws GAException {
		for (XmlAttribute a : xml.getAttributes()) {
			if (a.getKey().toUpperCase().equals("ID")) {
				this.identifier = Integer.parseInt(a.value);
			}
		}
		for (XmlNode x : xml.getChildNodes()) {
			String key = x.getTagName().toUpperCase();
			if (key.equals("VALUE")) {
				// The text is trimmed and then split on commas, so a value that itself contains a
				// comma ends up spread over both fields. Pieces past the second are ignored, and a
				// single piece leaves value2 unchanged.
				String[] values = x.innerText.trim().split(",");
				for (int i = 0; i < values.length; i++) {
					switch (i) {
						case 0:
							this.value1 = values[i];
							if (this.value1.equals("GA_DEFAULT")) {
								// An open lower bound becomes the text of -Double.MAX_VALUE.
								this.value1 = Double.toString(-Double.MAX_VALUE);
							}
							break;
						case 1:
							this.value2 = values[i];
							if (this.value2.equals("GA_DEFAULT")) {
								// An open upper bound becomes the text of Double.MAX_VALUE, and
								// serialize later writes this number, not the GA_DEFAULT marker.
								this.value2 = Double.toString(Double.MAX_VALUE);
							}
							break;
					}
				}
			}
			else if (key.equals("ALIAS")) {
				this.alias = x.innerText;
			}
			else if (key.equals("SYMBOLS")) {
				// The nested Symbols is built with this class's geometry type, which decides which
				// client symbol types it creates.
				this.symbols = new Symbols(x, this.geometryType);
			}
		}
	}

}
