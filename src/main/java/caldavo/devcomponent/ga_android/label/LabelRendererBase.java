/*
 * Common base for the label renderers: it passes the symbol type on to GAObjectBaseWithSymbol and
 * carries the labelType that each subclass sets in its constructor to choose how classes are
 * matched and written.
 */
package caldavo.devcomponent.ga_android.label;

import android.database.Cursor;
import android.graphics.Canvas;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithSymbol;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.LabelCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public abstract class LabelRendererBase extends GAObjectBaseWithSymbol{

	private static final long serialVersionUID = -1254261543784753197L;
	
	protected GeoAccessEnum.LabelType labelType;
	
	public LabelRendererBase(GeoAccessEnum.SymbolType symbolType){
		super(symbolType);
	}

	/**
	 * コンストラクタ(XML展開)
	 * @param label XML
	 * @param symbolType SymbolType値
	 */
	public LabelRendererBase(String label, GeoAccessEnum.SymbolType symbolType) throws GAException{
		this(symbolType);
		deserialize(label);
	}
	
	/**
	 * Does nothing here; each subclass calls it first and then walks the cursor itself, drawing
	 * into the canvas and labelcache.
	 */
	public void draw(Canvas canvas, BaseMap map, GeoAccessEnum.GeometryType gt, Cursor cursor, String tableName, ArrayList<LabelCache> labelcache)throws InterruptedException{
		
	}
}
