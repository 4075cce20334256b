/*
 * Class-break label rule: each class covers a numeric range from value1 up to but not including
 * value2, while drawing and serialization come from Label_BreaksBase.
 */
package caldavo.devcomponent.ga_android.label;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class Label_ClassBreaks extends Label_BreaksBase{
	private static final long serialVersionUID = 2331956209697838488L;

	public Label_ClassBreaks(GeoAccessEnum.SymbolType symbolType) {
		super(symbolType);
		// Set before deserialize runs in the XML constructors, since matching and serialization
		// both read labelType.
		labelType = GeoAccessEnum.LabelType.ClassBreaks;
	}

	/**
	 * コンストラクタ(XML展開)
	 * @param label XML
	 * @param symbolType SymbolType値
	 */
	public Label_ClassBreaks(String label, GeoAccessEnum.SymbolType symbolType) throws GAException{
		this(symbolType);
		super.deserialize(label);
	}
	
	/**
	 * コンストラクタ(XMLノードから展開)
	 * @param element XmlNode
	 * @param symbolType SymbolType値
	 */
	public Label_ClassBreaks(XmlNode element, GeoAccessEnum.SymbolType symbolType)throws GAException{
		this(symbolType);
		super.deserialize(element);
	}
}
