/*
 * Holds one class of a unique-value or class-break label rule: its key value or value range in
 * value1 and value2, plus the Labels format drawn for records that fall in it. The XML
 * constructors run the plain constructor first, so the values start empty and labels null before
 * deserialize fills them. serialize writes the class back as a Class element whose Value text
 * depends on the LabelType passed in.
 */
package caldavo.devcomponent.ga_android.label;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithSymbol;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class LabelClass extends GAObjectBaseWithSymbol {

	private static final long serialVersionUID = 2841681338272217395L;
	
	//属性値//
	public String value1;
	public String value2;
	
	//ラベル書式//
	public Labels labels; 
	
	/**
	 * コンストラクタ
	 * @param symbolType SymbolType値
	 */
	public LabelClass(GeoAccessEnum.SymbolType symbolType){
		super(symbolType);
		value1 = "";
		value2 = "";
		labels = null;
	}

	/**
	 * コンストラクタ(XML展開)
	 * @param label XML
	 * @param symbolType SymbolType値
	 */
	public LabelClass(String label, GeoAccessEnum.SymbolType symbolType) throws GAException{
		this(symbolType);
		deserialize(label);
	}
	
	/**
	 * コンストラクタ(XMLノードから展開)
	 * @param element XmlNode
	 * @param symbolType SymbolType値
	 */
	public LabelClass(XmlNode element, GeoAccessEnum.SymbolType symbolType)throws GAException{
		this(symbolType);
		deserialize(element);
	}
	
	/**
	 * For UniqueValue the Value text is value1 alone; for ClassBreaks it is value1 and value2
	 * joined by a comma, e.g. "0,100". Any other type leaves value null, and the method returns
	 * null with nothing appended.
	 */
	public String serialize(GeoAccessEnum.LabelType t) throws InterruptedException{
		StringBuilder sb;
	
		String value = null;
		
		if(t == GeoAccessEnum.LabelType.UniqueValue){
			value = this.value1;
		}else if(t == GeoAccessEnum.LabelType.ClassBreaks){
			value = this.value1 + "," + this.value2;
		}
		
		if(value != null){
			sb = getBuilder();
			sb.append("<Class>");
			sb.append("<Value>");
			sb.append(value);
			sb.append("</Value>");
			if(this.labels != null){
				sb.append(this.labels.serialize());
			}
			sb.append("</Class>");
			
			return sb.toString();
		}
		
		return null;
	}

	@Override // GAObjectBase
	public void deserialize(XmlNode doc) throws GAException {
		//全子ノードの走査-----
		XmlNode[] nodes = doc.getChildNodes();
		String tagName, value;
		
		for(XmlNode node: nodes){
			//子タグの取得
		 	tagName = node.getTagName().toUpperCase();

		 	if(tagName.equals("VALUE")){
		 		//Value
		 		value = node.innerText.trim();
		 		// The Value text is split on commas: "10,20" gives value1 "10" and value2 "20". A
		 		// third or later piece is ignored, and text with no comma sets only value1,
		 		// leaving value2 empty.
		 		String[] vals = value.split(",");
		 		
		 		for(int i=0; i<vals.length; i++){
			 		switch(i){
			 			case 0:
			 				value1 = vals[i];
			 				// GA_DEFAULT becomes the text of -Double.MAX_VALUE (lower bound) or
			 				// Double.MAX_VALUE (upper bound), so it still parses as a number.
			 				if(value1.equals("GA_DEFAULT")){
			 					value1 = Double.toString(-Double.MAX_VALUE);
			 				}
			 				break;
			 			case 1:
			 				value2 = vals[i];
			 				if(value2.equals("GA_DEFAULT")){
			 					value2 = Double.toString(Double.MAX_VALUE);
			 				}
			 		}
		 		}
		 	}else if(tagName.equals("LABELS")){
		 		//Label
		 		this.labels = new Labels(node, symbolType);
		 	}
		}
	}

}
