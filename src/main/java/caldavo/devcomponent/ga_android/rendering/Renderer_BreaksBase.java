/*
 * Serves as the base for thematic renderers that sort records into symbol classes by one field's
 * value and draw each record with the symbols of the first class it falls into. draw walks the
 * cursor from its current row to the end and reads the field as text or as a number depending on
 * type. It then compares the value against each class using the rule for symbolType: equality for
 * UniqueValue and a half-open range for ClassBreaks. serialize and deserialize carry the field,
 * its type code and the class list inside a SymbolClasses element.
 */
package caldavo.devcomponent.ga_android.rendering;

import android.database.Cursor;
import android.graphics.Canvas;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.symbol.SymbolClass;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.SymbolCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 主題図クラス
 */
public abstract class Renderer_BreaksBase extends RendererBase {

	private static final long serialVersionUID = -7325624449453333570L;

	/** 描画に使用するフィールドのデータ型 */
	public GeoAccessEnum.FieldType type = GeoAccessEnum.FieldType.String;
	/** クラス一覧 */
	protected ArrayList<SymbolClass> classes = new ArrayList<SymbolClass>();
	/** クラス一覧 */
	public ArrayList<SymbolClass> getClasses() { return this.classes; }
	/** 描画に使用するフィールド値 */
	private String field = null;
	/** 描画に使用するフィールド値 */
	public String getField() {
		return this.field;
	}
	/** 描画に使用するフィールド値 */
	public void setField(String field) throws GAException {
		if(field != null && 0 < field.length()) {
			this.field = field;
		} else {
			StackTraceElement element = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(
				element, new String[] { "field" }, 1400701);
		}
	}

	/**
	 * 主題図ベースクラス
	 * @param geometryType
	 */
	public Renderer_BreaksBase(GeoAccessEnum.GeometryType geometryType) {
		super(geometryType);
	}

	/**
	 * 主題図ベースクラス
	 * @param xmlString xml表現文字列
	 * @param geometryType
	 */
	public Renderer_BreaksBase(String xmlString, GeoAccessEnum.GeometryType geometryType) throws GAException {
		this(geometryType);
		deserialize(xmlString);
	}

	/**
	 * 主題図ベースクラス
	 * @param xmlNode xml実体
	 * @param geometryType
	 */
	public Renderer_BreaksBase(XmlNode xmlNode, GeoAccessEnum.GeometryType geometryType) throws GAException {
		this(geometryType);
		deserialize(xmlNode);
	}

	/**
	 * 描画処理を行う
	 */
	public void draw(Canvas canvas, BaseMap baseMap, Cursor cursor, String rendererField, ArrayList<SymbolCache> symbolCaches) throws InterruptedException {
		Cursor cs = cursor;
		super.draw(canvas, baseMap, cs, rendererField, symbolCaches);

		// The column index is looked up once and reused for every row.
		int index = cs.getColumnIndex(this.field);
		
		String gidVal = null;
		// A do-while handles the current row before moving, so the cursor must already sit on a
		// valid row when draw is called.
		do {
			// The value is reset for each row; a read failure or a NULL numeric column leaves it
			// empty, which matches no numeric or range class.
			gidVal = "";
			try {
				switch (this.type) {
				case String:
					gidVal = cs.getString(index);
					break;

				case Number:
					if(!cs.isNull(index)) {
						gidVal = Double.toString(cs.getDouble(index));
					}
					break;
				}
			} catch(Exception e) { }
			// 最初に一致したクラスのシンボルで描画する
			for(SymbolClass sc : this.classes) {
				boolean isMatch = false;
				switch (this.symbolType) {
				case UniqueValue:
					switch (this.type) {
					case String:
						if(sc.value1.equals(gidVal)) isMatch = true;
						break;

					case Number:
						// Numeric unique values are compared as doubles, so "5" and "5.0" match
						// each other.
						if(gidVal != null && 0 < gidVal.trim().length()) {
							if(Double.parseDouble(sc.value1) == Double.parseDouble(gidVal)) isMatch = true;
						}
						break;
					}
					break;

				case ClassBreaks:
					// An empty value skips the range comparison and matches nothing.
					if(gidVal == null || gidVal.trim().length() == 0) break;
					double compareSource = Double.parseDouble(sc.value1);
					double compareTarget = Double.parseDouble(sc.value2);
					double gidValue = Double.parseDouble(gidVal);

					// Ranges include the lower bound and exclude the upper: with value1 0 and
					// value2 10, 9.5 matches, but 10 falls through to a later class.
					if(compareSource <= gidValue && gidValue < compareTarget) isMatch = true;
					break;
				}
	
				// A class without symbols, which serialize allows, matches but draws nothing.
				if(isMatch) {
					if(sc.symbols != null)
						sc.symbols.draw(canvas, baseMap, cs, rendererField, symbolCaches);
					// Stopping at the first match means class order decides which symbol a record
					// gets when values or ranges overlap.
					break;
				}
			}
			// カーソルを次のレコードへ移動
		} while(cs.moveToNext());
	}

	/**
	 * オブジェクトデータをxml表現形式文字列に変換する
	 */
	public String serialize() {
		StringBuilder builder = getBuilder();
		// CrossRanking classes are written without type and field attributes; other modes write
		// the type code and an escaped field, which is empty when unset.
		if(this.symbolType == GeoAccessEnum.SymbolType.CrossRanking) {
			builder.append("<SymbolClasses>");
		} else {
			String fieldStr = this.field;
			if(fieldStr == null) fieldStr = "";
			builder.append("<SymbolClasses type=\"")
				.append(this.type.getIntValue())
				.append("\" field=\"")
				.append(XmlNode.escapeXml(fieldStr))
				.append("\">");
		}
		
		for(SymbolClass sc : this.classes) {
			builder.append(sc.serialize(this.symbolType));
		}
		builder.append("</SymbolClasses>");

		return builder.toString();
	}

	/**
	 * xmlNode情報からオブジェクトのフィールドへ設定する
	 */
	public void deserialize(XmlNode xmlNode) throws GAException {
		// attribute
		for(XmlAttribute attribute : xmlNode.getAttributes()) {
			String itemName = attribute.getKey().toUpperCase();
			if(itemName.equals("TYPE")) {
				// Type codes are integers mapped by FieldType.convertTo; non-integer text throws
				// NumberFormatException.
				this.type = GeoAccessEnum.FieldType.convertTo(Integer.parseInt(attribute.value)); 
			} else if(itemName.equals("FIELD")) {
				setField(attribute.value);
			}
		}
		// child node
		XmlNode[] classes = xmlNode.getElementsByTagName("CLASS"); 
		for(XmlNode child : classes) {
			// Each CLASS node adds a SymbolClass built for this renderer's geometry type. Existing
			// classes are kept, so the list grows on repeated calls.
			this.classes.add(new SymbolClass(child, this.geometryType));
		}
	}
}
