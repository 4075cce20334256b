package caldavo.devcomponent.ga_android.rendering;

import android.database.Cursor;
import android.graphics.Canvas;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithGeometry;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.SymbolCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

/**
 * 描画指定ベースクラス
 */
public abstract class RendererBase extends GAObjectBaseWithGeometry {

	private static final long serialVersionUID = -2083098914768768205L;

	/** 描画モード */
	protected GeoAccessEnum.SymbolType symbolType;
	/** 描画モード */
	public GeoAccessEnum.SymbolType getSymbolType() { return symbolType; }

	/**
	 * 描画指定ベースクラス
	 * @param type
	 */
	public RendererBase(GeoAccessEnum.GeometryType type) {
		// symbolType is left unset here, and subclass constructors assign it.
		super(type);
	}

	/**
	 * 描画指定ベースクラス
	 * @param xmlString xml表現文字列
	 * @param type
	 * @throws GAException
	 */
	public RendererBase(String xmlString, GeoAccessEnum.GeometryType type) throws GAException {
		this(type);
		// The geometry type is set by this(type) before the XML is read.
		this.deserialize(xmlString);
	}

	/**
	 * 描画処理
	 * @param canvas 描画キャンバス
	 * @param baseMap 描画マップ
	 * @param cursor カーソル
	 * @param rendererField 描画カラム
	 * @param symbolCaches シンボルキャッシュ
	 */
	public void draw(Canvas canvas, BaseMap baseMap, Cursor cursor, String rendererField, ArrayList<SymbolCache> symbolCaches) throws InterruptedException {
	}
}
