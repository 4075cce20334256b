/*
 * Shared logic for label rules that pick a label format per record by the value of one key column.
 * deserialize reads the type and field attributes and one LabelClass per Class element, and
 * serialize writes them back as a LabelClasses element. draw reads each cursor record's key column
 * and hands the record to the first class that matches. The subclass's labelType decides whether
 * matching is by equal value or by range.
 */
package caldavo.devcomponent.ga_android.label;

import android.database.Cursor;
import android.graphics.Canvas;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.LabelCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public abstract class Label_BreaksBase extends LabelRendererBase{
	private static final long serialVersionUID = 8629791338944809200L;

	/**
	 * Selects how draw reads the key column and how UniqueValue classes compare: as text, or as
	 * numbers parsed from both sides.
	 */
	public GeoAccessEnum.FieldType type = GeoAccessEnum.FieldType.String;	//ラベル表示のkey項目のデータ型(String or Number)
	
	private String field = null;								//ラベルのKey項目
	
	protected ArrayList<LabelClass> classes = new ArrayList<LabelClass>();
	
	public Label_BreaksBase(GeoAccessEnum.SymbolType symbolType) {
		super(symbolType);
	}

	/**
	 * フィールド取得
	 * @return ラベルのKey項目
	 */
	public String getField() {
		return field;
	}

	/**
	 * フィールド設定
	 * @param field ラベルのKey項目
	 */
	public void setField(String field) throws GAException {
		if(field == null || field.length() <= 0)
	    {
			// Frame 0 of a fresh Throwable is this method, passed to the exception manager as the
			// place where the null or empty field was rejected; field keeps its old value.
			StackTraceElement elem = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(elem, null, 1400701);
	    }
		else
		{
			this.field = field;
		}
	}

	/**
	 * 属性値取得
	 * @return ArrayList<LabelClass>型
	 */
	public ArrayList<LabelClass> getClasses() {
		// Returns the live list, not a copy, so adding to it changes what draw and serialize use.
		return classes;
	}

	/**
	 * コンストラクタ(XML展開)
	 * @param label XML
	 * @param symbolType SymbolType値
	 */
	public Label_BreaksBase(String label, GeoAccessEnum.SymbolType symbolType) throws GAException{
		this(symbolType);
		deserialize(label);
	}
	
	/**
	 * コンストラクタ(XMLノードから展開)
	 * @param element XmlNode
	 * @param symbolType SymbolType値
	 */
	public Label_BreaksBase(XmlNode element, GeoAccessEnum.SymbolType symbolType)throws GAException{
		this(symbolType);
		deserialize(element);
	}
	
	/**
	 * The loop is a do-while, so the cursor must already sit on the first record to draw; every
	 * record from there on is processed, and the cursor ends past the last one.
	 */
	public void draw(Canvas canvas, BaseMap map, GeoAccessEnum.GeometryType gt, Cursor cursor, String tableName, ArrayList<LabelCache> labelcache)throws InterruptedException
	{
		super.draw(canvas,  map,  gt, cursor, tableName, labelcache);
		
		int idx = cursor.getColumnIndex(this.field);
		String val;
		double v, v1, v2;
		
		//Labelの推定・描画//
		do{
			//レコード走査-1
			
			val = "";
			//値取得//
			try {
				switch(this.type){
				case String:
					//文字列型
					val = cursor.getString(idx);
					break;
				case Number:
					//数値型
					if(!cursor.isNull(idx)){
						// A NULL column leaves val empty, which matches no numeric class;
						// otherwise the number becomes text such as "5.0".
						val = Double.toString(cursor.getDouble(idx));
					}
					break;
				}
			}catch(Exception ex){}

			for(LabelClass cls: classes)	{
				//属性値毎走査-2
				
				boolean match = false;
				
				//推定//
				switch(labelType){
				case UniqueValue:
					switch(this.type){
					case String:
						if(cls.value1.equals(val)){
							match = true;
						}
						break;
					case Number:
						if(val == null || val.trim().length() <= 0){
							break;
						}
						// Comparing parsed doubles lets a class value "5" match a record value
						// read as "5.0".
						v1 = Double.parseDouble(cls.value1);
						v = Double.parseDouble(val);
						if(v1 == v){
							match = true;
						}
					}
					break;
				case ClassBreaks:
					//値なしのレコードはどのクラスにも該当しない
					if(val == null || val.trim().length() <= 0){
						break;
					}
					v1 = Double.parseDouble(cls.value1);
					v2 = Double.parseDouble(cls.value2);
					v = Double.parseDouble(val);
					// The range is half-open: for a class "0,100", a value of 0 matches and 100
					// does not, so adjacent classes "0,100" and "100,200" never overlap.
					if(v1 <= v && v < v2){
						match = true;
					}
					break;
				}
				
				// Classes are tried in list order, and only the first match is drawn. A class
				// without a label format matches but draws nothing.
				if(match){
					//描画//
					if(cls.labels != null)
						cls.labels.draw(canvas,  map,  gt, cursor, tableName, labelcache);
					//以降処理ブレーク//
					break;
				}
			}
			//以降処理を続行//
		}while(cursor.moveToNext());
	}

	@Override
	public String serialize()throws InterruptedException {
		
		String fld;

		//Field//
		if(this.field == null || this.field.length() <= 0){
			fld = "";
		}else{
			fld = this.field;
		}
		
		StringBuilder sb = getBuilder();
		
		sb.append("<LabelClasses type=\"");
		sb.append(type.getIntValue());
		sb.append("\" field=\"");
		sb.append(XmlNode.escapeXml(fld));
		sb.append("\">");
		
		for(LabelClass cls : this.classes){
			sb.append(cls.serialize(this.labelType));
		}
		
		sb.append("</LabelClasses>");
		
		return sb.toString();
	}

	@Override // GAObjectBase
	public void deserialize(XmlNode doc) throws GAException {
		//Type//
		XmlAttribute[] attrs = doc.getAttributes();
		String attrKey;
		
		for(XmlAttribute attr : attrs){
			attrKey = attr.getKey().toUpperCase();
			if(attrKey.equals("TYPE")){
				// Attribute names are compared in upper case, so type and TYPE are both read; the
				// type value is an integer converted to a FieldType.
				type = GeoAccessEnum.FieldType.convertTo(Integer.parseInt(attr.value));
			}else if(attrKey.equals("FIELD")){
				field = attr.value;
			}
		}
		
		//Class//
		XmlNode[] classElements = doc.getElementsByTagName("CLASS");
		// Classes are appended, so deserializing into an object that already has classes keeps the
		// old ones first.
		for(XmlNode classElement : classElements){
			this.classes.add(new LabelClass(classElement, symbolType));
		}
	}
}
