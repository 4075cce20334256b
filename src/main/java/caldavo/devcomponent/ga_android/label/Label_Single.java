/*
 * Label rule that draws every record with one shared Labels format, with no key column or matching
 * step.
 */
package caldavo.devcomponent.ga_android.label;

import android.database.Cursor;
import android.graphics.Canvas;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.LabelCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class Label_Single extends LabelRendererBase{

	private static final long serialVersionUID = 6807629315011045260L;
	
	public Labels labels; 
	
	/**
	 * コンストラクタ
	 * @param symbolType SymbolType値
	 */
	public Label_Single(GeoAccessEnum.SymbolType symbolType){
		super(symbolType);
		labelType = GeoAccessEnum.LabelType.Single;
		labels = null;
	}

	/**
	 * コンストラクタ(XML展開)
	 * @param label XML
	 * @param symbolType SymbolType値
	 */
	public Label_Single(String label, GeoAccessEnum.SymbolType symbolType) throws GAException{
		this(symbolType);
		deserialize(label);
	}
	
	/**
	 * コンストラクタ(XMLノードから展開)
	 * @param element XmlNode
	 * @param symbolType SymbolType値
	 */
	public Label_Single(XmlNode element, GeoAccessEnum.SymbolType symbolType)throws GAException{
		this(symbolType);
		deserialize(element);
	}
	
	/**
	 * Returns the format's XML alone, with no wrapper element, or null when no format has been
	 * set.
	 */
	public String serialize() throws InterruptedException{
		if(labels != null) {
			return labels.serialize();
		}
		return null;
	}
	
	/**
	 * The whole node is handed to Labels, replacing any earlier format.
	 */
	public void deserialize(XmlNode doc) throws GAException{
		labels = new Labels(doc, getSymbolType());
	}
	
	@Override
	public void draw(Canvas canvas, BaseMap map, GeoAccessEnum.GeometryType gt, Cursor cursor, String tableName, ArrayList<LabelCache> labelcache)throws InterruptedException
	{
		super.draw(canvas,  map,  gt, cursor, tableName, labelcache);
		
		// With no format the cursor is not advanced; otherwise the do-while draws from the current
		// record through the last, so the cursor must already be on the first record to draw.
		if(labels != null){
			do{
				labels.draw(canvas,  map,  gt, cursor, tableName, labelcache);
			}while(cursor.moveToNext());
		}
	}
}
