/*
 * Holds bar chart renderer settings on top of the shared chart settings of Renderer_ChartBase: bar
 * width, the minimum and maximum values and sizes that bound bar height, and an anchor position.
 * Each constructor fixes symbolType to BarChart before any parsing. serialize writes a BarChart
 * element and then appends the base class's XML after it. deserialize reads the BarChart element
 * first and then hands the same node to the base class.
 */
package caldavo.devcomponent.ga_android.rendering;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 棒グラフ描画指定クラス
 */
public class Renderer_BarChart extends Renderer_ChartBase {

	private static final long serialVersionUID = 5522140541564521658L;

	/** 棒グラフの幅 */
	private int barWidth = 0;
	/** 棒グラフの幅 */
	public int getBarWidth() { return barWidth; }
	/** 棒グラフの幅 */
	public void setBarWidth(int barWidth) throws GAException {
		// Only values of 1 or more are accepted; anything else is reported through the exception
		// manager under the barWidth name.
		if((1 <= barWidth && barWidth <= Integer.MAX_VALUE)) {
			this.barWidth = barWidth;
		} else {
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(
				element, new String[] { "barWidth" }, 1400701);
		}
	}

	/**
	 * 棒グラフ描画指定クラス
	 * @param geometryType
	 */
	public Renderer_BarChart(GeoAccessEnum.GeometryType geometryType) {
		super(geometryType);
		this.symbolType = GeoAccessEnum.SymbolType.BarChart;
	}

	/**
	 * 棒グラフ描画指定クラス
	 * @param xmlString xml表現文字列
	 * @param geometryType
	 */
	public Renderer_BarChart(String xmlString, GeoAccessEnum.GeometryType geometryType) throws GAException {
		this(geometryType);
		this.deserialize(xmlString);
	}

	/**
	 * 棒グラフ描画指定クラス
	 * @param xmlNode xml実体
	 * @param geometryType
	 */
	public Renderer_BarChart(XmlNode xmlNode, GeoAccessEnum.GeometryType geometryType) throws GAException {
		this(geometryType);
		this.deserialize(xmlNode);
	}

	/**
	 * オブジェクトデータをxml表現形式文字列に変換する
	 */
	public String serialize() throws InterruptedException {
		// The base output is computed first but placed after the BarChart element, so BarChart
		// always precedes the shared settings in the result.
		String rtnString = super.serialize();

		StringBuilder builder = getBuilder();
		builder.append("<BarChart>")
			.append("<BarWidth>")
			.append(this.barWidth)
			.append("</BarWidth>")
			.append("<BarHeight>")
				.append("<Min>")
					.append("<Value>")
					.append(this.chartMinValue)
					.append("</Value>")

					.append("<Size>")
					.append(this.chartMinSize)
					.append("</Size>")
				.append("</Min>")
				.append("<Max>")
					.append("<Value>")
					.append(this.chartMaxValue)
					.append("</Value>")

					.append("<Size>")
					.append(this.chartMaxSize)
					.append("</Size>")
				.append("</Max>")
			.append("</BarHeight>");
		// CenterCenter is not written; any other position is stored by its enum name, which
		// deserialize reads back through convertTo.
		if(this.position != GeoAccessEnum.ChartPosition.CenterCenter) {
			builder.append("<Position>").append(this.position.toString()).append("</Position>");
		}
		builder.append("</BarChart>").append(rtnString);

		return builder.toString();
	}

	/**
	 * xmlNode情報からオブジェクトのフィールドへ設定する
	 * @param xmlNode
	 */
	public void deserialize(XmlNode xmlNode) throws GAException {
		
		// child node
		for(XmlNode nodeLevel1 : xmlNode.getChildNodes()) {
			String nameLevel1 = nodeLevel1.getTagName().toUpperCase();
			if(nameLevel1.equals("BARCHART")) {
				// child node
				for(XmlNode nodeLevel2 : nodeLevel1.getChildNodes()) {
					int value = 0;
					String nameLevel2 = nodeLevel2.getTagName().toUpperCase();
					if(nameLevel2.equals("BARWIDTH")) {
						// BarWidth text is parsed straight into the field, so non-integer text
						// throws NumberFormatException.
						value = Integer.parseInt(nodeLevel2.innerText);
						this.barWidth = value;
					} else if(nameLevel2.equals("BARHEIGHT")) {
						// child node
						for(XmlNode nodeLevel3 : nodeLevel2.getChildNodes()) {
							// child node
							for(XmlNode nodeLevel4 : nodeLevel3.getChildNodes()) {
								String nameLevel3 = nodeLevel3.getTagName().toUpperCase();
								String nameLevel4 = nodeLevel4.getTagName().toUpperCase();
								// Every grandchild under BarHeight is parsed as an integer before
								// its tag is checked. For example,
								// <Min><Value>0</Value><Size>4</Size></Min> sets chartMinValue to
								// 0 and chartMinSize to 4. Tags other than MIN/MAX and VALUE/SIZE
								// are parsed but ignored.
								value = Integer.parseInt(nodeLevel4.innerText);
								
								if(nameLevel4.equals("VALUE")) {
									if(nameLevel3.equals("MIN")) {
										this.chartMinValue = value;
									} else if(nameLevel3.equals("MAX")) {
										this.chartMaxValue = value;
									}
								} else if(nameLevel4.equals("SIZE")) {
									if(nameLevel3.equals("MIN")) {
										this.chartMinSize = value;
									} else if(nameLevel3.equals("MAX")) {
										this.chartMaxSize = value;
									}
								}
							}
						}
					} else if(nameLevel2.equals("POSITION")) {
						this.position = GeoAccessEnum.ChartPosition.convertTo(nodeLevel2.innerText);
					}
				}
			}
		}
		// The base class reads its own children from the same node after the bar-specific ones.
		super.deserialize(xmlNode);
	}
}
