/*
 * Describes a font-based symbol by its font type, font name and character code. serialize writes a
 * TrueTypeFont element that carries the font type as an attribute, with Name and Code children
 * only when they are set. deserialize reads the same shape back and matches names regardless of
 * case.
 */
package caldavo.devcomponent.ga_android.symbol;

import caldavo.devcomponent.ga_android.application.GAObjectBase;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * フォントシンボルのベースクラスとなるものです。
 * 
 */
public class TrueTypeFont extends GAObjectBase {
	
	/**
	 * クラスのバージョンＩＤです。
	 */
	private final static long serialVersionUID = 8189099233802150489L;
	
	/**
	 * フォントの種類を保持します。
	 */
	public GeoAccessEnum.FontType fontType = GeoAccessEnum.FontType.System;
	
	/**
	 * フォントの名前と文字コードを持ちます。
	 */
	public String name = null;
	/**
	 * Both name and code stay null until they are set or read from XML, and a null field leaves
	 * its element out of serialize.
	 */
	public String code = null;
	
	
	/**
	 * ＸＭＬフォーマットの文字列からＴｒｕｅｔｙｐｅフォントシンボルデータを生成します。
	 * @param xmlString ＸＭＬフォーマットのシンボルデータ
	 * @throws GAException ＸＭＬの解析時にエラーが発生した場合に例外がスローされます。
	 */
	public TrueTypeFont(String xmlString) throws GAException {
		this();
		this.deserialize(xmlString);
	}
	/**
	 * ＸＭＬフォーマットのデータからＴｒｕｅｔｙｐｅフォントシンボルデータを生成します。
	 * @param xml ＸＭＬフォーマットのシンボルデータ
	 */
	public TrueTypeFont(XmlNode xml) {
		this();
		// Unlike the string constructor, this one declares no GAException, because the XmlNode
		// deserialize of this class declares none.
		this.deserialize(xml);
	}
	/**
	 * TrueTypeFont クラスの新しいインスタンスを初期化します。
	 */
	public TrueTypeFont() {}
	
	/**
	 * シンボルデータのＸＭＬ文字列を生成します。
	 */
	@Override
	public String serialize() {
		StringBuilder xml = this.getBuilder()
		.append("<TrueTypeFont fonttype=\"").append(this.fontType.toString()).append("\">");
		
		// フォント名とコードを設定します。
		if (this.name != null) {
			xml.append("<Name>").append(this.name).append("</Name>");
		}
		if (this.code != null) {
			xml.append("<Code>").append(this.code).append("</Code>");
		}
		xml.append("</TrueTypeFont>");
		
		return xml.toString();
	}
	/**
	 * ＸＭＬデータのシンボルデータを解析します。
	 * @param xml ＸＭＬデータのシンボルデータ
	 */
	@Override
	public void deserialize(XmlNode xml) {
		for (XmlAttribute a : xml.getAttributes()) {
			if (a.getKey().toUpperCase().equals("FONTTYPE")) {
				// Only the fonttype attribute is read, other attributes are ignored, and a missing
				// fonttype keeps the default System type.
				this.fontType = GeoAccessEnum.FontType.convertTo(a.value);
			}
		}
		for (XmlNode x : xml.getChildNodes()) {
			String name = x.getTagName().toUpperCase();
			if (name.equals("NAME")) {
				this.name = x.innerText;
			}
			else if (name.equals("CODE")) {
				// Repeated Name or Code elements overwrite each other, so the last one in the XML
				// wins.
				this.code = x.innerText;
			}
		}
	}
}
