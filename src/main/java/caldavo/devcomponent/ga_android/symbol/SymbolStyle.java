/*
 * Holds the common drawing parameters of a symbol element: a style code, a size with its unit, a
 * color and a transparency from 0 to 100. The transparency field and the color are kept in step,
 * because setting either one writes the field's value into the color. As a result, a color read
 * from XML does not keep its own transparency. serialize writes the four values as sibling
 * elements with no wrapper, and deserialize reads them back in whatever order they appear.
 */
package caldavo.devcomponent.ga_android.symbol;

import caldavo.devcomponent.ga_android.application.GAObjectBase;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * シンボルのベースとなる要素のクラスです。
 * スタイル、サイズ、色、透明度を保持します。
 */
public class SymbolStyle extends GAObjectBase {
	/**
	 * クラスのバージョンＩＤです。
	 */
	private final static long serialVersionUID = -3848976866564000347L;
	
	/**
	 * スタイルを設定・取得します。
	 */
	public int style = 0;
	
	/**
	 * サイズを設定・取得します。
	 * 単位はunitに設定したものが適用されます。
	 */
	public double size = 10.5;
	
	/**
	 * 透明度です。
	 * 設定する場合は0以上100以下の値で設定して下さい。
	 */
	private int transparency = 0;
	public int getTransparency() { return this.transparency; }
	/**
	 * Accepts 0 through 100 inclusive, and a valid value is also pushed into the color, creating
	 * one first if none is held. An out-of-range value leaves both unchanged and goes to the
	 * exception manager.
	 */
	public void setTransparency(int value) throws GAException {
		if (0 <= value && value <= 100) {
			this.transparency = value;
			if (this.color == null) {
				this.color = new GAColor();
			}
			this.color.setTransparency(this.transparency);
		}
		else {
			StackTraceElement[] s = new Throwable().getStackTrace();
			GAExceptionManager.getInstance().throwGAException(s[0], new String[]{"transparency"}, 1400700);
		}
	}
	
	/**
	 * 単位が入っています。
	 */
	public GeoAccessEnum.Unit unit = GeoAccessEnum.Unit.Point;
	
	
	/**
	 * シンボルの色が設定・取得できます。
	 */
	private GAColor color = null;
	/**
	 * Returns the held instance itself, so any change made to it affects this style.
	 */
	public GAColor getColor() { return this.color; }
	/**
	 * value must be non-null. Its components are copied into a new GAColor, and then the style's
	 * own transparency is reapplied over the copied one, so a color with transparency 50 set on a
	 * style holding 20 ends up at 20.
	 */
	public void setColor(GAColor value) {
		try {
			this.color = new GAColor(value.getTransparency(), value.getRed(), value.getGreen(), value.getBlue());
			// The field is only ever assigned a value from 0 to 100, so the range check passes,
			// and the call only copies the field into the new color.
			this.setTransparency(this.transparency);
		} catch (GAException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * ＸＭＬ文字列からシンボルスタイルをデータを生成します。
	 * @param xml ＸＭＬ文字列
	 * @throws GAException ＸＭＬ文字列の解析時にエラーが発生した場合に例外がスローされます。
	 */
	public SymbolStyle(String xml) throws GAException {
		this();
		this.deserialize(xml);
	}
	/**
	 * ＸＭＬデータからシンボルスタイルをデータを生成します。
	 * @param xml ＸＭＬデータ
	 * @throws GAException ＸＭＬデータの解析時にエラーが発生した場合に例外がスローされます。
	 */
	public SymbolStyle(XmlNode xml) throws GAException {
		this();
		this.deserialize(xml);
	}
	/**
	 * SymbolStyle クラスの新しいインスタンスを初期化します。
	 */
	public SymbolStyle() {
		try {
			// The color exists from construction on, so serialize can call toString on it, and
			// later assignments in this class always replace it with a new GAColor.
			this.color = new GAColor(0,0,0,0);
		} catch (GAException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * インスタンスのデータからＸＭＬ文字列を生成します。
	 * @return ＸＭＬフォーマットの文字列
	 */
	@Override
	public String serialize() {
		return this.getBuilder()
		.append("<Style>").append(this.style).append("</Style>")
		.append("<Size unit=\"").append(this.unit.toString()).append("\">")
			.append(this.size).append("</Size>")
		.append("<Color>").append(this.color.toString()).append("</Color>")
		.append("<Transparency>").append(this.transparency).append("</Transparency>")
		.toString();
	}
	
	/**
	 * ＸＭＬデータを解析します。
	 * 
	 * @param xml
	 *            ＸＭＬデータ
	 * @throws GAException
	 *             ＸＭＬデータの解析時にエラーが発生したときに例外がスローされます。
	 */
	@Override
	public void deserialize(XmlNode xml) throws GAException {
		for (XmlNode x : xml.getChildNodes()) {
			String name = x.getTagName().toUpperCase();
			if (name.equals("STYLE")) {
				this.style = Integer.parseInt(x.innerText);
			}
			else if (name.equals("SIZE")) {
				// The unit attribute is applied before the text is parsed, and a Size element
				// without it keeps the current unit.
				for (XmlAttribute a : x.getAttributes()) {
					if (a.getKey().toUpperCase().equals("UNIT")) {
						this.unit = GeoAccessEnum.Unit.convertTo(a.value);
					}
				}
				this.size = Double.parseDouble(x.innerText);
			}
			else if (name.equals("COLOR")) {
				this.setColor(new GAColor(x.innerText));
			}
			else if (name.equals("TRANSPARENCY")) {
				// The value goes through the setter, so an out-of-range value is rejected, and a
				// valid one also updates the color whether Color came before or after it.
				this.setTransparency(Integer.parseInt(x.innerText));
			}
		}
	}
	

}
