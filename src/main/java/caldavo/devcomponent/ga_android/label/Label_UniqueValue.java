/*
 * Unique-value label rule: a record gets the label format of the first class whose value1 equals
 * its key value, compared as text or as a number depending on type.
 */
package caldavo.devcomponent.ga_android.label;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class Label_UniqueValue extends Label_BreaksBase{

	private static final long serialVersionUID = 8949838697215147034L;

	public Label_UniqueValue(GeoAccessEnum.SymbolType symbolType) {
		super(symbolType);
		// Set before deserialize runs in the XML constructors; it also makes each class serialize
		// only value1.
		labelType = GeoAccessEnum.LabelType.UniqueValue;
	}

	/**
	 * コンストラクタ(XML展開)
	 * @param label XML
	 * @param symbolType SymbolType値
	 */
	public Label_UniqueValue(String label, GeoAccessEnum.SymbolType symbolType) throws GAException{
		this(symbolType);
		deserialize(label);
	}
	
	/**
	 * コンストラクタ(XMLノードから展開)
	 * @param element XmlNode
	 * @param symbolType SymbolType値
	 */
	public Label_UniqueValue(XmlNode element, GeoAccessEnum.SymbolType symbolType)throws GAException{
		this(symbolType);
		deserialize(element);
	}
	
}
