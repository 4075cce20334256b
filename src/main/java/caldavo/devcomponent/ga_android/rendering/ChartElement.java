/*
 * Holds one chart element: the data field it draws from, plus an optional symbol and label, and
 * converts them to and from an Element XML fragment. serialize writes the field attribute followed
 * by the symbol's and label's own XML. deserialize reads the field attribute and picks a concrete
 * symbol or label class from each child's TYPE attribute. The symbol type given to the constructor
 * is kept by the base class and passed on to any label built during deserialization.
 */
package caldavo.devcomponent.ga_android.rendering;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithSymbol;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.label.ClientLabel;
import caldavo.devcomponent.ga_android.label.LabelBase;
import caldavo.devcomponent.ga_android.label.ServerLabel;
import caldavo.devcomponent.ga_android.symbol.PolygonSymbol;
import caldavo.devcomponent.ga_android.symbol.ServerSymbol;
import caldavo.devcomponent.ga_android.symbol.SymbolBase;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * チャートの構成要素クラス
 */
public class ChartElement extends GAObjectBaseWithSymbol {

	private static final long serialVersionUID = 8765391281467732838L;

	/** 描画に使用するフィールド値 */
	private String field = null;
	/** 描画に使用するフィールド値 */
	public String getField() {
		return this.field;
	}
	/** 描画に使用するフィールド値 */
	public void setField(String field) throws GAException {
		if (field != null && 0 < field.length()) {
			this.field = field;
		} else {
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(
				element, new String[] { "field" }, 1400701);
		}
	}

	/** 描画シンボル */
	public SymbolBase symbol = null;
	/** ラベル表示設定 */
	public LabelBase label = null;

	/**
	 * チャートの構成要素クラス
	 */
	public ChartElement(GeoAccessEnum.SymbolType symbolType) {
		super(symbolType);
	}

	/**
	 * チャートの構成要素クラス
	 * @param xmlString xml表現文字列
	 */
	public ChartElement(String xmlString, GeoAccessEnum.SymbolType symbolType) throws GAException {
		// The symbol type is set before parsing because label construction in deserialize reads
		// it.
		this(symbolType);
		deserialize(xmlString);
	}

	/**
	 * チャートの構成要素クラス
	 * @param xmlNode xml実体
	 */
	public ChartElement(XmlNode xmlNode, GeoAccessEnum.SymbolType symbolType) throws GAException {
		this(symbolType);
		deserialize(xmlNode);
	}

	/**
	 * オブジェクトデータをxml表現形式文字列に変換する
	 */
	public String serialize() throws InterruptedException {
		String rtnString = "";

		// An unset field is written as an empty field attribute rather than omitted, and the value
		// is XML-escaped.
		String field = this.getField();
		if(field != null && 0 < field.length()) {
			rtnString = this.getField();
		}
		StringBuilder builder = getBuilder();
		builder.append("<Element field=\"")
			.append(XmlNode.escapeXml(rtnString))
			.append("\">");
		// Child fragments are appended only when present, so an element with neither symbol nor
		// label yields just the Element tag pair with its field attribute.
		if(this.symbol != null) builder.append(this.symbol.serialize());
		if(this.label != null) builder.append(this.label.serialize());
		builder.append("</Element>");
		
		return builder.toString();
	}

	/**
	 * xmlNode情報からオブジェクトのフィールドへ設定する
	 */
	public void deserialize(XmlNode xmlNode) throws GAException {
		// Attribute names are matched case-insensitively; an empty FIELD value makes setField
		// raise, which aborts deserialization.
		for(XmlAttribute att : xmlNode.getAttributes()) {
			if(att.getKey().toUpperCase().equals("FIELD")) {
				setField(att.value);
			}
		}
//		 childnode
		for(XmlNode child : xmlNode.getChildNodes()) {
			String name = child.getTagName().toUpperCase();
			if(name.equals("SYMBOL")) {
				for(XmlAttribute att : child.getAttributes()) {
					// Only a TYPE attribute decides the class: Server builds a ServerSymbol and
					// Client a PolygonSymbol. A SYMBOL child without TYPE leaves the current
					// symbol untouched, and a later SYMBOL child replaces an earlier one.
					if(att.getKey().toUpperCase().equals("TYPE")) {
						GeoAccessEnum.SideType sideType = GeoAccessEnum.SideType.convertTo(att.value);
						switch (sideType) {
						case Server:
							this.symbol = new ServerSymbol(child); 
							break;
							
						case Client:
							this.symbol = new PolygonSymbol(child); 
							break;
						}
					}
				}
			} else if(name.equals("LABEL")) {
				for(XmlAttribute att : child.getAttributes()) {
					if(att.getKey().toUpperCase().equals("TYPE")) {
						GeoAccessEnum.SideType sideType = GeoAccessEnum.SideType.convertTo(att.value);
						switch (sideType) {
						case Server:
							// Labels are built with the symbol type fixed at construction.
							this.label = new ServerLabel(child, this.symbolType); 
							break;
							
						case Client:
							this.label = new ClientLabel(child, this.symbolType);
							break;
						}
					}
				}
			}
		}
	}
}
