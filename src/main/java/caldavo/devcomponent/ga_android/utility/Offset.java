/*
 * Holds an integer x/y offset with the Unit its numbers are in and a fixed flag, and converts it
 * to and from XML. serialize writes, for example, <Offset unit="pt" fixed="false">3, 4</Offset>.
 * deserialize reads the two attributes back and parses "x, y" from node text.
 */
package caldavo.devcomponent.ga_android.utility;

import caldavo.devcomponent.ga_android.application.GAObjectBase;
import caldavo.devcomponent.ga_android.exception.GAException;

/**
 * 位置の指定クラス<br/>
 * unitは、x, yそれぞれに対しての数値設定の単位を表しています。
 *
 */
public class Offset extends GAObjectBase {

	/**
	 * デフォルトコンストラクタ。
	 *
	 */
	public Offset(){}

	/**
	 * コンストラクタ　(XmlNodeからの変換) 
	 * 
	 * @param xyNode 適切なXmlNodeオブジェクト
	 */
	public Offset(XmlNode xyNode){
		deserialize(xyNode);
	}

	/**
	 * コンストラクタ(string 形式からの生成).
	 * 
	 * @param xyStr XMLで表現されているstring
	 */
	public Offset(String xyStr){
		try {
			deserialize(xyStr);
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

	/**
	 * コンストラクタ(int値から生成).
	 * 
	 * @param xParam X座標
	 * @param yParam Y座標
	 * @param unitParam X座標、Y座標のパラメータ設定の単位
	 * @param flag 描画時に指定したUnitで描画するか
	 */
	public Offset(int xParam, int yParam, GeoAccessEnum.Unit unitParam, boolean flag){
		x = xParam;
		y = yParam;
		unit = unitParam;
		fixed = flag;
	}

	@Override
	public String serialize(){

		StringBuilder xmlData = getBuilder();

		xmlData.append("<Offset");
		xmlData.append(" unit=\"").append(unit.toString()).append("\"");
		xmlData.append(" fixed=\"").append(fixed).append("\"");
		xmlData.append(">");
		xmlData.append(x).append(", ").append(y);
		xmlData.append("</Offset>");

		return xmlData.toString();
	}

	@Override
	public void deserialize(XmlNode xyNode){
		//attribute
		XmlAttribute[] attr = xyNode.getAttributes();
		for(int i = 0; i < attr.length; i++){	
			String key = attr[i].getKey().toUpperCase();

			// Attribute names match in any case. An unknown unit gives Point, and any fixed value
			// other than "true", ignoring case, gives false.
			if(key.equals("UNIT")){
				unit = GeoAccessEnum.Unit.convertTo(attr[i].value);
			} else if(key.equals("FIXED")){
				fixed = Boolean.parseBoolean(attr[i].value);
			}
		}

		//internal param
		XmlNode[] children = xyNode.getChildNodes();
		// A node without children is read from its own text, so the serialized form above parses
		// directly; with several children, the last one's numbers win.
		if(children.length == 0){
			children = new XmlNode[]{ xyNode };
		}
		for(XmlNode child : children){
			String[] params = child.innerText.trim().split(",");

			// Only the first two comma parts are used: "3, 4, 5" gives x=3, y=4, and "7" sets only
			// x. Each part must be an integer, or parseInt throws NumberFormatException.
			for(int i = 0; i < params.length; i++){
				switch(i){
				case 0:	//x
					x = Integer.parseInt(params[i].trim());
					break;
				case 1: //y
					y = Integer.parseInt(params[i].trim());
					break;
				}
			}
		}
	}

	/** X座標 (Int32型 整数). */
	public int x = 0;
	/** Y座標 (Int32型 整数). */
	public int y = 0;
	/** X座標、Y座標のパラメータ設定の単位. */
	public GeoAccessEnum.Unit unit = GeoAccessEnum.Unit.Point;
	/** 描画時に指定したUnitで描画するかの指定. */
	public boolean fixed = false;

	private static final long serialVersionUID = 5210257921020821690L;
}
